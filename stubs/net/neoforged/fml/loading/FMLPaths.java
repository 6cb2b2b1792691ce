// Stand-in for NeoForge's FMLPaths: the game directory, set by the host when it starts.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path = Path.of(".").toAbsolutePath().normalize();

    public Path get() {
        return path;
    }

    /** Points the game directory at a folder; the host calls this once at start. */
    public static void setGameDir(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath().normalize();
    }
}
