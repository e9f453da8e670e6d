// Stand-in for Fabric Loader, written from the mod's calls: a plain in-memory loader that a host fills.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ContactInformation;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.Person;

/** A mod given by plain values, with its files under the root paths. */
public record SimpleModContainer(Metadata metadata, List<Path> rootPaths) implements ModContainer {

    @Override
    public ModMetadata getMetadata() {
        return metadata;
    }

    @Override
    public List<Path> getRootPaths() {
        return rootPaths;
    }

    public record Metadata(String id, String name, Version version, String description, List<String> authors,
                           Map<String, String> contact, List<Dependency> dependencies) implements ModMetadata {
        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Version getVersion() {
            return version;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public Collection<Person> getAuthors() {
            // Each author becomes a Person that carries only a name; a Person in Fabric Loader
            // also has contact information, which this stub has no way to give.
            return authors.stream().<Person>map(a -> () -> a).toList();
        }

        @Override
        public ContactInformation getContact() {
            return () -> contact;
        }

        @Override
        public Collection<ModDependency> getDependencies() {
            return List.copyOf(dependencies);
        }
    }

    public record Dependency(Kind kind, String modId) implements ModDependency {
        @Override
        public Kind getKind() {
            return kind;
        }

        @Override
        public String getModId() {
            return modId;
        }
    }
}
