/*
 * Creates the items for parts contributed by extensions and hands each one to a registration
 * callback (the sink). Requests from registerItems and registerItem are queued in request order
 * until flush. After flush they are either created at once through a kept sink or rejected once
 * the phase is closed. The queue, the sink and the closed flag are guarded by one lock, while the
 * map of created items can be read without it. The lookup methods (item, partOf, stack) resolve
 * parts to items and stacks: they look in this class's own items first, then in the built-in item
 * registry.
 */
package de.synetra.propwash.parts;

import de.synetra.propwash.api.registry.PartItems;
import de.synetra.propwash.apiimpl.ExtensionTabs;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.content.Batteries;
import de.synetra.propwash.content.BatteryItem;
import de.synetra.propwash.content.ContentItems;
import de.synetra.propwash.content.PartItem;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.core.PartCategory;
import de.synetra.propwash.core.PartRef;
import de.synetra.propwash.registry.PropwashRegistries;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Erzeugt die Items für Bauteile von Erweiterungen und reicht sie an die Registrierung weiter.
 * Anmeldungen vor dem ersten {@link #flush} werden gesammelt, danach je nach Sink sofort erzeugt
 * oder abgewiesen.
 */
public final class AddonItems implements PartItems {
    /**
     * Single shared instance; the constructor is private, so all extensions register through this
     * object.
     */
    public static final AddonItems INSTANCE = new AddonItems();

    /**
     * Guards queued, directSink and closed; create also writes registered while this lock is held,
     * because it is only reached from enqueue and flush.
     */
    private final Object lock = new Object();
    /**
     * Insertion order is kept so that flush creates the items in the order they were requested.
     */
    private final Map<Identifier, UnaryOperator<Item.Properties>> queued = new LinkedHashMap<>();
    /**
     * A concurrent map so that item() and registeredItems() can read it without taking the lock.
     */
    private final Map<Identifier, Item> registered = new ConcurrentHashMap<>();
    /**
     * Non-null only after flush(sink, true) and until close(); while set, enqueue creates items
     * immediately instead of queueing them.
     */
    private @Nullable BiConsumer<ResourceKey<Item>, Item> directSink;
    /**
     * Set by flush(sink, false) or close(); once true, every further enqueue throws. Nothing shown
     * resets it.
     */
    private boolean closed;

    private AddonItems() {
    }

    // --- Anmelden (Loader-Bindings) ---

    @Override
    public int registerItems(String namespace) {
        Objects.requireNonNull(namespace, "namespace");
        int count = 0;
        synchronized (lock) {
            // Walks every part in the index and picks those in this namespace that are not
            // built-in and have no item yet, queued or created. Already known parts are skipped
            // silently, so calling this twice for one namespace returns 0 the second time.
            for (PartInfo part : PartIndex.registered()) {
                var id = part.id();
                if (namespace.equals(id.getNamespace())
                        && !part.builtin()
                        && !queued.containsKey(id)
                        && !registered.containsKey(id)) {
                    // The identity operator leaves the default properties from createItem
                    // unchanged.
                    enqueue(part, UnaryOperator.identity());
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public void registerItem(Identifier partId, UnaryOperator<Item.Properties> properties) {
        Objects.requireNonNull(properties, "properties");
        // The part must already be in the index; unlike registerItems, a built-in or duplicate
        // part is an error here rather than a skip.
        var part = PartIndex.registeredById(partId).orElseThrow(() -> new IllegalArgumentException("Teil-Item für "
                + partId + ": Bauteil ist nicht angemeldet (zuerst PropwashApi.parts().register oder loadBundled)"));
        if (part.builtin()) {
            throw new IllegalArgumentException("Teil-Item für " + partId + ": eingebaute Teile haben ihr Item schon");
        }
        synchronized (lock) {
            if (queued.containsKey(partId) || registered.containsKey(partId)) {
                throw new IllegalArgumentException("Teil-Item für " + partId + " ist schon angemeldet");
            }
            enqueue(part, properties);
        }
    }

    /**
     * Callers must hold the lock. The closed check comes first, so a late request fails even
     * before the sink is consulted.
     */
    private void enqueue(PartInfo part, UnaryOperator<Item.Properties> properties) {
        if (closed) {
            throw new IllegalStateException("Teil-Item für " + part.id()
                    + " kommt zu spät: Items nur während der Mod-Initialisierung anmelden (Fabric onInitialize,"
                    + " NeoForge Mod-Konstruktor)");
        }
        var sink = directSink;
        if (sink != null) {
            create(part, properties, sink);
        } else {
            queued.put(part.id(), properties);
        }
    }

    // --- Lebenszyklus ---

    /**
     * Erzeugt alle wartenden Items und reicht sie an die Registrierung weiter. Bleibt der Sink
     * offen, wirken spätere Anmeldungen sofort.
     */
    public void flush(BiConsumer<ResourceKey<Item>, Item> sink, boolean stayOpen) {
        // Iterates over a snapshot of the queue. Each queued id is looked up again in the index,
        // and orElseThrow fails if the part is no longer registered there.
        synchronized (lock) {
            for (var entry : new ArrayList<>(queued.entrySet())) {
                var part = PartIndex.registeredById(entry.getKey()).orElseThrow();
                create(part, entry.getValue(), sink);
            }
            queued.clear();
            // With stayOpen, later requests bypass the queue and go straight to this sink.
            // Otherwise the phase ends exactly as with close().
            if (stayOpen) {
                directSink = sink;
            } else {
                directSink = null;
                closed = true;
            }
        }
    }

    /** Beendet die Anmeldephase: weitere Items werden abgewiesen. */
    public void close() {
        synchronized (lock) {
            directSink = null;
            closed = true;
        }
    }

    /** Noch nicht erzeugte Items – leer im Normalfall nach {@link #flush}. */
    public List<Identifier> pending() {
        synchronized (lock) {
            // Returns an immutable snapshot, so callers cannot change the queue.
            return List.copyOf(queued.keySet());
        }
    }

    /** Erzeugte Items (Diagnose). */
    public Map<Identifier, Item> registeredItems() {
        // Returns a snapshot copy; later creations do not show up in a map that has already been
        // returned.
        return Map.copyOf(registered);
    }

    // --- Abfragen & Bau ---

    private void create(PartInfo part, UnaryOperator<Item.Properties> custom, BiConsumer<ResourceKey<Item>, Item> sink) {
        // The item key reuses the part id, so the item id and the part id are identical. The item
        // is recorded only after the sink has accepted it.
        var key = ResourceKey.create(Registries.ITEM, part.id());
        var item = createItem(part, custom, key);
        sink.accept(key, item);
        registered.put(part.id(), item);
        // Tabs des Namensraums über das neue Item benachrichtigen
        ExtensionTabs.INSTANCE.touch(part.id().getNamespace());
    }

    /**
     * Stapelgrenze des Items: die eigene des Bauteils, sonst die seiner Kategorie.
     */
    public static int stackSize(PartInfo part) {
        // A positive value in the part's own definition wins. With 0 or less, the category default
        // applies; for example, an own value of 16 gives 16, and 0 gives the category's value.
        int own = part.definition().basics().stackSize();
        return own > 0 ? own : ContentItems.stackSize(PartCategory.of(part));
    }

    static Item createItem(
            PartInfo part, UnaryOperator<Item.Properties> custom, ResourceKey<Item> key) {
        // Defaults are set first; the caller's operator runs afterwards and may override any of
        // them.
        var properties = new Item.Properties()
                .component(
                        DataComponents.TOOLTIP_STYLE,
                        PropwashRegistries.TOOLTIP_STYLE)
                .stacksTo(stackSize(part))
                .overrideDescription(part.translationKey())
                .component(CoreComponents.PART.get(), PartRef.of(part));
        // A fresh battery starts with charge 1f, the upper end of the 0..1 range that
        // stack(partId, charge) accepts.
        if (part instanceof BatteryType) {
            properties.component(CoreComponents.BATTERY_CHARGE.get(), 1f);
        }
        part.definition()
                .basics()
                .rarity()
                .ifPresent(properties::rarity);
        // setId is applied after the custom operator, so the registry key always matches the part
        // id whatever the operator sets.
        properties = custom.apply(properties).setId(key);
        return part instanceof BatteryType ? new BatteryItem(properties) : new PartItem(properties);
    }

    @Override
    public Optional<Item> item(@Nullable Identifier partId) {
        // Null or unknown ids give an empty result. Items created here take precedence; otherwise
        // the item registry is searched under the same id.
        if (partId == null || PartIndex.byId(partId).isEmpty()) {
            return Optional.empty();
        }
        var own = registered.get(partId);
        if (own != null) {
            return Optional.of(own);
        }
        // Eingebaute Teile: Item aus der Registry
        return BuiltInRegistries.ITEM.getOptional(partId);
    }

    @Override
    public Optional<Identifier> partOf(ItemStack stack) {
        // Only stacks that carry the part component map back to a part, and only if that reference
        // still resolves.
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        var ref = stack.get(CoreComponents.PART.get());
        return ref == null ? Optional.empty() : ref.resolve().map(PartInfo::id);
    }

    @Override
    public ItemStack stack(Identifier partId) {
        // Gives an empty stack when no item exists yet, for example for an extension part before
        // flush.
        return item(partId).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    @Override
    public ItemStack stack(Identifier partId, float charge) {
        // Null or unknown ids give an empty stack. A known part that is not a battery throws.
        var part = partId == null ? Optional.<PartInfo>empty() : PartIndex.byId(partId);
        if (part.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (!(part.get() instanceof BatteryType)) {
            throw new IllegalArgumentException("Ladestand gibt es nur für Akkus: " + partId);
        }
        // The negated form also rejects NaN, because both comparisons are false for it: 0.5
        // passes, while NaN and 1.2 throw.
        if (!(charge >= 0 && charge <= 1)) {
            throw new IllegalArgumentException("Ladestand muss zwischen 0 und 1 liegen: " + charge);
        }
        var stack = stack(partId);
        // The charge is written only when an item exists; otherwise the empty stack is returned
        // unchanged.
        if (!stack.isEmpty()) {
            Batteries.storeCharge(stack, charge);
        }
        return stack;
    }
}
