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

/** The in-memory loader; a host adds mods and entrypoints and sets the directories. */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private final Map<String, List<Object>> entrypoints = new LinkedHashMap<>();
    private Path gameDir = Path.of(".").toAbsolutePath().normalize();
    private Path configDir;
    private boolean development;
    private EnvType environment = EnvType.CLIENT;

    private FabricLoaderImpl() {
    }

    public synchronized void addMod(ModContainer mod) {
        mods.put(mod.getMetadata().getId(), mod);
    }

    public synchronized void removeMod(String id) {
        mods.remove(id);
    }

    public synchronized void addEntrypoint(String key, Object entrypoint) {
        entrypoints.computeIfAbsent(key, k -> new ArrayList<>()).add(entrypoint);
    }

    public synchronized void setGameDir(Path gameDir) {
        this.gameDir = gameDir;
    }

    public synchronized void setConfigDir(Path configDir) {
        this.configDir = configDir;
    }

    public synchronized void setDevelopmentEnvironment(boolean development) {
        this.development = development;
    }

    public synchronized void setEnvironmentType(EnvType environment) {
        this.environment = environment;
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
        return development;
    }

    @Override
    public synchronized EnvType getEnvironmentType() {
        return environment;
    }

    @Override
    public synchronized Path getGameDir() {
        return gameDir;
    }

    @Override
    public synchronized Path getConfigDir() {
        return configDir != null ? configDir : gameDir.resolve("config");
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
