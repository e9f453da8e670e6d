// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforgespi.language;

import java.net.URL;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/** A mod given by plain values, whose files are under one root folder. */
public record SimpleModInfo(String modId, String displayName, String description, String version, URL url,
                            List<Dependency> dependencies, Path root) implements IModInfo, IModFileInfo, IModFile {

    public static SimpleModInfo of(String modId, String displayName, String version, Path root) {
        return new SimpleModInfo(modId, displayName, "", version, null, List.of(), root);
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public ArtifactVersion getVersion() {
        return new DefaultArtifactVersion(version);
    }

    @Override
    public Optional<URL> getModURL() {
        return Optional.ofNullable(url);
    }

    @Override
    public List<? extends ModVersion> getDependencies() {
        return dependencies;
    }

    @Override
    public IModFileInfo getOwningFile() {
        return this;
    }

    @Override
    public List<IModInfo> getMods() {
        // In this stub a mod file always holds just this one mod, and the same object stands for
        // the mod, its file info and its file. In NeoForge, one mod file may declare several mods.
        return List.of(this);
    }

    @Override
    public IModFile getFile() {
        return this;
    }

    @Override
    public Path getFilePath() {
        return root;
    }

    @Override
    public Path findResource(String... pathName) {
        Path path = root;
        for (String part : pathName) path = path.resolve(part);
        return path;
    }

    public record Dependency(String modId, DependencyType type) implements ModVersion {
        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public DependencyType getType() {
            return type;
        }
    }
}
