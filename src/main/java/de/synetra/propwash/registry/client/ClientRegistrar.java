package de.synetra.propwash.registry.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.serialization.MapCodec;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.client.ClientServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

import org.jspecify.annotations.Nullable;

/**
 * Client-Registrierungen — Tastenbelegungen, Entity-/Block-Entity-Renderer, Modell-Ebenen,
 * Menü-Screens, HUD-Ebenen, Render-Pipelines und weitere. Anmeldungen werden gesammelt; der Loader
 * zieht sie über die {@code flush*}- bzw. {@code freeze*}-Methoden. Danach schlagen weitere
 * Anmeldungen in der jeweiligen Kategorie fehl.
 */
public final class ClientRegistrar {

    /** Kategorie unserer Tasten im Optionsmenü. */
    public static final Identifier KEY_CATEGORY_ID = Constants.id("main");

    private static KeyMapping.@Nullable Category keyCategory;
    private static final List<KeyMapping> KEY_MAPPINGS = new ArrayList<>();
    private static final List<EntityRendererEntry<?>> ENTITY_RENDERERS = new ArrayList<>();
    private static final List<BlockEntityRendererEntry<?, ?>> BLOCK_ENTITY_RENDERERS = new ArrayList<>();
    private static final List<ModelLayerEntry> MODEL_LAYERS = new ArrayList<>();
    private static final List<MenuScreenEntry<?, ?>> MENU_SCREENS = new ArrayList<>();
    private static final List<HudLayerEntry> HUD_LAYERS = new ArrayList<>();
    private static final List<HiddenVanillaHud> HIDDEN_VANILLA = new ArrayList<>();
    /**
     * The parallel id sets catch duplicates. The lists keep registration order, which is the order
     * handed to the loader.
     */
    private static final Set<Identifier> HUD_IDS = new HashSet<>();
    private static final List<RenderPipeline> RENDER_PIPELINES = new ArrayList<>();
    private static final Set<Identifier> PIPELINE_IDS = new HashSet<>();
    private static final List<SpecialModelRendererEntry> SPECIAL_MODEL_RENDERERS = new ArrayList<>();
    private static final Set<Identifier> SPECIAL_MODEL_RENDERER_IDS = new HashSet<>();
    private static final List<RangeSelectPropertyEntry> RANGE_SELECT_PROPERTIES = new ArrayList<>();
    private static final Set<Identifier> RANGE_SELECT_PROPERTY_IDS = new HashSet<>();
    private static final List<PictureInPictureEntry<?>> PICTURE_IN_PICTURE = new ArrayList<>();
    private static final Set<Class<?>> PICTURE_IN_PICTURE_STATES = new HashSet<>();
    private static final List<BlockTintEntry> BLOCK_TINTS = new ArrayList<>();
    private static final List<ReloadListenerEntry> RELOAD_LISTENERS = new ArrayList<>();
    private static final Set<Identifier> RELOAD_LISTENER_IDS = new HashSet<>();
    /**
     * In this class each flag only ever goes from false to true. Once set, that category stays
     * closed for the rest of the run.
     */
    private static boolean keysFrozen;
    private static boolean renderersFrozen;
    private static boolean layersFrozen;
    private static boolean screensFrozen;
    private static boolean hudFrozen;
    private static boolean pipelinesFrozen;
    private static boolean specialRenderersFrozen;
    private static boolean rangeSelectPropertiesFrozen;
    private static boolean pictureInPictureFrozen;
    private static boolean blockTintsFrozen;
    private static boolean reloadListenersFrozen;
    private static @Nullable ConfigScreenFactory configScreen;
    private static boolean configScreenFrozen;

    private ClientRegistrar() {}

    // --- Tastenbelegung ------------------------------------------------------------------

    /** Die gemeinsame Tastenkategorie; wird beim ersten Zugriff über die Plattform angelegt. */
    public static synchronized KeyMapping.Category keyCategory() {
        // synchronized stops two first callers from creating two categories. The created category
        // is kept for the rest of the run.
        if (keyCategory == null) {
            keyCategory = ClientServices.PLATFORM.createKeyCategory(KEY_CATEGORY_ID);
        }
        return keyCategory;
    }

    /** Tastaturbelegung {@code key.propwash.<name>}. */
    public static KeyMapping keyMapping(String name, int defaultKey) {
        return keyMapping(name, InputConstants.Type.KEYBOARD, defaultKey);
    }

    /** Wie {@link #keyMapping(String, int)}, aber mit wählbarem Gerätetyp. */
    public static KeyMapping keyMapping(String name, InputConstants.Type type, int defaultValue) {
        // The check comes before construction, so a late call creates neither the mapping nor the
        // category.
        checkOpen(keysFrozen, "Tastenbelegung " + name);
        // Calling keyCategory() here creates the category on the first mapping. The name "boost"
        // gives the translation key "key.propwash.boost".
        KeyMapping mapping = new KeyMapping("key.propwash." + name, type, defaultValue, keyCategory());
        KEY_MAPPINGS.add(mapping);
        return mapping;
    }

    /**
     * This is a read-only live view: mappings added later show up in it, and callers cannot add
     * through it.
     */
    public static List<KeyMapping> keyMappings() {
        return Collections.unmodifiableList(KEY_MAPPINGS);
    }

    /** Sperrt weitere Tastenbelegungen und liefert die angemeldeten. */
    public static List<KeyMapping> freezeKeyMappings() {
        keysFrozen = true;
        return keyMappings();
    }

    /**
     * Unlike keyCategory(), this never creates the category. It stays null until a key mapping is
     * registered or keyCategory() is called.
     */
    public static KeyMapping.@Nullable Category createdKeyCategory() {
        return keyCategory;
    }

    // --- Renderer, Modell-Ebenen, Screens --------------------------------------------------------

    public static <T extends Entity> void entityRenderer(
            Supplier<? extends EntityType<? extends T>> type, EntityRendererProvider<T> provider) {
        checkOpen(renderersFrozen, "Entity-Renderer");
        ENTITY_RENDERERS.add(new EntityRendererEntry<>(type, provider));
    }

    public static <T extends BlockEntity, S extends BlockEntityRenderState> void blockEntityRenderer(
            Supplier<? extends BlockEntityType<? extends T>> type,
            BlockEntityRendererProvider<T, S> provider) {
        checkOpen(renderersFrozen, "Block-Entity-Renderer");
        BLOCK_ENTITY_RENDERERS.add(new BlockEntityRendererEntry<>(type, provider));
    }

    /**
     * There is no duplicate check on location, so the same location can be registered twice and
     * both entries are returned.
     */
    public static void modelLayer(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
        checkOpen(layersFrozen, "Modell-Ebene " + location);
        MODEL_LAYERS.add(new ModelLayerEntry(location, definition));
    }

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>>
            void menuScreen(Supplier<? extends MenuType<? extends M>> type, MenuScreenFactory<M, U> factory) {
        checkOpen(screensFrozen, "Menü-Screen");
        MENU_SCREENS.add(new MenuScreenEntry<>(type, factory));
    }

    /** Eine HUD-Ebene mit {@link HudVisibility#WITH_HUD} — der Normalfall. */
    public static void hudLayer(Identifier id, HudLayer layer) {
        hudLayer(id, layer, HudVisibility.WITH_HUD);
    }

    /** Eine HUD-Ebene mit wählbarer {@link HudVisibility}; jede ID nur einmal. */
    public static void hudLayer(Identifier id, HudLayer layer, HudVisibility visibility) {
        checkOpen(hudFrozen, "HUD-Ebene " + id);
        Objects.requireNonNull(layer, "layer");
        Objects.requireNonNull(visibility, "visibility");
        // The null checks above run first, so a rejected call never reserves the id. Once an id is
        // added, a second call with it throws even if the layer differs.
        if (!HUD_IDS.add(id)) {
            throw new IllegalArgumentException("Doppelte HUD-Ebene " + id);
        }
        HUD_LAYERS.add(new HudLayerEntry(id, layer, visibility));
    }

    /** Blendet eine Vanilla-HUD-Ebene aus, solange {@code hideWhen} wahr liefert. */
    public static void hideVanillaHud(VanillaHudLayer layer, BooleanSupplier hideWhen) {
        checkOpen(hudFrozen, "HUD-Ausblendung " + layer);
        // There is no duplicate check: the same vanilla layer may be added several times with
        // different conditions.
        HIDDEN_VANILLA.add(new HiddenVanillaHud(layer, hideWhen));
    }

    /** Meldet die Fabrik für den Konfigurations-Screen an; nur eine ist erlaubt. */
    public static void configScreen(ConfigScreenFactory factory) {
        checkOpen(configScreenFrozen, "Konfigurations-Screen");
        Objects.requireNonNull(factory, "factory");
        // A second call throws even with the same factory. After freezeConfigScreen, the "too
        // late" error comes first.
        if (configScreen != null) {
            throw new IllegalStateException("Konfigurations-Screen ist schon angemeldet");
        }
        configScreen = factory;
    }

    /** Sperrt den Konfigurations-Screen; das Ergebnis ist {@code null}, wenn keiner angemeldet wurde. */
    public static @Nullable ConfigScreenFactory freezeConfigScreen() {
        configScreenFrozen = true;
        return configScreen;
    }

    /** Die angemeldete Fabrik oder {@code null}. */
    public static @Nullable ConfigScreenFactory configScreenFactory() {
        return configScreen;
    }

    /** Eine Render-Pipeline; ihre ID muss im Namespace {@code propwash} liegen und eindeutig sein. */
    public static RenderPipeline renderPipeline(RenderPipeline pipeline) {
        // getLocation() is read for the message before any check, so a null pipeline fails here
        // with NullPointerException.
        checkOpen(pipelinesFrozen, "Render-Pipeline " + pipeline.getLocation());
        // The namespace is checked before the id goes into PIPELINE_IDS, so a rejected pipeline
        // does not block a later valid one with the same path. For example, "minecraft:foo" throws
        // and "propwash:foo" passes.
        if (!"propwash".equals(pipeline.getLocation().getNamespace())) {
            throw new IllegalArgumentException("Render-Pipeline muss im Namespace propwash liegen: "
                    + pipeline.getLocation());
        }
        if (!PIPELINE_IDS.add(pipeline.getLocation())) {
            throw new IllegalArgumentException("Doppelte Render-Pipeline " + pipeline.getLocation());
        }
        RENDER_PIPELINES.add(pipeline);
        return pipeline;
    }

    /** Sperrt weitere Render-Pipelines und liefert die angemeldeten. */
    public static List<RenderPipeline> freezeRenderPipelines() {
        pipelinesFrozen = true;
        return Collections.unmodifiableList(RENDER_PIPELINES);
    }

    /** Ein Special-Item-Renderer über seinen Codec; die ID muss im Namespace {@code propwash} liegen. */
    public static void specialModelRenderer(
            Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {
        checkOpen(specialRenderersFrozen, "Special-Item-Renderer " + id);
        Objects.requireNonNull(codec, "codec");
        // As with pipelines, the namespace is checked before the duplicate set, so rejected ids
        // stay free.
        if (!"propwash".equals(id.getNamespace())) {
            throw new IllegalArgumentException(
                    "Special-Item-Renderer muss im Namespace propwash liegen: " + id);
        }
        if (!SPECIAL_MODEL_RENDERER_IDS.add(id)) {
            throw new IllegalArgumentException("Doppelter Special-Item-Renderer " + id);
        }
        SPECIAL_MODEL_RENDERERS.add(new SpecialModelRendererEntry(id, codec));
    }

    /** Sperrt weitere Special-Item-Renderer und liefert die angemeldeten. */
    public static List<SpecialModelRendererEntry> freezeSpecialModelRenderers() {
        specialRenderersFrozen = true;
        return Collections.unmodifiableList(SPECIAL_MODEL_RENDERERS);
    }

    /** Eine Range-Select-Item-Modell-Eigenschaft; Regeln wie bei {@link #specialModelRenderer}. */
    public static void rangeSelectItemProperty(
            Identifier id, MapCodec<? extends RangeSelectItemModelProperty> codec) {
        checkOpen(rangeSelectPropertiesFrozen, "Item-Modell-Eigenschaft " + id);
        Objects.requireNonNull(codec, "codec");
        if (!"propwash".equals(id.getNamespace())) {
            throw new IllegalArgumentException(
                    "Item-Modell-Eigenschaft muss im Namespace propwash liegen: " + id);
        }
        if (!RANGE_SELECT_PROPERTY_IDS.add(id)) {
            throw new IllegalArgumentException("Doppelte Item-Modell-Eigenschaft " + id);
        }
        RANGE_SELECT_PROPERTIES.add(new RangeSelectPropertyEntry(id, codec));
    }

    /** Sperrt weitere Item-Modell-Eigenschaften und liefert die angemeldeten. */
    public static List<RangeSelectPropertyEntry> freezeRangeSelectItemProperties() {
        rangeSelectPropertiesFrozen = true;
        return Collections.unmodifiableList(RANGE_SELECT_PROPERTIES);
    }

    /**
     * Ein Bild-im-Bild-Renderer für eine Statusklasse; je Klasse nur einer. {@code factory} wird erst
     * beim Anlegen des Renderers aufgerufen.
     */
    public static <T extends PictureInPictureRenderState> void pictureInPictureRenderer(
            Class<T> stateClass, Supplier<? extends PictureInPictureRenderer<T>> factory) {
        checkOpen(pictureInPictureFrozen, "Bild-im-Bild-Renderer " + stateClass.getName());
        Objects.requireNonNull(factory, "factory");
        // The key is the exact Class object, so a subclass of a registered state class counts as a
        // new key and is accepted.
        if (!PICTURE_IN_PICTURE_STATES.add(stateClass)) {
            throw new IllegalArgumentException(
                    "Doppelter Bild-im-Bild-Renderer für " + stateClass.getName());
        }
        PICTURE_IN_PICTURE.add(new PictureInPictureEntry<>(stateClass, factory));
    }

    /** Sperrt weitere Bild-im-Bild-Renderer und liefert die angemeldeten. */
    public static List<PictureInPictureEntry<?>> freezePictureInPictureRenderers() {
        pictureInPictureFrozen = true;
        return Collections.unmodifiableList(PICTURE_IN_PICTURE);
    }

    /** Eine Blockfarbe: {@code block} bekommt die Tint-Ebenen {@code layers} (mindestens eine). */
    public static void blockTints(Supplier<? extends Block> block, List<BlockTintSource> layers) {
        checkOpen(blockTintsFrozen, "Block-Farbe");
        Objects.requireNonNull(block, "block");
        if (layers.isEmpty()) {
            throw new IllegalArgumentException("Block-Farbe ohne Ebenen");
        }
        // List.copyOf detaches the entry from the caller's list and throws NullPointerException on
        // a null element. A null layers list already fails at isEmpty.
        BLOCK_TINTS.add(new BlockTintEntry(block, List.copyOf(layers)));
    }

    /** Sperrt weitere Block-Farben und liefert die angemeldeten. */
    public static List<BlockTintEntry> freezeBlockTints() {
        blockTintsFrozen = true;
        return Collections.unmodifiableList(BLOCK_TINTS);
    }

    /** Ein Reload-Listener; die ID muss im Namespace {@code propwash} liegen und eindeutig sein. */
    public static void reloadListener(Identifier id, PreparableReloadListener listener) {
        checkOpen(reloadListenersFrozen, "Reload-Listener " + id);
        Objects.requireNonNull(listener, "listener");
        if (!"propwash".equals(id.getNamespace())) {
            throw new IllegalArgumentException(
                    "Reload-Listener muss im Namespace propwash liegen: " + id);
        }
        if (!RELOAD_LISTENER_IDS.add(id)) {
            throw new IllegalArgumentException("Doppelter Reload-Listener " + id);
        }
        RELOAD_LISTENERS.add(new ReloadListenerEntry(id, listener));
    }

    /** Sperrt weitere Reload-Listener und liefert die angemeldeten. */
    public static List<ReloadListenerEntry> freezeReloadListeners() {
        reloadListenersFrozen = true;
        return Collections.unmodifiableList(RELOAD_LISTENERS);
    }

    // --- Übergabe an den Loader -------------------------------------------------------------

    /** Übergibt alle Entity-Renderer an {@code sink}. */
    public static void flushEntityRenderers(EntityRendererSink sink) {
        // The flag is set before the loop, so a registration made from inside a sink callback
        // fails with the "too late" error instead of changing the list while it is iterated. A
        // second flush hands every entry over again.
        renderersFrozen = true;
        for (EntityRendererEntry<?> entry : ENTITY_RENDERERS) {
            entry.registerTo(sink);
        }
    }

    /** Übergibt alle Block-Entity-Renderer an {@code sink}. */
    public static void flushBlockEntityRenderers(BlockEntityRendererSink sink) {
        // This shares renderersFrozen with entity renderers, so flushing either kind closes
        // registration for both.
        renderersFrozen = true;
        for (BlockEntityRendererEntry<?, ?> entry : BLOCK_ENTITY_RENDERERS) {
            entry.registerTo(sink);
        }
    }

    /** Sperrt weitere Modell-Ebenen und liefert die angemeldeten. */
    public static List<ModelLayerEntry> freezeModelLayers() {
        layersFrozen = true;
        return Collections.unmodifiableList(MODEL_LAYERS);
    }

    /** Übergibt alle Menü-Screens an {@code sink}. */
    public static void flushMenuScreens(MenuScreenSink sink) {
        screensFrozen = true;
        for (MenuScreenEntry<?, ?> entry : MENU_SCREENS) {
            entry.registerTo(sink);
        }
    }

    /**
     * Sperrt weitere HUD-Ebenen und liefert die angemeldeten. Ebenen mit
     * {@link HudVisibility#WITH_HUD} werden so umhüllt, dass sie bei ausgeblendetem HUD nichts zeichnen.
     */
    public static List<HudLayerEntry> freezeHudLayers() {
        // Each call builds a fresh list of wrappers from the raw entries. ALWAYS entries pass
        // through unchanged.
        hudFrozen = true;
        List<HudLayerEntry> guarded = new ArrayList<>();
        for (HudLayerEntry entry : HUD_LAYERS) {
            if (entry.visibility() == HudVisibility.ALWAYS) {
                guarded.add(entry);
                continue;
            }
            HudLayer inner = entry.layer();
            guarded.add(new HudLayerEntry(entry.id(), (g, dt) -> {
                // This is checked on every draw, not once at freeze time, so hiding the HUD takes
                // effect on the next call. The wrapper keeps the entry's id and visibility; only
                // the layer is replaced.
                if (!Minecraft.getInstance().gui.hud.isHidden()) {
                    inner.extract(g, dt);
                }
            }, entry.visibility()));
        }
        return Collections.unmodifiableList(guarded);
    }

    /** Sperrt weitere HUD-Ausblendungen und liefert die angemeldeten. */
    public static List<HiddenVanillaHud> freezeHiddenVanillaHud() {
        // This shares hudFrozen with the HUD layers, so freezing either list also closes both
        // hudLayer and hideVanillaHud.
        hudFrozen = true;
        return Collections.unmodifiableList(HIDDEN_VANILLA);
    }

    /**
     * The flag is passed in rather than read here, so each category supplies its own. The message
     * names the item being registered.
     */
    private static void checkOpen(boolean frozen, String what) {
        if (frozen) {
            throw new IllegalStateException(what + " zu spät registriert (nur in der Client-init() des Moduls)");
        }
    }

    /**
     * Eine angemeldete Modell-Ebene.
     *
     * @param location  die Position der Ebene
     * @param definition  liefert die Definition der Ebene
     */
    public record ModelLayerEntry(ModelLayerLocation location, Supplier<LayerDefinition> definition) {}

    /**
     * Ein angemeldeter Special-Item-Renderer.
     *
     * @param id  die ID des Renderers
     * @param codec  der Codec des Renderers
     */
    public record SpecialModelRendererEntry(
            Identifier id, MapCodec<? extends SpecialModelRenderer.Unbaked<?>> codec) {}

    /**
     * Eine angemeldete Range-Select-Item-Modell-Eigenschaft.
     *
     * @param id  die ID der Eigenschaft
     * @param codec  der Codec der Eigenschaft
     */
    public record RangeSelectPropertyEntry(Identifier id, MapCodec<? extends RangeSelectItemModelProperty> codec) {}

    /**
     * Ein angemeldeter Bild-im-Bild-Renderer.
     *
     * @param stateClass  die Statusklasse, die der Renderer zeichnet
     * @param factory  baut den Renderer
     */
    public record PictureInPictureEntry<T extends PictureInPictureRenderState>(
            Class<T> stateClass, Supplier<? extends PictureInPictureRenderer<T>> factory) {

        /** Baut eine neue Renderer-Instanz. */
        public PictureInPictureRenderer<T> create() {
            // factory is called on every invocation; nothing is cached here.
            return factory.get();
        }
    }

    /**
     * Eine angemeldete HUD-Ebene.
     *
     * @param id  die ID der Ebene
     * @param layer  zeichnet die Ebene
     * @param visibility  Sichtbarkeit (siehe {@link HudVisibility})
     */
    public record HudLayerEntry(Identifier id, HudLayer layer, HudVisibility visibility) {}

    /**
     * Eine angemeldete Blockfarbe.
     *
     * @param block  der Block
     * @param layers  die Tint-Ebenen
     */
    public record BlockTintEntry(Supplier<? extends Block> block, List<BlockTintSource> layers) {}

    /**
     * Ein angemeldeter Reload-Listener.
     *
     * @param id  die ID des Listeners
     * @param listener  der Listener
     */
    public record ReloadListenerEntry(Identifier id, PreparableReloadListener listener) {}

    /**
     * Eine angemeldete Vanilla-HUD-Ausblendung.
     *
     * @param layer  die auszublendende Vanilla-Ebene
     * @param hideWhen  wahr → ausgeblendet
     */
    public record HiddenVanillaHud(VanillaHudLayer layer, BooleanSupplier hideWhen) {}

    /**
     * Keeping T on the record ties the type to its provider, so registerTo can call the generic
     * sink method without casts.
     */
    private record EntityRendererEntry<T extends Entity>(
            Supplier<? extends EntityType<? extends T>> type, EntityRendererProvider<T> provider) {

        void registerTo(EntityRendererSink sink) {
            // The type supplier is resolved only here at flush time, not when entityRenderer was
            // called, so the type need not exist yet at registration.
            sink.register(type.get(), provider);
        }
    }

    private record BlockEntityRendererEntry<T extends BlockEntity, S extends BlockEntityRenderState>(
            Supplier<? extends BlockEntityType<? extends T>> type, BlockEntityRendererProvider<T, S> provider) {

        void registerTo(BlockEntityRendererSink sink) {
            sink.register(type.get(), provider);
        }
    }

    /**
     * M and U likewise stay bound between the menu type and the factory.
     */
    private record MenuScreenEntry<M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>>(
            Supplier<? extends MenuType<? extends M>> type, MenuScreenFactory<M, U> factory) {

        void registerTo(MenuScreenSink sink) {
            sink.register(type.get(), factory);
        }
    }

    /** Empfänger für Entity-Renderer beim Übergeben an den Loader. */
    public interface EntityRendererSink {
        <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider);
    }

    /** Empfänger für Block-Entity-Renderer beim Übergeben an den Loader. */
    public interface BlockEntityRendererSink {
        <T extends BlockEntity, S extends BlockEntityRenderState> void register(
                BlockEntityType<? extends T> type, BlockEntityRendererProvider<T, S> provider);
    }

    /** Empfänger für Menü-Screens beim Übergeben an den Loader. */
    public interface MenuScreenSink {
        <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
                MenuType<? extends M> type, MenuScreenFactory<M, U> factory);
    }
}
