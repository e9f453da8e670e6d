// Stand-in for Fabric Loader, written from the mod's calls: a plain in-memory loader that a host fills.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** One loaded mod: its metadata and where its files are. */
public interface ModContainer {
    ModMetadata getMetadata();

    List<Path> getRootPaths();
}
