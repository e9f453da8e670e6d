// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

/** The loaded mods; a host adds the containers. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        // The list exists as soon as the class loads, unlike NeoForge, where get() gives null
        // until the loader has built the list.
        return INSTANCE;
    }

    public synchronized void add(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    public synchronized boolean isLoaded(String modId) {
        return containers.containsKey(modId);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public synchronized List<IModInfo> getMods() {
        List<IModInfo> result = new ArrayList<>();
        for (ModContainer container : containers.values()) result.add(container.getModInfo());
        return result;
    }

    public synchronized IModFileInfo getModFileById(String modId) {
        ModContainer container = containers.get(modId);
        return container == null ? null : container.getModInfo().getOwningFile();
    }

    public synchronized int size() {
        return containers.size();
    }
}
