// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforgespi.language;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import org.apache.maven.artifact.versioning.ArtifactVersion;

/** A mod's description: id, names, version, links and dependencies. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getDescription();

    /** The version as written in the mod's metadata. */
    ArtifactVersion getVersion();

    default String getNamespace() {
        return getModId();
    }

    Optional<URL> getModURL();

    List<? extends ModVersion> getDependencies();

    IModFileInfo getOwningFile();

    interface ModVersion {
        String getModId();

        DependencyType getType();
    }

    enum DependencyType {
        REQUIRED,
        OPTIONAL,
        DISCOURAGED,
        INCOMPATIBLE
    }
}
