// Stands in for the game's Lua table (Kahlua): it holds a LuaJ standard environment.
package se.krka.kahlua.vm;

import org.luaj.vm2.Globals;
import org.luaj.vm2.lib.jse.JsePlatform;

public class KahluaTable {
    public final Globals globals = JsePlatform.standardGlobals();
}
