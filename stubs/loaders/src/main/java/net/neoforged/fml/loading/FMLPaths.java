// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's directories; the game directory can be set by a host. */
public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of(".").toAbsolutePath().normalize();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    public Path relative() {
        return Path.of(relative);
    }

    public static void setGameDir(Path dir) {
        gameDir = dir;
    }
}
