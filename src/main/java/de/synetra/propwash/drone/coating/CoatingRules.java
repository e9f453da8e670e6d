package de.synetra.propwash.drone.coating;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The tuning of the waterproofing system, kept separate from the wiring so it can be read in one
 * place — and so a balance pass can change a number without touching anything else.
 */
public final class CoatingRules {

    /** Maximum durability of the spray. Sized in {@link #COST}s so the item counts its own uses. */
    public static final int DURABILITY = 100;

    /**
     * Durability one use costs: {@code DURABILITY / 10}, so the spray has ten uses.
     */
    public static final int COST = 10;

    private CoatingRules() {
    }

    /**
     * Uses left on a spray with this much wear, which is what the tooltip reports.
     */
    public static int usesLeft(int damage) {
        // Negative wear counts as none, and wear past DURABILITY as nothing left. Division floors,
        // so damage 35 leaves (100 - 35) / 10 = 6.
        return Math.max(0, DURABILITY - Math.max(0, damage)) / COST;
    }

    /**
     * The wear after one more use.
     */
    public static int damageAfterUse(int damage) {
        // From 90 this gives 100, which usedUp reports as spent, so the tenth use is the last.
        return Math.max(0, damage) + COST;
    }

    /**
     * {@code true} once the spray has no durability left and can craft nothing more.
     */
    public static boolean usedUp(int damage) {
        return damage >= DURABILITY;
    }

    /** The part keys a seal is tied to: frame, stack, motor and video, then the accessories in sorted order. */
    public static List<String> electronics(DroneBuild build) {
        List<String> keys = new ArrayList<>();
        // An empty slot becomes "-", so each of the four fixed slots keeps its place in the list.
        keys.add(key(build.frame()));
        keys.add(key(build.stack()));
        keys.add(key(build.motor()));
        keys.add(key(build.video()));
        List<String> accessories = new ArrayList<>();
        for (PartInfo accessory : build.accessories().list()) accessories.add(key(accessory));
        // Sorting makes the signature independent of the order the accessories were fitted in.
        accessories.sort(String::compareTo);
        keys.addAll(accessories);
        return keys;
    }

    /**
     * Hash of the {@link #electronics} keys, stored as the coating's value.
     */
    public static int signature(DroneBuild build) {
        // Changing a fitted part id, or this joining scheme, makes every stored coat stop
        // matching.
        return String.join("|", electronics(build)).hashCode();
    }

    /**
     * {@code true} when {@code coating} was set over {@code build}'s electronics.
     */
    public static boolean matches(Integer coating, DroneBuild build) {
        // A missing coat or a missing build never matches.
        return coating != null && build != null && coating.intValue() == signature(build);
    }

    private static String key(PartInfo part) {
        return part == null ? "-" : part.id().toString();
    }
}
