// Stands in for the game's Lua manager: its Lua state, the two file functions, the popup file and a Lua console.
package zombie.Lua;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import se.krka.kahlua.integration.LuaCaller;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaThread;
import zombie.ZomboidFileSystem;

public class LuaManager {
    public static KahluaTable env;
    public static KahluaThread thread;
    public static LuaCaller caller;

    // A file in the folder Lua of the cache folder, or null when it is missing and not to be created.
    static File file(LuaValue name, LuaValue createIfNull) throws IOException {
        File file = new File(ZomboidFileSystem.instance.getCacheDir() + File.separator + "Lua", name.checkjstring());
        if (!file.exists() && !createIfNull.toboolean()) return null;
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    public static void init() {
        env = new KahluaTable();
        thread = new KahluaThread();
        caller = new LuaCaller();
        env.globals.set("getFileReader", new TwoArgFunction() {
            public LuaValue call(LuaValue name, LuaValue createIfNull) {
                try { File file = file(name, createIfNull); return file == null ? NIL : CoerceJavaToLua.coerce(new BufferedReader(new FileReader(file))); }
                catch (IOException e) { return NIL; }
            }
        });
        env.globals.set("getFileWriter", new ThreeArgFunction() {
            public LuaValue call(LuaValue name, LuaValue createIfNull, LuaValue append) {
                try { File file = file(name, createIfNull); return file == null ? NIL : CoerceJavaToLua.coerce(new FileWriter(file, append.toboolean())); }
                catch (IOException e) { return NIL; }
            }
        });
        env.globals.loadfile("media/lua/client/OptionScreens/ServerConnectPopup.lua").call();
    }

    public static void main(String[] args) throws IOException {
        init();
        LuaEventManager.triggerEvent("OnMainMenuEnter");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) env.globals.load(line, "console").call();
    }
}
