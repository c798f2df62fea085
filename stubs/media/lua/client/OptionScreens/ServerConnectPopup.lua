-- Stands in for the game's server connect popup: only what the saved login uses.
ServerConnectPopup = {}
ServerConnectPopup.__index = ServerConnectPopup

function ServerConnectPopup:new(ip, port)
    return setmetatable({ip = ip, port = port, username = "", password = ""}, self)
end

function ServerConnectPopup:connect()
    print("connecting to " .. self.ip .. ":" .. self.port .. " as " .. self.username)
end
