// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforgespi.language;

import java.nio.file.Path;

/** The file (or folder) a mod was loaded from. */
public interface IModFile {
    Path getFilePath();

    /** A path inside the mod, from its parts (e.g. "assets", "x", "y.json"); it may not exist. */
    Path findResource(String... pathName);
}
