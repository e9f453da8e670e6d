/*
 * Drives the lifecycle of the build parts: init makes sure the built-in parts are in the index,
 * and freeze closes it. freeze goes ahead only when PartIndex.freeze reports a change of state. It
 * then closes the addon item, extension tab and loot injection registries, logs crossCheck
 * warnings against the game's item registry and a one-line summary, and finally fires
 * REGISTRY_FROZEN with the registry singleton. crossCheck takes item lookup as a predicate, so it
 * can also run without the game registry.
 */
package de.synetra.propwash.parts;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.event.PropwashEvents;
import de.synetra.propwash.api.part.Mounts;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.apiimpl.ExtensionTabs;
import de.synetra.propwash.apiimpl.LootInjectionsImpl;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * The build parts' module anchor: brings the registry up with the builtins and freezes
 * it, closing the addon registries along with it.
 */
public final class PartsModule {
    private PartsModule() {}

    /** Realizes the builtins. */
    public static void init() {
        PartIndex.ensureBuiltins();
    }

    /**
     * Closes the parts: every later registration is an error. Does nothing if the index
     * was already frozen.
     */
    public static void freeze() {
        // Returns early when the index was already frozen, so the closing, logging and event
        // happen only on the call that actually froze it.
        if (!PartIndex.freeze()) return;
        AddonItems.INSTANCE.close();
        ExtensionTabs.INSTANCE.close();
        LootInjectionsImpl.INSTANCE.close();
        for (var warning : crossCheck(id -> BuiltInRegistries.ITEM.containsKey(id))) {
            Constants.LOG.warn("Propwash-Bauteile: {}", warning);
        }
        Constants.LOG.info("Propwash-Bauteile eingefroren: {}", summary());
        // A failing listener is logged instead of rethrown; the index is already frozen by then,
        // so freeze still returns normally.
        try {
            PropwashEvents.REGISTRY_FROZEN.fire(listener -> listener.onRegistryFrozen(PartRegistryImpl.INSTANCE));
        } catch (RuntimeException e) {
            Constants.LOG.error("Ein Listener von REGISTRY_FROZEN ist fehlgeschlagen", e);
        }
    }

    /** The one log line on the freeze: what exists, who it comes from, which fingerprint. */
    public static String summary() {
        var kinds = new ArrayList<String>();
        for (var kind : PartKind.values()) {
            // One entry per kind, counting built-in and addon parts together, e.g. "12 " followed
            // by the kind's key.
            kinds.add(PartIndex.all(kind).size() + " " + kind.key());
        }
        var addons = new TreeMap<String, Integer>();
        for (var part : PartIndex.all()) {
            // Only non-builtin parts are counted, grouped by namespace; the TreeMap keeps
            // namespaces sorted, so two addons print as {a=2, b=1} in a fixed order.
            if (!part.builtin()) addons.merge(part.id().getNamespace(), 1, Integer::sum);
        }
        int chemistries = 0;
        for (var chemistry : PartIndex.chemistries()) {
            if (!PartIndex.isBuiltinChemistry(chemistry.id())) chemistries++;
        }
        // This total includes the built-in chemistries, while the addon figure below counts only
        // the non-builtin ones.
        var text = String.join(", ", kinds) + ", " + PartIndex.chemistries().size() + " chemistry";
        if (addons.isEmpty() && chemistries == 0) return text + " (nur eingebaute Teile)";
        // Takes the first 12 characters of the fingerprint, so the fingerprint must be at least
        // that long or substring throws.
        return text + "; aus Addons: " + addons
            + (chemistries > 0 ? ", " + chemistries + (chemistries == 1 ? " Zellchemie" : " Zellchemien") : "")
            + "; Fingerabdruck " + PartIndex.fingerprint().substring(0, 12);
    }

    /**
     * Cross-hints between the non-builtin parts at the freeze: a motor no frame takes, a
     * prop no frame accepts, a missing recycling item, a part without an item. Returns
     * warnings, not errors.
     *
     * @param itemExists Whether an item with the given id is registered.
     */
    public static List<String> crossCheck(Predicate<Identifier> itemExists) {
        var warnings = new ArrayList<String>();
        for (var part : PartIndex.all()) {
            if (part.builtin()) continue;
            Identifier id = part.id();
            // Type-based switch: kinds with no case here only get the recycling and item checks
            // below.
            switch (part) {
                case MotorType motor -> {
                    if (none(FrameType.values(),
                        frame -> frame.motorMounts.contains(motor.mount))) {
                        warnings.add(id + ": kein Rahmen hat die Motorhalterung " + motor.mount.id());
                    }
                    var propMount = motor.definition().propMount();
                    if (none(PropType.values(),
                        prop -> Mounts.propFits(propMount, prop.definition().mount()))) {
                        warnings.add(id + ": kein Propeller passt auf die Prop-Aufnahme " + propMount);
                    }
                }
                case StackType stack -> {
                    if (none(FrameType.values(), stack::fits)) {
                        warnings.add(id + ": kein Rahmen hat die Stack-Halterung " + stack.mount.id());
                    }
                }
                case PropType prop -> {
                    if (none(MotorType.values(),
                        motor -> Mounts.propFits(
                            motor.definition().propMount(), prop.definition().mount()))) {
                        warnings.add(id + ": kein Motor hat die Prop-Aufnahme " + prop.definition().mount());
                    }
                    if (none(FrameType.values(),
                        frame -> frame.maxPropMm >= prop.diameterMm && frame.minPropMm <= prop.diameterMm)) {
                        warnings.add(id + ": kein Rahmen erlaubt " + prop.diameterMm + " mm Propeller");
                    }
                }
                case FrameType frame -> {
                    // Each mount is checked separately, so a frame with two unmatched motor mounts
                    // produces two warnings.
                    for (var mount : frame.motorMounts) {
                        if (none(MotorType.values(),
                            motor -> motor.mount == mount)) {
                            warnings.add(id + ": kein Motor passt auf die Halterung " + mount.id());
                        }
                    }
                    for (var mount : frame.stackMounts) {
                        if (none(StackType.values(),
                            stack -> stack.mount == mount)) {
                            warnings.add(id + ": kein Stack passt in die Halterung " + mount.id());
                        }
                    }
                }
                default -> {}
            }
            var recycle = part.definition().basics().recycle();
            // An explicit "none" recycle entry is skipped; only a real recycling item has to
            // exist.
            if (recycle.isPresent() && !recycle.get().none() && !itemExists.test(recycle.get().item())) {
                warnings.add(id + ": Recycling-Item " + recycle.get().item() + " gibt es nicht");
            }
            // The warning includes the registration call that would give the part's namespace its
            // items.
            if (!itemExists.test(id)) {
                warnings.add(id + ": hat kein Item und erscheint nicht in der Werkbank "
                    + "(PropwashApi.partItems().registerItems(\"" + id.getNamespace() + "\"))");
            }
        }
        return warnings;
    }

    /**
     * Returns true for an empty array, so with no candidates of that type at all, every check
     * above that uses it warns.
     */
    private static <T> boolean none(T[] values, Predicate<T> test) {
        for (var value : values) if (test.test(value)) return false;
        return true;
    }
}
