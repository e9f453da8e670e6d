// Stand-in for Fabric Loader, written from the mod's calls: a plain in-memory loader that a host fills.
package net.fabricmc.loader.api.metadata;

import java.util.Map;
import java.util.Optional;

/** Links of a mod (homepage, sources, issues...). */
public interface ContactInformation {
    ContactInformation EMPTY = Map::of;

    Map<String, String> asMap();

    default Optional<String> get(String key) {
        return Optional.ofNullable(asMap().get(key));
    }
}
