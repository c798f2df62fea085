// Stands in for the game's protected Lua call (Kahlua), run by LuaJ.
package se.krka.kahlua.integration;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import se.krka.kahlua.vm.KahluaThread;

public class LuaCaller {
    /**
     * Ignores thread and args and drops results, unlike Kahlua's pcall, which passes them on.
     */
    public Object[] pcall(KahluaThread thread, Object function, Object... args) {
        try { ((LuaValue) function).call(); return new Object[] {Boolean.TRUE}; }
        catch (LuaError e) { return new Object[] {Boolean.FALSE, e.getMessage()}; }
    }
}
