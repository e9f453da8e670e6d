/*
 * Answers the loader-independent platform queries on Fabric. Mod presence, names, versions and
 * dependents come from Fabric Loader's mod containers and metadata, and paths and environment come
 * from the loader instance; creative tabs, extended menus and block-break events come from Fabric
 * API. The private metadata lookup and the meta conversion are the shared steps behind the
 * mod-metadata queries. readModResources walks every root path of one mod and returns each
 * matching file's bytes keyed by its root-relative path. The block-break methods fire Fabric's
 * player break events, so their listeners can veto or observe a break made for a player.
 */
package de.synetra.propwash.fabric.platform;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.IPlatformHelper;
import de.synetra.propwash.platform.ModMeta;
import de.synetra.propwash.registry.MenuDataFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.creativetab.v1.FabricCreativeModeTab;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuProvider;
import net.fabricmc.fabric.api.menu.v1.ExtendedMenuType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** Die Plattformdienste unter Fabric: Fabric Loader für Mods und Pfade, Fabric API für den Rest. */
public final class FabricPlatformHelper implements IPlatformHelper {

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public String getModVersion() {
        // Gives "unknown" when no mod container with Constants.MOD_ID is found.
        return modVersion(Constants.MOD_ID).orElse("unknown");
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Path getGameDir() {
        return FabricLoader.getInstance().getGameDir();
    }

    @Override
    public boolean isClientDist() {
        // This compares the environment type, not whether a server is running, so the integrated
        // server inside a client still gives true.
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public CreativeModeTab.Builder creativeTabBuilder() {
        return FabricCreativeModeTab.builder();
    }

    @Override
    public Optional<String> getModName(String modId) {
        return metadata(modId).map(ModMetadata::getName);
    }

    @Override
    public Optional<String> modVersion(String modId) {
        return metadata(modId).map(meta -> meta.getVersion().getFriendlyString());
    }

    @Override
    public Optional<ModMeta> modMeta(String modId) {
        return metadata(modId).map(FabricPlatformHelper::meta);
    }

    @Override
    public List<ModMeta> dependentMods(String modId) {
        // Collects each loaded mod that declares a hard dependency (kind DEPENDS) on modId;
        // recommends, suggests and other kinds are ignored.
        List<ModMeta> out = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            for (ModDependency dependency : mod.getMetadata().getDependencies()) {
                if (dependency.getKind() == ModDependency.Kind.DEPENDS && dependency.getModId().equals(modId)) {
                    out.add(meta(mod.getMetadata()));
                    // Leaving the inner loop after the first match keeps a mod that lists the same
                    // id twice from being added twice.
                    break;
                }
            }
        }
        return out;
    }

    @Override
    public <T extends AbstractContainerMenu, D> MenuType<T> extendedMenuType(
            MenuDataFactory<T, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> payloadCodec) {
        // The payload codec becomes part of the menu type here, which is why openMenu does not
        // pass its own codec on.
        return new ExtendedMenuType<>(factory::create, payloadCodec);
    }

    @Override
    public <D> void openMenu(ServerPlayer player, MenuProvider menuProvider,
            StreamCodec<? super RegistryFriendlyByteBuf, D> payloadCodec, D payload) {
        // Fabric liest die Öffnungsdaten vom Provider; der Codec steckt schon im Menütyp.
        player.openMenu(new ExtendedMenuProvider<D>() {
            @Override
            public D getScreenOpeningData(ServerPlayer target) {
                // Any target player gets the same payload object.
                return payload;
            }

            @Override
            public Component getDisplayName() {
                return menuProvider.getDisplayName();
            }

            @Override
            public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player target) {
                return menuProvider.createMenu(containerId, inventory, target);
            }
        });
    }

    @Override
    public SortedMap<String, byte[]> readModResources(String assetModId, String folder, String extension) {
        // Schlüssel ist der volle Pfad ab Wurzel des Mods ("data/<ns>/..."), so lesen ihn die Aufrufer.
        SortedMap<String, byte[]> out = new TreeMap<>();
        // An unknown mod id gives an empty map, not an exception.
        Optional<ModContainer> mod = FabricLoader.getInstance().getModContainer(assetModId);
        if (mod.isEmpty()) {
            return out;
        }
        // A mod can have several root paths; putIfAbsent lets the first root that holds a given
        // key win.
        for (Path root : mod.get().getRootPaths()) {
            Path start = root.resolve(folder);
            if (!Files.isDirectory(start)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(start)) {
                // The stream is iterated through an Iterable view rather than forEach, so the
                // IOException from readAllBytes can reach the catch below.
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    // The file system's separator is replaced so keys look alike on every system,
                    // e.g. data\ns\x.json becomes data/ns/x.json.
                    String key = root.relativize(file).toString().replace(root.getFileSystem().getSeparator(), "/");
                    // A plain string-suffix test: no dot is added to extension.
                    if (key.endsWith(extension)) {
                        out.putIfAbsent(key, Files.readAllBytes(file));
                    }
                }
            } catch (IOException e) {
                // One failed read aborts the whole scan; no partial map is returned.
                throw new UncheckedIOException(e);
            }
        }
        return out;
    }

    @Override
    public List<String> resourceModIds() {
        List<String> out = new ArrayList<>();
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            // Only mods with at least one root path are listed.
            if (!mod.getRootPaths().isEmpty()) {
                out.add(mod.getMetadata().getId());
            }
        }
        return out;
    }

    @Override
    public boolean allowBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos,
                                   BlockState state, @Nullable BlockEntity blockEntity) {
        // Wie beim Abbau durch den Spieler: BEFORE darf ablehnen, dann meldet CANCELED.
        if (PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) {
            // True means no BEFORE listener refused, and no further event is fired here.
            return true;
        }
        // Listeners of CANCELED hear of the refusal before false is returned.
        PlayerBlockBreakEvents.CANCELED.invoker().onBlockBreakCanceled(level, player, pos, state, blockEntity);
        return false;
    }

    @Override
    public boolean probeBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos,
                                   BlockState state, @Nullable BlockEntity blockEntity) {
        // Asks the BEFORE listeners only; unlike allowBlockBreak, a refusal fires no CANCELED
        // event.
        return PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity);
    }

    @Override
    public void afterBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos,
                                BlockState state, @Nullable BlockEntity blockEntity) {
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
    }

    private static Optional<ModMetadata> metadata(String modId) {
        return FabricLoader.getInstance().getModContainer(modId).map(ModContainer::getMetadata);
    }

    private static ModMeta meta(ModMetadata meta) {
        // A mod without a homepage contact gets an empty string.
        return new ModMeta(meta.getId(), meta.getName(), meta.getVersion().getFriendlyString(),
                meta.getContact().get("homepage").orElse(""));
    }
}
