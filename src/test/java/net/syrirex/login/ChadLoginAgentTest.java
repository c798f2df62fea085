/*
 * Tests the login agent against stubbed game classes, with the popup script running under LuaJ.
 * Before each test, the cache folder is pointed at a fresh temporary folder, the agent's warning
 * flag is cleared and a new Lua state is loaded. premain is called with an Instrumentation proxy
 * that only records the transformers it is given, so a test can run them on class bytes by hand.
 * connectThenOpen then shows whether a saved login reaches a new popup.
 */
package net.syrirex.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import se.krka.kahlua.vm.KahluaTable;
import zombie.Lua.LuaEventManager;
import zombie.Lua.LuaManager;

public class ChadLoginAgentTest {
    @Rule public TemporaryFolder cache = new TemporaryFolder();

    @Before public void setUp() {
        // The stub file system reads cachedir, so any file the agent saves lands in this temporary
        // folder.
        System.setProperty("cachedir", cache.getRoot().getPath());
        System.clearProperty("chad.login.off");
        // warned is static and outlives each test, so it is reset here.
        ChadLoginAgent.warned = false;
        LuaManager.init();
    }

    // What a first popup opens with, then, after it connects as ann/pw, what a second one opens with.
    static String connectThenOpen() {
        return LuaManager.env.globals.load("local p = ServerConnectPopup:new('localhost', 16261) local first = p.username .. '/' .. p.password "
                + "p.username, p.password = 'ann', 'pw' p:connect() p = ServerConnectPopup:new('localhost', 16261) return first .. ' ' .. p.username .. '/' .. p.password").call().tojstring();
    }

    static List<ClassFileTransformer> premain() {
        List<ClassFileTransformer> added = new ArrayList<>();
        // The proxy answers every call with null and keeps only what addTransformer receives.
        ChadLoginAgent.premain(null, (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(), new Class<?>[] {Instrumentation.class},
                (proxy, method, args) -> { if (method.getName().equals("addTransformer")) added.add((ClassFileTransformer) args[0]); return null; }));
        return added;
    }

    @Test public void mainMenuGivesPopupSavedLogin() throws Exception {
        byte[] code = LuaEventManager.class.getResourceAsStream("LuaEventManager.class").readAllBytes();
        // get(0) needs premain to have added at least one transformer.
        byte[] hooked = premain().get(0).transform(null, "zombie/Lua/LuaEventManager", null, null, code);
        // A fresh class loader may define a class whose name the application loader already holds.
        Class<?> events = new ClassLoader() { Class<?> define() { return defineClass("zombie.Lua.LuaEventManager", hooked, 0, hooked.length); } }.define();
        events.getMethod("triggerEvent", String.class).invoke(null, "OnMainMenuEnter");
        // The first popup opens empty; the second opens with the login the first one connected
        // with.
        assertEquals("/ ann/pw", connectThenOpen());
        assertFalse(ChadLoginAgent.warned);
    }

    @Test public void offLeavesGameUnchanged() throws Exception {
        System.setProperty("chad.login.off", "true");
        // With chad.login.off set, premain adds no transformer.
        assertTrue(premain().isEmpty());
        System.clearProperty("chad.login.off");
        File off = cache.newFile("ChadLogin.off");
        // A ChadLogin.off file in the cache folder must keep the saved login out of the popup.
        ChadLoginAgent.beforeEvent("OnMainMenuEnter");
        assertEquals("/ /", connectThenOpen());
        off.delete();
        // Once the file is gone, an event other than OnMainMenuEnter still leaves the popup
        // unchanged.
        ChadLoginAgent.beforeEvent("OnGameStart");
        assertEquals("/ /", connectThenOpen());
    }

    @Test public void refusedPartsWarnAndChangeNothing() throws Exception {
        // Bytes that are not LuaEventManager make transformEvent return null and set warned.
        assertNull(ChadLoginAgent.transformEvent(getClass().getResourceAsStream("ChadLoginAgentTest.class").readAllBytes()));
        assertTrue(ChadLoginAgent.warned);
        ChadLoginAgent.warned = false;
        // A new KahluaTable has only standard globals and no popup script, so execute warns.
        ChadLoginAgent.execute(new KahluaTable(), LuaManager.thread, LuaManager.caller);
        assertTrue(ChadLoginAgent.warned);
        ChadLoginAgent.warned = false;
        // A null thread with the loaded environment is expected to change nothing and not warn.
        ChadLoginAgent.execute(LuaManager.env, null, LuaManager.caller);
        assertEquals("/ /", connectThenOpen());
        assertFalse(ChadLoginAgent.warned);
    }
}
