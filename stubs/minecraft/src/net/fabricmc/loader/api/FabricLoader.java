// Stand-in for Fabric Loader's FabricLoader (host stand-in): game and config directories.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private volatile Path gameDir;

    public static FabricLoader getInstance() { return INSTANCE; }
    public Path getGameDir() { return gameDir; }
    public Path getConfigDir() { return gameDir.resolve("config"); }
    /** Host: chosen at boot. */
    public void setGameDir(Path dir) { gameDir = dir; }
}
