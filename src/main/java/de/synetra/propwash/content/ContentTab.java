/*
 * Builds the item lists for the mod's creative tabs. MAIN registers the main tab, whose display
 * callback calls contents(). contents() lists, in a fixed order, the core items, preset drones,
 * parts, materials, course pieces and any remaining "propwash" items, then the addon parts and
 * presets of namespaces without their own tab, then stacks contributed through the API.
 * extensionTab() builds a separate tab per addon, filled by extensionContents() section by section
 * with deduplicated stacks. addonParts() supplies the shared part ordering, and extensionIcon()
 * chooses the supplied icon, then the first content, then the analog goggles.
 */
package de.synetra.propwash.content;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.PropwashApi;
import de.synetra.propwash.api.build.DronePreset;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.api.registry.ExtensionTab;
import de.synetra.propwash.api.registry.TabSection;
import de.synetra.propwash.apiimpl.ApiExtensions;
import de.synetra.propwash.apiimpl.ExtensionTabs;
import de.synetra.propwash.bando.BandoModule;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartAvailability;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.join.SessionItems;
import de.synetra.propwash.parts.AddonItems;
import de.synetra.propwash.platform.Services;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackLinkedSet;

import org.jspecify.annotations.Nullable;

public final class ContentTab {
    /**
     * The display callback runs contents() again each time the tab is populated, so the addons and
     * session items present at that moment decide what is shown.
     */
    public static final RegHolder<CreativeModeTab> MAIN = PropwashRegistries.creativeTab("main", builder -> builder
            .title(Component.translatable("itemGroup.propwash.main"))
            .icon(ContentTab::icon)
            .displayItems((parameters, output) -> {
                for (ItemStack stack : contents()) {
                    output.accept(stack);
                }
            }));

    private ContentTab() {
    }

    /** Sorgt beim Mod-Laden dafür, dass der Tab registriert wird. */
    static void bootstrap() {
    }

    /**
     * Eine Vorgabe-Drohne ([DroneBuild#PRESETS]) mit dem übersetzten Namen
     * ihrer Vorgabe.
     */
    public static ItemStack presetDrone(DroneBuild build) {
        // preset() returns an empty stack when the drone item is not registered; the translated
        // name is set only on a real stack.
        ItemStack stack = DroneAssembly.preset(build);
        if (!stack.isEmpty()) {
            stack.set(DataComponents.ITEM_NAME, Component.translatable(DronePresets.translationKey(build)));
        }
        return stack;
    }

    /**
     * Alles, was der Haupttab zeigt: Werkbank, Ladegerät, Brillen und
     * Fernbedienung oben, dann die Vorgabe-Drohnen, Bauteile, Materialien und
     * Streckenteile, zuletzt die Inhalte der Addons.
     */
    public static List<ItemStack> contents() {
        List<ItemStack> stacks = new ArrayList<>();
        // Tracks Item types, not stacks, so add() shows each item once: the workbench added at the
        // top is skipped when the namespace scan below reaches it again.
        var listed = new java.util.HashSet<Item>();

        add(stacks, listed, new ItemStack(ContentBlocks.DRONE_WORKBENCH.item().get()));
        add(stacks, listed, new ItemStack(ContentBlocks.BATTERY_CHARGER.item().get()));
        add(stacks, listed, new ItemStack(ContentItems.GOGGLES_ANALOG.get()));
        add(stacks, listed, new ItemStack(ContentItems.GOGGLES_DIGITAL.get()));
        add(stacks, listed, new ItemStack(ContentItems.GOGGLES_CREATIVE.get()));
        ContentIds.item(ContentIds.REMOTE).ifPresent(item -> add(stacks, listed, new ItemStack(item)));
        // Presets bypass add() because they all share the drone item, and add() would keep only
        // the first one; afterwards the drone item is marked as listed.
        for (DroneBuild build : DroneBuild.PRESETS) {
            ItemStack preset = presetDrone(build);
            if (!preset.isEmpty()) {
                stacks.add(preset);
                listed.add(preset.getItem());
            }
        }
        // Marking the drone item, and the map when bound, keeps the namespace scan from adding a
        // bare drone or map.
        ContentIds.item(ContentIds.DRONE).ifPresent(listed::add);
        if (BandoModule.MAP.isBound()) {
            listed.add(BandoModule.MAP.get());
        }
        for (RegHolder<PartItem> part : ContentItems.parts().values()) {
            add(stacks, listed, new ItemStack(part.get()));
        }

        for (CraftingMaterial material : CraftingMaterial.values()) {
            add(stacks, listed, ContentMaterials.stack(material));
        }
        for (Identifier id : List.of(ContentIds.GATE_SMALL, ContentIds.GATE_MEDIUM, ContentIds.GATE_LARGE,
                ContentIds.GATE_POLE, ContentIds.RACE_FLAG, ContentIds.SLALOM_POLE,
                ContentIds.DIVE_CUBE, ContentIds.FREEFORM_GATE, ContentIds.COURSE_TOOL,
                ContentIds.SIGNAL_REPEATER)) {
            ContentIds.item(id).ifPresent(item -> add(stacks, listed, new ItemStack(item)));
        }

        // Catches every other item in the "propwash" namespace in registry order; anything already
        // listed is skipped by add().
        for (net.minecraft.world.item.Item item : BuiltInRegistries.ITEM) {
            if ("propwash".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace())) {
                add(stacks, listed, new ItemStack(item));
            }
        }

        // Addon-Teile, die keinen eigenen Tab haben, landen gebündelt hier —
        // nach Vorgabe der Mods gereiht, darunter die Vorgabe-Drohnen der Addons.
        for (PartInfo part : addonParts(ContentTab::withoutOwnTab)) {
            AddonItems.INSTANCE.item(part.id()).ifPresent(item -> add(stacks, listed, new ItemStack(item)));
        }
        for (DronePreset preset : ApiExtensions.registeredPresets()) {
            // Addon presets also use the drone item, so they go straight into the list without the
            // listed check.
            if (preset.creativeListed() && withoutOwnTab(preset.id().getNamespace())) {
                ItemStack stack = addonPreset(preset);
                if (!stack.isEmpty()) {
                    stacks.add(stack);
                }
            }
        }
        // Was Drittmods über die API in den Kreativ-Tab gelegt haben, steht am
        // Ende.
        for (ItemStack stack : PropwashApi.creativeTab().collect()) {
            // API contributions are filtered by SessionItems.available but not deduplicated
            // against earlier entries.
            if (!stack.isEmpty() && SessionItems.available(stack)) {
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /**
     * Addon-Teile in der Reihenfolge ihres Kreativ-Tabs: nach Sortierwert
     * aufsteigend, bei Gleichstand nach Kennung.
     */
    public static List<PartInfo> addonParts() {
        // Accepts every namespace, so all creative-listed addon parts are returned.
        return addonParts(namespace -> true);
    }

    public static List<PartInfo> addonParts(Predicate<String> namespaces) {
        List<PartInfo> parts = new ArrayList<>();
        // Results are concatenated in PartKind declaration order, and sorting applies only within
        // each kind.
        for (PartKind kind : PartKind.values()) {
            parts.addAll(addonParts(kind, namespaces));
        }
        return parts;
    }

    private static List<PartInfo> addonParts(PartKind kind, Predicate<String> namespaces) {
        List<PartInfo> ofKind = new ArrayList<>();
        for (PartInfo part : PartIndex.all(kind)) {
            // Built-in parts and parts not flagged creativeListed are excluded, as are namespaces
            // the predicate rejects.
            if (!part.builtin()
                    && part.definition().basics().creativeListed()
                    && namespaces.test(part.id().getNamespace())) {
                ofKind.add(part);
            }
        }
        // Example: sortOrder 5 comes before 10; on equal sortOrder the id strings decide, so "a:x"
        // comes before "b:x".
        ofKind.sort(Comparator
                .comparingInt((PartInfo part) -> part.definition().basics().sortOrder())
                .thenComparing(part -> part.id().toString()));
        return ofKind;
    }

    /**
     * Ein Mod mit eigenem Tab braucht den gebündelten nicht — sonst stünden
     * seine Teile zweimal im Kreativmodus.
     */
    private static boolean withoutOwnTab(String namespace) {
        return !ExtensionTabs.INSTANCE.hasTab(namespace);
    }

    /**
     * Der eigene Kreativ-Tab eines Mods: seine Teile und Vorgaben, mit seinem
     * Namen und Symbol — direkt hinter dem Hauptreiter.
     */
    public static CreativeModeTab extensionTab(ExtensionTab tab) {
        // The platform builder places the tab directly after the main tab; its items come from
        // tab.contents() each time the tab is shown.
        return Services.PLATFORM.creativeTabBuilderAfter(ExtensionTabs.MAIN_TAB)
                .title(extensionTitle(tab.namespace()))
                .icon(tab::iconStack)
                .displayItems((parameters, output) -> {
                    for (ItemStack stack : tab.contents()) {
                        output.accept(stack);
                    }
                })
                .build();
    }

    /**
     * Titel des Tabs: übersetzbar unter {@code itemGroup.<namespace>}, sonst
     * mit Rückfall auf den Mod-Namen bzw. die Kennung.
     */
    public static Component extensionTitle(String namespace) {
        // With no known mod name an empty string is passed, and displayName receives the namespace
        // as well.
        String modName = Services.PLATFORM.getModName(namespace).orElse("");
        // The inner key itemGroup.<namespace> is used when translated, otherwise the fallback
        // name; either way it is wrapped by the shared extension title key.
        return Component.translatable("itemGroup.propwash.extension",
                Component.translatableWithFallback("itemGroup." + namespace, ExtensionTabs.displayName(modName, namespace)));
    }

    /**
     * Was in den eigenen Tab eines Drittmods kommt — seine Teile, Vorgaben und
     * Einträge in der Reihenfolge seiner Abschnitte, jeder Inhalt genau einmal.
     * Leer, solange der Namensraum nicht aktiv ist.
     */
    public static List<ItemStack> extensionContents(ExtensionTab tab) {
        String namespace = tab.namespace();
        // An inactive namespace yields an immutable empty list, so its tab shows nothing.
        if (!PartAvailability.active(namespace)) {
            return List.of();
        }
        // The set compares item type and components but not count, and keeps insertion order, so
        // the first section that supplies a stack decides its position.
        Set<ItemStack> stacks = ItemStackLinkedSet.createTypeAndComponentsSet();
        for (TabSection section : tab.sections()) {
            switch (section) {
                case PRESETS -> {
                    for (DronePreset preset : ApiExtensions.registeredPresets()) {
                        if (preset.creativeListed() && namespace.equals(preset.id().getNamespace())) {
                            addSingle(stacks, addonPreset(preset));
                        }
                    }
                }
                case ENTRIES -> {
                    for (ItemStack stack : tab.collect()) {
                        if (SessionItems.available(stack)) {
                            addSingle(stacks, stack);
                        }
                    }
                }
                // Any other section adds the parts of its part kind; a section without a kind adds
                // nothing.
                default -> section.kind().ifPresent(kind -> addParts(stacks, kind, namespace));
            }
        }
        // Teilearten ohne eigenen Abschnitt kommen gebündelt dahinter.
        for (PartKind kind : PartKind.values()) {
            if (TabSection.of(kind).isEmpty()) {
                addParts(stacks, kind, namespace);
            }
        }
        // Returns an immutable snapshot in set order.
        return List.copyOf(stacks);
    }

    /**
     * Das Symbol des Tabs: das gelieferte, sonst der erste Inhalt, zuletzt die
     * analoge Brille.
     */
    public static ItemStack extensionIcon(ExtensionTab tab, @Nullable Supplier<ItemStack> icon) {
        // A supplied icon wins when it yields a non-empty stack; a thrown exception is logged and
        // the next fallback is tried.
        if (icon != null) {
            try {
                ItemStack stack = icon.get();
                if (stack != null && !stack.isEmpty()) {
                    return stack;
                }
            } catch (RuntimeException e) {
                Constants.LOG.warn("Symbol des Kreativ-Tabs {} fehlt: {}", tab.tabId(), e.getMessage());
            }
        }
        try {
            List<ItemStack> contents = tab.contents();
            if (!contents.isEmpty()) {
                // A one-count copy is returned so the icon does not share a stack instance with
                // the content list.
                return contents.getFirst().copyWithCount(1);
            }
        } catch (RuntimeException e) {
            Constants.LOG.warn("Kreativ-Tab {} ohne Inhalt für das Symbol: {}", tab.tabId(), e.getMessage());
        }
        return new ItemStack(ContentItems.GOGGLES_ANALOG.get());
    }

    private static void addParts(Set<ItemStack> stacks, PartKind kind, String namespace) {
        // namespace::equals limits the parts to exactly this tab's namespace.
        for (PartInfo part : addonParts(kind, namespace::equals)) {
            AddonItems.INSTANCE.item(part.id()).ifPresent(item -> addSingle(stacks, new ItemStack(item)));
        }
    }

    /**
     * In den Tab eines Drittmods kommt jeder Inhalt genau einmal, auch wenn ihn
     * verschiedene Beiträge liefern.
     */
    private static void addSingle(Set<ItemStack> stacks, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Count is normalized to 1: a stack of 16 becomes a one-item copy, while a stack of 1 is
        // added as the same instance.
        stacks.add(stack.getCount() == 1 ? stack : stack.copyWithCount(1));
    }

    /**
     * Eine Vorgabe, gebaut über die API — mit ihrem übersetzten Namen, falls
     * sie keinen eigenen trägt.
     */
    private static ItemStack addonPreset(DronePreset preset) {
        try {
            // A failing build is logged and turned into an empty stack, so one broken preset
            // leaves the rest of the tab intact.
            ItemStack stack = PropwashApi.builds().createDrone(preset.data());
            // The translated preset name is applied only when the preset data carries no name of
            // its own.
            if (!stack.isEmpty() && preset.data().name().isEmpty()) {
                stack.set(DataComponents.ITEM_NAME, Component.translatable(preset.translationKey()));
            }
            return stack;
        } catch (RuntimeException e) {
            Constants.LOG.warn("Preset {} erscheint nicht im Kreativ-Tab: {}", preset.id(), e.getMessage());
            return ItemStack.EMPTY;
        }
    }

    private static void add(List<ItemStack> stacks, Set<net.minecraft.world.item.Item> listed, ItemStack stack) {
        // listed.add() returns false for a repeated Item, so a second stack of the same item is
        // dropped even when its components differ.
        if (!stack.isEmpty() && listed.add(stack.getItem())) {
            stacks.add(stack);
        }
    }

    private static ItemStack icon() {
        // Uses the freestyle preset drone, or the analog goggles when the drone item is not
        // registered and the preset is empty.
        ItemStack stack = DroneAssembly.preset(DroneBuild.FREESTYLE);
        return stack.isEmpty() ? new ItemStack(ContentItems.GOGGLES_ANALOG.get()) : stack;
    }
}
