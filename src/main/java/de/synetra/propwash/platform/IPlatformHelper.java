package de.synetra.propwash.platform;

import de.synetra.propwash.registry.MenuDataFactory;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.SortedMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Abstraction over loader-specific services.
 */
public interface IPlatformHelper {
    /** Human-readable name of the current platform. */
    String getPlatformName();

    /** Whether a mod with the given id is loaded. */
    boolean isModLoaded(String modId);

    /** The version string of the loaded instance of this mod. */
    String getModVersion();

    /** Whether the game is running in a development environment. */
    boolean isDevelopmentEnvironment();

    /** {@code "development"} or {@code "production"}. */
    default String getEnvironmentName() {
        // Derived from isDevelopmentEnvironment, so loaders implement only that one method.
        return isDevelopmentEnvironment() ? "development" : "production";
    }

    /** The loader's config directory. */
    Path getConfigDir();

    /** The game directory. */
    Path getGameDir();

    /** Whether the game runs with the real client (not a dedicated server). */
    boolean isClientDist();

    /** Creates the loader-specific creative mode tab builder for this mod's tab. */
    CreativeModeTab.Builder creativeTabBuilder();

    /**
     * Creates the builder for a tab that should sort after {@code after}. Defaults to the plain
     * builder on loaders without tab ordering.
     */
    default CreativeModeTab.Builder creativeTabBuilderAfter(Identifier after) {
        // Without tab ordering, {@code after} is ignored and the tab sorts wherever the plain
        // builder places it.
        return creativeTabBuilder();
    }

    /**
     * Ids of all registered creative mode tabs in the loader's sorted order. Empty on loaders
     * without runtime tab sorting.
     */
    default List<Identifier> sortedCreativeTabs() {
        // Callers should read an empty list as "order unknown" rather than "no tabs registered".
        return List.of();
    }

    /** Display name of a loaded mod, if available. */
    default Optional<String> getModName(String modId) {
        // Empty means this loader gives no name, not that the mod is absent.
        return Optional.empty();
    }

    /** Version string of a loaded mod, if available. */
    default Optional<String> modVersion(String modId) {
        // Empty means this loader gives no version, not that the mod is absent.
        return Optional.empty();
    }

    /** Metadata (id, name, version, homepage) of a loaded mod, if available. */
    default Optional<ModMeta> modMeta(String modId) {
        // Empty means this loader gives no metadata, not that the mod is absent.
        return Optional.empty();
    }

    /** Loaded mods that depend on {@code modId}. Empty by default. */
    default List<ModMeta> dependentMods(String modId) {
        // Empty can also mean this loader cannot list dependents.
        return List.of();
    }

    /**
     * Creates a menu type whose opening carries extra data, using the loader's registration
     * mechanism.
     */
    <T extends AbstractContainerMenu, D> MenuType<T> extendedMenuType(
            MenuDataFactory<T, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> payloadCodec);

    /** Opens a menu created by {@link #extendedMenuType}, sending {@code payload} along. */
    <D> void openMenu(ServerPlayer player, MenuProvider menuProvider,
            StreamCodec<? super RegistryFriendlyByteBuf, D> payloadCodec, D payload);

    /**
     * Every file under {@code assets/<assetModId>/<folder>/} that ends with {@code extension},
     * keyed by its path relative to the folder and mapped to its raw bytes.
     */
    SortedMap<String, byte[]> readModResources(String assetModId, String folder, String extension);

    /** Ids of the loaded mods that carry resources. Empty by default. */
    default List<String> resourceModIds() {
        // Empty can also mean this loader cannot list resource mods.
        return List.of();
    }

    /**
     * Whether the loader allows breaking this block here. Defaults to allowed where the loader
     * has no such event.
     */
    default boolean allowBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos,
                                    BlockState state, @Nullable BlockEntity blockEntity) {
        // Permissive default: with no loader veto, the break always proceeds.
        return true;
    }

    /**
     * Read-only counterpart of {@link #allowBlockBreak} for probes that must not mutate the level.
     * Defaults to allowed.
     */
    default boolean probeBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos,
                                    BlockState state, @Nullable BlockEntity blockEntity) {
        // Must not change the level; the default matches allowBlockBreak's so probes and real
        // breaks agree.
        return true;
    }

    /** Companion to {@link #allowBlockBreak}: runs the loader's post-break hooks. */
    default void afterBlockBreak(ServerLevel level, ServerPlayer player, BlockPos pos,
                                 BlockState state, @Nullable BlockEntity blockEntity) {
    }
}
