// Stand-in for Fabric Loader, written from the mod's calls: a plain in-memory loader that a host fills.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/** The in-memory loader of a client outside development; a host adds mods and entrypoints and sets the game directory. */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();
    private Path gameDir = Path.of(".").toAbsolutePath().normalize();

    private FabricLoaderImpl() {
    }

    public synchronized void addMod(ModContainer mod) {
        mods.put(mod.getMetadata().getId(), mod);
    }

    public synchronized void addEntrypoint(String key, Object entrypoint) {
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(entrypoint);
    }

    public synchronized void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    @Override
    public synchronized Collection<ModContainer> getAllMods() {
        return List.copyOf(mods.values());
    }

    @Override
    public synchronized Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public synchronized boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public synchronized boolean isDevelopmentEnvironment() {
        // Fixed values: never development and always the client. Fabric Loader reports how the
        // game was actually launched.
        return false;
    }

    @Override
    public synchronized EnvType getEnvironmentType() {
        return EnvType.CLIENT;
    }

    @Override
    public synchronized Path getGameDir() {
        return gameDir;
    }

    @Override
    public synchronized Path getConfigDir() {
        // Only resolves the path. Fabric Loader also creates the config directory when it is
        // missing.
        return gameDir.resolve("config");
    }

    @Override
    public synchronized <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object entry : entrypoints.getOrDefault(key, List.of())) {
            if (type.isInstance(entry)) result.add(type.cast(entry));
        }
        return result;
    }
}
