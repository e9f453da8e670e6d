// Stand-in for Fabric Loader, written from the mod's calls: a plain in-memory loader that a host fills.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import java.util.Optional;
import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    String getName();

    Version getVersion();

    String getDescription();

    default String getType() {
        return "fabric";
    }

    Collection<Person> getAuthors();

    ContactInformation getContact();

    Collection<ModDependency> getDependencies();

    default Optional<String> getIconPath(int size) {
        return Optional.empty();
    }
}
