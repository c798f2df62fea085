// Stands in for the game's file system: only the cache folder that the agent asks for.
package zombie;

import java.io.File;

public class ZomboidFileSystem {
    public static final ZomboidFileSystem instance = new ZomboidFileSystem();

    public String getCacheDir() { return System.getProperty("cachedir", System.getProperty("user.home") + File.separator + "Zomboid"); }
}
