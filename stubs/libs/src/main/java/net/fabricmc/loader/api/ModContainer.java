// Stand-in for Fabric Loader, written from the mod's calls: a plain in-memory loader that a host fills.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

/** One loaded mod: its metadata and where its files are. */
public interface ModContainer {
    ModMetadata getMetadata();

    List<Path> getRootPaths();

    /** A file of the mod by its path inside the mod (e.g. "assets/x/y.json"), if it exists. */
    default Optional<Path> findPath(String file) {
        for (Path root : getRootPaths()) {
            Path path = root.resolve(file.replace("/", root.getFileSystem().getSeparator()));
            if (java.nio.file.Files.exists(path)) return Optional.of(path);
        }
        return Optional.empty();
    }
}
