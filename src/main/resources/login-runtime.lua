-- Saved login: the server connect popup opens with the last login used, and each connect saves its login.
local new, connect = ServerConnectPopup.new, ServerConnectPopup.connect

function ServerConnectPopup:new(ip, port)
    local popup = new(self, ip, port)
    local reader = getFileReader("ChadLogin.txt", false)
    if reader then
        popup.username = reader:readLine() or ""
        popup.password = reader:readLine() or ""
        reader:close()
    end
    return popup
end

function ServerConnectPopup:connect()
    local writer = getFileWriter("ChadLogin.txt", true, false)
    writer:write(self.username .. "\n" .. self.password .. "\n")
    writer:close()
    return connect(self)
end
