// Stands in for the game's Lua thread (Kahlua); LuaJ needs no thread object.
package se.krka.kahlua.vm;

public class KahluaThread {
}
