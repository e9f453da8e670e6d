package de.synetra.propwash.registry;

import com.mojang.serialization.MapCodec;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.Services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.syncher.EntityDataSerializer;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Zentrale Registrierung des Mods: jede Content-Familie ist eine typisierte {@link RegList}
 * über genau ein statisches Register. Die Listen werden in der Reihenfolge von
 * {@link #inFlushOrder()} geflusht.
 */
public final class PropwashRegistries {

    /** Tooltip-Stil, den jedes über {@link #itemProperties()} gebaute Item bekommt. */
    public static final Identifier TOOLTIP_STYLE = Constants.id("propwash");

    /** Listen je Registerschlüssel, in Anlagereihenfolge. */
    private static final Map<ResourceKey<? extends Registry<?>>, RegList<?>> LISTS = new LinkedHashMap<>();

    /** Ab {@link #inFlushOrder()} werden keine neuen Listen mehr angelegt. */
    private static boolean listsClosed;

    /** Gesetzt von {@link #closeAfterCommonInit()}. */
    private static volatile boolean commonInitClosed;

    /* ---- typisierte Listen ---- */

    public static final RegList<DataComponentType<?>> DATA_COMPONENTS =
            list(Registries.DATA_COMPONENT_TYPE);

    /**
     * Declaration order only sets creation order in LISTS. The flush order comes from
     * registrationOrder().
     */
    public static final RegList<SoundEvent> SOUNDS = list(Registries.SOUND_EVENT);

    public static final RegList<Block> BLOCKS = list(Registries.BLOCK);

    public static final RegList<EntityType<?>> ENTITY_TYPES = list(Registries.ENTITY_TYPE);

    public static final RegList<Item> ITEMS = list(Registries.ITEM);

    public static final RegList<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            list(Registries.BLOCK_ENTITY_TYPE);

    public static final RegList<MenuType<?>> MENUS = list(Registries.MENU);

    public static final RegList<RecipeSerializer<?>> RECIPE_SERIALIZERS =
            list(Registries.RECIPE_SERIALIZER);

    public static final RegList<CreativeModeTab> CREATIVE_TABS = list(Registries.CREATIVE_MODE_TAB);

    public static final RegList<TicketType> TICKET_TYPES = list(Registries.TICKET_TYPE);

    /* ---- Entity-Data-Serializer: eigene Liste statt RegList ---- */

    private static final List<SerializerEntry> ENTITY_DATA_SERIALIZERS = new ArrayList<>();

    /**
     * Catches duplicate IDs, since the entry list alone would allow them.
     */
    private static final Set<Identifier> SERIALIZER_IDS = new HashSet<>();

    /** Ab {@link #flushEntityDataSerializers()} sind keine weiteren Serializer erlaubt. */
    private static boolean serializersFlushed;

    /**
     * No instances; everything is static.
     */
    private PropwashRegistries() {
    }

    /* ---- Listen ---- */

    /**
     * Liefert die {@link RegList} für ein statisches Register und legt sie bei Bedarf an.
     *
     * @throws IllegalArgumentException für ein Register außerhalb der {@link BuiltInRegistries}
     * @throws IllegalStateException    wenn eine neue Liste nach dem Flush oder nach der Common-init angelegt wird
     */
    public static synchronized <R> RegList<R> list(ResourceKey<? extends Registry<R>> key) {
        // The key fixes R, and a list is stored only under its own key, so the cast matches the
        // element type.
        RegList<?> existing = LISTS.get(key);
        if (existing != null) {
            return (RegList<R>) existing;
        }
        // The lookup runs before this check, so lists created earlier stay reachable after
        // closing. Only creating a new list fails.
        if (listsClosed || commonInitClosed) {
            throw new IllegalStateException("Register-Liste für " + key.identifier()
                    + " zu spät angelegt (nur in der Common-init() des Moduls)");
        }
        // Only static registries are accepted, so every list created here carries an identifier
        // from BuiltInRegistries.
        if (!BuiltInRegistries.REGISTRY.containsKey(key.identifier())) {
            throw new IllegalArgumentException(key.identifier()
                    + " ist kein statisches Register (BuiltInRegistries); Datapack-Register werden"
                    + " per JSON unter data/propwash/ befüllt");
        }
        RegList<R> list = new RegList<>(key);
        LISTS.put(key, list);
        return list;
    }

    /* ---- Siegel: die Common-init() endet ---- */

    /** Beendet die Anmeldephase: danach schlagen neue Listen, Einträge und Serializer fehl. */
    public static void closeAfterCommonInit() {
        // The write is volatile, so list(), RegList.add and entityDataSerializer see it without a
        // lock.
        commonInitClosed = true;
    }

    /** {@code true} ab {@link #closeAfterCommonInit()}. */
    public static boolean isClosedAfterCommonInit() {
        return commonInitClosed;
    }

    /** Fehlermeldung für eine Anmeldung nach der Common-init. */
    static String lateRegistrationHint(String what) {
        return what + " nach PropwashCommon.init() angemeldet: Registereinträge, SoundEvents,"
                + " Serializer und Payloads gehören in die Common-init() des Moduls (z. B."
                + " audio.AudioModule), nie in die Client-init()";
    }

    /**
     * Schließt die Listenanlage und liefert alle Listen in der Reihenfolge von
     * {@link #registrationOrder()}; Listen ohne Rang folgen am Ende.
     */
    public static synchronized List<RegList<?>> inFlushOrder() {
        // Closing first means no list can appear after the order has been computed.
        listsClosed = true;
        Map<Identifier, RegList<?>> byId = new LinkedHashMap<>();
        for (RegList<?> list : LISTS.values()) {
            byId.put(list.registryKey().identifier(), list);
        }
        List<RegList<?>> ordered = new ArrayList<>(byId.size());
        for (Identifier id : registrationOrder()) {
            // Removing the entry keeps an already placed list out of the tail added below.
            RegList<?> list = byId.remove(id);
            if (list != null) {
                ordered.add(list);
            }
        }
        // Lists without a rank keep their creation order from LISTS.
        ordered.addAll(byId.values());
        return List.copyOf(ordered);
    }

    /**
     * Reihenfolge der Register für den Flush: Attribute, Data-Component-Typen und
     * Partikeltypen zuerst, dann die übrigen minecraft-Register in Registerreihenfolge,
     * danach alle Register sortiert nach Namespace und Pfad.
     */
    public static Set<Identifier> registrationOrder() {
        Set<Identifier> order = new LinkedHashSet<>();
        // LinkedHashSet ignores re-adds, so these three stay first. For example, ATTRIBUTE shows
        // up again in the minecraft stream but keeps position 0.
        order.add(Registries.ATTRIBUTE.identifier());
        order.add(Registries.DATA_COMPONENT_TYPE.identifier());
        order.add(Registries.PARTICLE_TYPE.identifier());
        // Adds the minecraft registries in the iteration order of BuiltInRegistries.REGISTRY.
        BuiltInRegistries.REGISTRY.stream()
                .map(registry -> registry.key().identifier())
                .filter(id -> "minecraft".equals(id.getNamespace()))
                .forEach(order::add);
        // The minecraft IDs are already present, so this adds only the other namespaces. They are
        // sorted by namespace, then path, so "a:z" comes before "b:a".
        BuiltInRegistries.REGISTRY.keySet().stream()
                .sorted(Comparator.comparing(Identifier::getNamespace)
                        .thenComparing(Identifier::getPath))
                .forEach(order::add);
        return order;
    }

    /* ---- Standardbau mit gemeinsamem Tooltip-Stil ---- */

    /** Basis-Properties jedes Mod-Items, mit {@link #TOOLTIP_STYLE} als Tooltip-Stil. */
    private static Item.Properties itemProperties() {
        // The caller's props operator runs on these properties, so it can replace the tooltip
        // style.
        return new Item.Properties().component(DataComponents.TOOLTIP_STYLE, TOOLTIP_STYLE);
    }

    /**
     * Item mit eigenem Konstruktor. Der Konstruktor bekommt die Properties
     * mitsamt {@code setId(propwash:<name>)}.
     */
    public static <T extends Item> RegHolder<T> item(
            String name, Function<Item.Properties, T> constructor, UnaryOperator<Item.Properties> props
    ) {
        // setId runs after props, so the registry key always wins over an ID set by props. The
        // properties are built only at flush.
        return ITEMS.add(name, key -> constructor.apply(props.apply(itemProperties()).setId(key)));
    }

    /** Einfaches {@link Item} mit Standardbau. */
    public static RegHolder<Item> item(String name, UnaryOperator<Item.Properties> props) {
        return item(name, Item::new, props);
    }

    /**
     * Block mit eigenem Konstruktor. Der Konstruktor bekommt die Properties
     * mitsamt {@code setId(propwash:<name>)}.
     */
    public static <T extends Block> RegHolder<T> block(
            String name,
            Function<BlockBehaviour.Properties, T> constructor,
            Supplier<BlockBehaviour.Properties> props
    ) {
        // The supplier is called at flush, once per entry.
        return BLOCKS.add(name, key -> constructor.apply(props.get().setId(key)));
    }

    /** Standard-{@link BlockItem} zu einem Block, unter dem Namen des Blocks. */
    public static RegHolder<BlockItem> blockItem(
            RegHolder<? extends Block> block, UnaryOperator<Item.Properties> props
    ) {
        // The item takes the block's path. The key is known before binding, so id() works before
        // the flush. A second item with the same path throws in ITEMS.add.
        String name = block.id().getPath();
        // block.get() inside the lambda works only if BLOCKS was flushed before ITEMS; otherwise
        // it throws.
        return ITEMS.add(name, key -> new BlockItem(
                block.get(),
                props.apply(itemProperties()).useBlockDescriptionPrefix().setId(key)
        ));
    }

    /** Block plus zugehöriges Item. */
    public record BlockWithItem<T extends Block>(RegHolder<T> block, RegHolder<BlockItem> item) {}

    /** Registriert Block und zugehöriges Standard-BlockItem in einem Schritt. */
    public static <T extends Block> BlockWithItem<T> blockWithItem(
            String name, Function<BlockBehaviour.Properties, T> constructor,
            Supplier<BlockBehaviour.Properties> blockProps, UnaryOperator<Item.Properties> itemProps
    ) {
        // The block is registered first, because blockItem reads its path.
        RegHolder<T> block = block(name, constructor, blockProps);
        return new BlockWithItem<>(block, blockItem(block, itemProps));
    }

    /** {@link BlockItem} mit eigenem Konstruktor, unter dem Namen des Blocks. */
    public static RegHolder<BlockItem> blockItem(
            RegHolder<? extends Block> block,
            BiFunction<Block, Item.Properties, ? extends BlockItem> constructor,
            UnaryOperator<Item.Properties> props
    ) {
        // Same rules as the standard BlockItem: block path as name, and the block bound before
        // ITEMS is flushed.
        String name = block.id().getPath();
        return ITEMS.add(name, key -> constructor.apply(
                block.get(),
                props.apply(itemProperties()).useBlockDescriptionPrefix().setId(key)
        ));
    }

    /** Registriert Block und zugehöriges eigenes BlockItem in einem Schritt. */
    public static <T extends Block> BlockWithItem<T> blockWithItem(
            String name,
            Function<BlockBehaviour.Properties, T> constructor,
            Supplier<BlockBehaviour.Properties> blockProps,
            BiFunction<Block, Item.Properties, ? extends BlockItem> itemConstructor,
            UnaryOperator<Item.Properties> itemProps
    ) {
        RegHolder<T> block = block(name, constructor, blockProps);
        return new BlockWithItem<>(block, blockItem(block, itemConstructor, itemProps));
    }

    /**
     * Block-entity type for the given blocks. The blocks are resolved only at flush.
     */
    @SafeVarargs
    public static <T extends BlockEntity> RegHolder<BlockEntityType<T>> blockEntity(
            String name, BlockEntityType.BlockEntitySupplier<T> factory, RegHolder<? extends Block>... validBlocks
    ) {
        return BLOCK_ENTITY_TYPES.add(name, key -> {
            // The HashSet collapses duplicate blocks. No validBlocks gives an empty set.
            Set<Block> blocks = new HashSet<>();
            for (RegHolder<? extends Block> b : validBlocks) {
                blocks.add(b.get());
            }
            return new BlockEntityType<>(factory, Set.copyOf(blocks));
        });
    }

    /** Entity-Typ, gebaut mit dem Registerschlüssel. */
    public static <T extends Entity> RegHolder<EntityType<T>> entity(
            String name, Supplier<EntityType.Builder<T>> builder
    ) {
        // The builder supplier is called at flush and builds with the registry key.
        return ENTITY_TYPES.add(name, key -> builder.get().build(key));
    }

    /* ---- Entity-Data-Serializer ---- */

    /**
     * Meldet einen {@link EntityDataSerializer} unter {@code propwash:<name>} an; die Einträge
     * liefert {@link #flushEntityDataSerializers()}.
     */
    public static <T> EntityDataSerializer<T> entityDataSerializer(
            String name, EntityDataSerializer<T> serializer
    ) {
        // Checked before the common-init seal, so the "too late" message after the flush takes
        // precedence.
        if (serializersFlushed) {
            throw new IllegalStateException("Entity-Data-Serializer '" + name + "' zu spät angemeldet");
        }
        if (commonInitClosed) {
            throw new IllegalStateException(lateRegistrationHint("Entity-Data-Serializer '" + name + "'"));
        }
        Identifier id = Constants.id(name);
        // IDs share the propwash namespace, so a duplicate name throws here.
        if (!SERIALIZER_IDS.add(id)) {
            throw new IllegalArgumentException("Doppelter Entity-Data-Serializer " + id);
        }
        ENTITY_DATA_SERIALIZERS.add(new SerializerEntry(id, serializer));
        // The serializer is returned directly, not through a RegHolder, so callers can use it
        // before the flush.
        return serializer;
    }

    /** Siegelt die Serializer-Anmeldung und liefert die Einträge für den Flush. */
    public static List<SerializerEntry> flushEntityDataSerializers() {
        serializersFlushed = true;
        // This view is over the live list. Since later registrations throw, its contents stay
        // fixed.
        return Collections.unmodifiableList(ENTITY_DATA_SERIALIZERS);
    }

    /** Ein angemeldeter {@link EntityDataSerializer}. */
    public record SerializerEntry(Identifier id, EntityDataSerializer<?> serializer) {}

    /* ---- Data-Components, Sounds und Menüs ---- */

    /** Data-Component des Mods; das Bau-Lambda konfiguriert den Builder. */
    public static <T> RegHolder<DataComponentType<T>> component(
            String name, UnaryOperator<DataComponentType.Builder<T>> builder
    ) {
        // The key is unused; each call starts from a fresh builder.
        return DATA_COMPONENTS.add(name, key -> builder.apply(DataComponentType.builder()).build());
    }

    /** Sound-Event mit variabler Reichweite unter {@code propwash:<name>}. */
    public static RegHolder<SoundEvent> sound(String name) {
        // The event ID is the key's identifier, so propwash:<name>.
        return SOUNDS.add(name, key -> SoundEvent.createVariableRangeEvent(key.identifier()));
    }

    /** Menü ohne zusätzliche Öffnungsdaten. */
    public static <T extends AbstractContainerMenu> RegHolder<MenuType<T>> menu(
            String name, SimpleMenuFactory<T> clientFactory
    ) {
        // The method reference adapts SimpleMenuFactory to the MenuType constructor. The menu is
        // enabled with the vanilla feature flags.
        return MENUS.add(name, key -> new MenuType<>(clientFactory::create, FeatureFlags.VANILLA_SET));
    }

    /** Menü mit Öffnungsdaten, die über {@code codec} übertragen werden. */
    public static <T extends AbstractContainerMenu, D> RegHolder<MenuType<T>> extendedMenu(
            String name, MenuDataFactory<T, D> clientFactory, StreamCodec<? super RegistryFriendlyByteBuf, D> codec
    ) {
        // The menu type is built by the platform service from the factory and codec.
        return MENUS.add(name, key -> Services.PLATFORM.extendedMenuType(clientFactory, codec));
    }

    public static RegHolder<CreativeModeTab> creativeTab(
            String name, UnaryOperator<CreativeModeTab.Builder> builder
    ) {
        // The builder comes from the platform service. The operator configures it before build().
        return CREATIVE_TABS.add(name, key -> builder.apply(Services.PLATFORM.creativeTabBuilder()).build());
    }

    /** Einfacher Ticket-Typ aus Timeout und Flags. */
    public static RegHolder<TicketType> ticketType(String name, long timeout, int flags) {
        // Timeout and flags are passed to TicketType unchanged.
        return TICKET_TYPES.add(name, key -> new TicketType(timeout, flags));
    }

    /** Rezept-Serializer aus Map-Codec und Stream-Codec. */
    public static <T extends Recipe<?>> RegHolder<RecipeSerializer<T>> recipeSerializer(
            String name, MapCodec<T> codec,
            StreamCodec<RegistryFriendlyByteBuf, T> streamCodec
    ) {
        // The map codec and stream codec are passed in unchanged.
        return RECIPE_SERIALIZERS.add(name, key ->
                new RecipeSerializer<>(codec, streamCodec));
    }
}
