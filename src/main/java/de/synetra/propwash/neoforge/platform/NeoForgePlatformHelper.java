/*
 * Provides loader services on NeoForge. Mod lookup goes through ModList, environment and paths
 * come from FML, menu types carry an extra payload through a stream codec, resources are read out
 * of a mod's own file, and block breaks are checked through the NeoForge event bus. The name,
 * version and meta queries all go through the private info helper, so they return empty for an id
 * with no mod container. readModResources returns a map sorted by key and left empty when the mod
 * or folder is missing.
 */
package de.synetra.propwash.neoforge.platform;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.IPlatformHelper;
import de.synetra.propwash.platform.ModMeta;
import de.synetra.propwash.registry.MenuDataFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.language.IModInfo;

import org.jspecify.annotations.Nullable;

/** Die Plattformdienste unter NeoForge: ModList, FML-Pfade und der Spielbus. */
public final class NeoForgePlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public String getModVersion() {
        // Falls back to the text unknown when this mod's own container cannot be found.
        return modVersion(Constants.MOD_ID).orElse("unknown");
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Development means FML is not running in production mode.
        return !FMLEnvironment.isProduction();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path getGameDir() {
        return FMLPaths.GAMEDIR.get();
    }

    @Override
    public boolean isClientDist() {
        return FMLEnvironment.getDist().isClient();
    }

    @Override
    public CreativeModeTab.Builder creativeTabBuilder() {
        // Tabs built here are placed in the top row at column 0.
        return CreativeModeTab.builder(CreativeModeTab.Row.TOP, 0);
    }

    @Override
    public Optional<String> getModName(String modId) {
        return info(modId).map(IModInfo::getDisplayName);
    }

    @Override
    public Optional<String> modVersion(String modId) {
        return info(modId).map(mod -> mod.getVersion().toString());
    }

    @Override
    public Optional<ModMeta> modMeta(String modId) {
        return info(modId).map(NeoForgePlatformHelper::meta);
    }

    @Override
    public List<ModMeta> dependentMods(String modId) {
        // Collects each loaded mod that lists modId as a required dependency; optional or other
        // dependency types do not count.
        List<ModMeta> out = new ArrayList<>();
        for (IModInfo mod : ModList.get().getMods()) {
            for (IModInfo.ModVersion dependency : mod.getDependencies()) {
                if (dependency.getType() == IModInfo.DependencyType.REQUIRED && dependency.getModId().equals(modId)) {
                    out.add(meta(mod));
                    // Stops at the first match, so a mod that lists modId twice is still added
                    // once.
                    break;
                }
            }
        }
        return out;
    }

    @Override
    public <T extends AbstractContainerMenu, D> MenuType<T> extendedMenuType(
            MenuDataFactory<T, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> payloadCodec) {
        // The receiving side decodes the payload from the buffer with the same codec openMenu
        // encodes it with, then builds the menu through the factory.
        return IMenuTypeExtension.create((containerId, inventory, data) ->
                factory.create(containerId, inventory, payloadCodec.decode(data)));
    }

    @Override
    public <D> void openMenu(ServerPlayer player, MenuProvider menuProvider,
            StreamCodec<? super RegistryFriendlyByteBuf, D> payloadCodec, D payload) {
        // The payload is written into the extra buffer NeoForge sends with the open-menu packet,
        // and the menu type from extendedMenuType decodes it there.
        player.openMenu(menuProvider, buf -> payloadCodec.encode(buf, payload));
    }

    @Override
    public SortedMap<String, byte[]> readModResources(String assetModId, String folder, String extension) {
        // Schlüssel ist der volle Pfad ab Wurzel des Mods ("data/<ns>/..."), so lesen ihn die Aufrufer.
        SortedMap<String, byte[]> out = new TreeMap<>();
        // An unknown mod id yields an empty map rather than an error.
        IModFileInfo file = ModList.get().getModFileById(assetModId);
        if (file == null) {
            return out;
        }
        // findResource takes the folder as separate path segments, so the slash-separated folder
        // is split first.
        Path start = file.getFile().findResource(folder.split("/"));
        // A missing folder, or a path that is not a directory, gives an empty map.
        if (!Files.isDirectory(start)) {
            return out;
        }
        try (Stream<Path> files = Files.walk(start)) {
            for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // Example: folder data/x/y and a file a/b.json under it give the key
                // data/x/y/a/b.json; the file system's separator is replaced with a slash, so keys
                // use slashes whatever that separator is.
                String key = folder + "/" + start.relativize(path).toString().replace(start.getFileSystem().getSeparator(), "/");
                // The suffix test runs on the full key, so extension must include any dot the
                // caller wants matched.
                if (key.endsWith(extension)) {
                    out.put(key, Files.readAllBytes(path));
                }
            }
        } catch (IOException e) {
            // A read failure is rethrown unchecked, so no partly filled map is returned.
            throw new UncheckedIOException(e);
        }
        return out;
    }

    @Override
    public List<String> resourceModIds() {
        List<String> out = new ArrayList<>();
        for (IModInfo mod : ModList.get().getMods()) {
            // Every loaded mod id is listed, in the order ModList gives them.
            out.add(mod.getModId());
        }
        return out;
    }

    @Override
    public boolean allowBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos,
                                   BlockState state, @Nullable BlockEntity blockEntity) {
        // A cancelled BreakEvent means a listener forbids the break; an event that stays
        // uncancelled allows it.
        return !NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player)).isCanceled();
    }

    /**
     * Gives the same answer as allowBlockBreak, because posting the event is itself only a query.
     */
    @Override
    public boolean probeBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos,
                                   BlockState state, @Nullable BlockEntity blockEntity) {
        // Das BreakEvent selbst ändert nichts an der Welt; es fragt nur die Zuhörer.
        return allowBlockBreak(level, player, pos, state, blockEntity);
    }

    private static Optional<IModInfo> info(String modId) {
        // Goes through the mod container, so a mod with no container gives empty.
        return ModList.get().getModContainerById(modId).map(container -> container.getModInfo());
    }

    private static ModMeta meta(IModInfo info) {
        // A mod without a URL gets an empty string in that field.
        return new ModMeta(info.getModId(), info.getDisplayName(), info.getVersion().toString(),
                info.getModURL().map(URL::toString).orElse(""));
    }
}
