package de.synetra.propwash.join;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartAvailability;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.creative.CreativeSpec;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Answers "usable in this session?" for items, stacks, drone builds, raw part keys
 * and ids, based on {@link PartAvailability}. Nothing is reported unavailable while
 * availability filtering is off.
 */
public final class SessionItems {
    private SessionItems() {
    }

    /** True when an item stack may enter the session right now. */
    public static boolean available(ItemStack stack) {
        return unavailable(stack).isEmpty();
    }

    /** Ids a single item stack uses that are not available in this session. */
    public static List<String> unavailable(ItemStack stack) {
        // With filtering off, or for a null or empty stack, nothing is reported.
        if (!PartAvailability.filtering() || stack == null || stack.isEmpty()) {
            return List.of();
        }
        TreeSet<String> missing = new TreeSet<>();
        Identifier item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The item itself, its part component and its drone build are all checked. The sorted set
        // removes duplicates and orders the result.
        if (!PartAvailability.active(item)) {
            missing.add(item.toString());
        }
        // Fully qualified because this package has its own PartRef.
        de.synetra.propwash.core.PartRef part = stack.get(CoreComponents.PART.get());
        if (part != null) {
            addKey(missing, part.key());
        }
        DroneBuild build = stack.get(CoreComponents.DRONE_BUILD.get());
        if (build != null) {
            missing.addAll(unavailable(build));
        }
        // The result is an immutable copy in sorted order.
        return List.copyOf(missing);
    }

    /** Ids a drone build uses that are not available in this session. */
    public static List<String> unavailable(DroneBuild build) {
        // The build must not be null; only the filter check comes first.
        if (!PartAvailability.filtering()) {
            return List.of();
        }
        TreeSet<String> missing = new TreeSet<>();
        for (PartInfo part : build.parts()) {
            if (!PartAvailability.active(part.id())) {
                missing.add(part.id().toString());
            }
        }
        // Creative builds also need their base part keys available.
        CreativeSpec creative = build.creative();
        if (creative != null) {
            missing.addAll(unavailableKeys(creative.base()));
        }
        return List.copyOf(missing);
    }

    /** Ids behind raw part keys that are not available in this session. */
    public static List<String> unavailableKeys(Map<PartKind, String> keys) {
        // Only the key strings are checked; the PartKind map keys are ignored.
        return unavailableKeys(keys.values());
    }

    public static List<String> unavailableKeys(Collection<String> keys) {
        if (!PartAvailability.filtering()) {
            return List.of();
        }
        TreeSet<String> missing = new TreeSet<>();
        for (String key : keys) {
            addKey(missing, key);
        }
        return List.copyOf(missing);
    }

    /** Ids that are not available in this session; nulls are ignored. */
    public static List<String> unavailableIds(Collection<Identifier> ids) {
        if (!PartAvailability.filtering()) {
            return List.of();
        }
        TreeSet<String> missing = new TreeSet<>();
        for (Identifier id : ids) {
            if (id != null && !PartAvailability.active(id)) {
                missing.add(id.toString());
            }
        }
        return List.copyOf(missing);
    }

    private static void addKey(TreeSet<String> missing, String key) {
        // A key that does not resolve to an id is skipped rather than reported.
        Identifier id = PartIndex.idOfKey(key);
        if (id != null && !PartAvailability.active(id)) {
            missing.add(id.toString());
        }
    }
}
