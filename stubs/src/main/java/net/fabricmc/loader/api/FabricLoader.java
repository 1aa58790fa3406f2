// Stand-in for Fabric Loader's FabricLoader: where the game folder and its config folder are.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {

    private static volatile FabricLoader instance;

    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    /** Called by the launcher with the game folder it starts the game in. */
    public static void init(Path gameDir) {
        instance = new FabricLoader(gameDir.toAbsolutePath().normalize());
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }
}
