// Stands in for the game's Lua compiler (Kahlua): LuaJ compiles the source in the table's globals.
package se.krka.kahlua.luaj.compiler;

import se.krka.kahlua.vm.KahluaTable;

public class LuaCompiler {
    public static Object loadstring(String source, String chunkName, KahluaTable env) { return env.globals.load(source, chunkName); }
}
