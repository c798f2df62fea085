// Stands in for the game's Lua event dispatch, which the agent hooks.
package zombie.Lua;

public class LuaEventManager {
    /**
     * Only prints; unlike the game's dispatch, no Lua handlers run.
     */
    public static void triggerEvent(String event) { System.out.println("event " + event); }
}
