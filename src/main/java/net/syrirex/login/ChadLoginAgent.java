/*
 * Installs a class-file transformer at JVM startup that rewrites the game's Lua event manager, so
 * its one-string triggerEvent method first calls beforeEvent with the event name. The class is
 * rewritten only when its SHA-256 matches a pinned digest from a bundled properties resource and
 * exactly one such method exists. On the main-menu event, beforeEvent rechecks the opt-out
 * switches and a pinned Lua file hash, then compiles and runs a bundled Lua script through
 * reflection.
 */
package net.syrirex.login;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.ProtectionDomain;
import java.util.Properties;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class ChadLoginAgent {
    static final Properties PINS = new Properties();
    /**
     * Shared by every failure path, so the console warning prints at most once.
     */
    static boolean warned;

    static {
        // A missing resource makes load throw on null, leaving PINS empty; every pin lookup then
        // returns null and no digest can match.
        try (InputStream in = ChadLoginAgent.class.getResourceAsStream("/login-pins.properties")) { PINS.load(in); }
        catch (Exception e) { warn(); }
    }

    static void warn() { if (!warned) { warned = true; System.err.println("[Syrirex] Saved login unavailable for this game version; using the normal menu."); } }
    static String sha(byte[] code) throws Exception {
        StringBuilder out = new StringBuilder();
        // Masking turns each signed byte into 0 to 255, so the result is 64 lowercase hex
        // characters.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(code))
            out.append(String.format("%02x", b & 255));
        return out.toString();
    }

    static boolean off() {
        String cache = System.getProperty("cachedir", System.getProperty("user.home") + File.separator + "Zomboid");
        // A -Dcachedir= JVM argument overrides the default; the last one wins, and substring(11)
        // drops its 11-character prefix.
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (arg.startsWith("-Dcachedir=")) cache = arg.substring(11);
        // Either the chad.login.off property set to true or a ChadLogin.off file in that directory
        // disables the agent.
        return Boolean.getBoolean("chad.login.off") || Files.exists(Paths.get(cache, "ChadLogin.off"));
    }

    public static void premain(String args, Instrumentation instrumentation) {
        if (off()) return;
        instrumentation.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> type, ProtectionDomain domain, byte[] code) {
                // Returning null keeps the original bytes, so every other class loads untouched.
                return "zombie/Lua/LuaEventManager".equals(name) ? transformEvent(code) : null;
            }
        });
    }

    public static byte[] transformEvent(byte[] code) {
        try {
            String digest = sha(code);
            // Any unpinned build warns and loads unchanged.
            if (!digest.equals(PINS.getProperty("eventClassSha256")) && !digest.equals(PINS.getProperty("pzoptEventClassSha256"))) { warn(); return null; }
            ClassReader reader = new ClassReader(code);
            // COMPUTE_MAXS recomputes stack limits for the two injected instructions.
            ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
            final int[] hooks = {0};
            reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
                public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                    MethodVisitor out = super.visitMethod(access, name, desc, signature, exceptions);
                    if (!name.equals("triggerEvent") || !desc.equals("(Ljava/lang/String;)V")) return out;
                    hooks[0]++;
                    // Prepend a call to beforeEvent(eventName) to triggerEvent(String).
                    return new MethodVisitor(Opcodes.ASM9, out) {
                        public void visitCode() { super.visitCode(); super.visitVarInsn(Opcodes.ALOAD, 0); super.visitMethodInsn(Opcodes.INVOKESTATIC, "net/syrirex/login/ChadLoginAgent", "beforeEvent", "(Ljava/lang/String;)V", false); }
                    };
                }
            }, 0);
            // Zero or several matching methods discard the rewritten bytes.
            if (hooks[0] != 1) { warn(); return null; }
            return writer.toByteArray();
        } catch (Throwable ignored) { warn(); return null; }
    }

    public static void beforeEvent(String event) {
        // Every other event name returns immediately.
        if (!"OnMainMenuEnter".equals(event)) return;
        try {
            Class<?> files = Class.forName("zombie.ZomboidFileSystem");
            String cache = (String) files.getMethod("getCacheDir").invoke(files.getField("instance").get(null));
            // Also checks the game's own resolved cache directory, which can differ from the one
            // found at startup.
            if (off() || Files.exists(Paths.get(cache, "ChadLogin.off"))) return;
            // The path is relative to the working directory; a changed popup file stops the script
            // from running.
            if (!sha(Files.readAllBytes(Paths.get("media/lua/client/OptionScreens/ServerConnectPopup.lua"))).equals(PINS.getProperty("popupSha256"))) { warn(); return; }
            Class<?> lua = Class.forName("zombie.Lua.LuaManager");
            execute(lua.getField("env").get(null), lua.getField("thread").get(null), lua.getField("caller").get(null));
        } catch (Throwable ignored) { warn(); }
    }

    public static void execute(Object env, Object thread, Object caller) throws Exception {
        // Returns without a warning while any Lua state field is null.
        if (env == null || thread == null || caller == null) return;
        String source;
        try (InputStream in = ChadLoginAgent.class.getResourceAsStream("/login-runtime.lua")) {
            source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Class<?> table = Class.forName("se.krka.kahlua.vm.KahluaTable");
        Class<?> vmThread = Class.forName("se.krka.kahlua.vm.KahluaThread");
        Object compiled = Class.forName("se.krka.kahlua.luaj.compiler.LuaCompiler").getMethod("loadstring", String.class, String.class, table)
                .invoke(null, source, "Syrirex runtime login", env);
        // pcall runs the chunk with no arguments; a missing or non-true first status triggers the
        // warning instead of an exception.
        Object[] result = (Object[]) caller.getClass().getMethod("pcall", vmThread, Object.class, Object[].class).invoke(caller, thread, compiled, new Object[0]);
        if (result.length == 0 || !Boolean.TRUE.equals(result[0])) warn();
    }
}
