/*
 * Turns the weight of accessory contents into laden accessory types in a DroneBuild. withPayload
 * asks each non-gripper accessory's behavior, through its unladen type, for the grams of its
 * mount's contents. It then swaps in the type laden by GripperSpec.massStep of that weight, while
 * unladen strips every type back to bare. flightBuild applies cargo mass first and accessory
 * contents second, and payloadGrams sums the same per-mount weights without changing the build.
 */
package de.synetra.propwash.accessory;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.interact.CargoMass;
import de.synetra.propwash.interact.GripperSpec;

/**
 * Rechnet die Inhalte der Zubehörbehälter als Nutzlast in den Bauzustand ein.
 */
public final class AccessoryPayload {
    public static final double MAX_PAYLOAD_GRAMS = 2000.0;

    private AccessoryPayload() {}

    /**
     * Bauzustand mit beladenen Zubehörtypen nach dem Gewicht ihrer Inhalte; Greifer bleiben
     * unverändert.
     */
    public static DroneBuild withPayload(DroneBuild build, AccessoryContents contents) {
        // Null or empty contents return the build unchanged, already-laden types included.
        if (contents == null || contents.isEmpty()) return build;
        DroneBuild scaled = build;
        for (var mounted : build.accessories().byMount().entrySet()) {
            AccessoryType current = mounted.getValue();
            // Grippers are skipped, so their type stays as built.
            if (current.isGripper()) continue;
            AccessoryType bare = current.unladen();
            double grams = AccessoryBehaviors.INSTANCE.payloadGrams(bare, contents.at(mounted.getKey()));
            AccessoryType payloaded = bare.laden(GripperSpec.massStep(grams));
            // Only a different instance is swapped in; otherwise the current build is kept.
            if (payloaded != current) scaled = scaled.withAccessory(payloaded);
        }
        return scaled;
    }

    /** Bauzustand mit allen Zubehörtypen unbeladen. */
    public static DroneBuild unladen(DroneBuild build) {
        DroneBuild scaled = build;
        for (AccessoryType current : build.accessories().byMount().values()) {
            AccessoryType bare = current.unladen();
            // Already-bare types are left in place, so a fully unladen build comes back as the
            // same object.
            if (bare != current) scaled = scaled.withAccessory(bare);
        }
        return scaled;
    }

    /** Bauzustand für den Flug: Fracht und Zubehörinhalte eingerechnet. */
    public static DroneBuild flightBuild(QuadcopterEntity drone) {
        // Cargo is applied first; withPayload then rebuilds each non-gripper accessory from its
        // unladen type with the contents' weight.
        return withPayload(CargoMass.withPayload(drone.build(), drone.cargoGrams()), drone.accessoryContents());
    }

    /** Gesamtgewicht der Zubehörinhalte ohne Greifer, in Gramm. */
    public static double payloadGrams(QuadcopterEntity drone) {
        AccessoryContents contents = drone.accessoryContents();
        // Empty contents short-circuit to zero without looking at the mounts.
        if (contents.isEmpty()) return 0.0;
        double sum = 0.0;
        for (var mounted : drone.build().accessories().byMount().entrySet()) {
            if (mounted.getValue().isGripper()) continue;
            sum += AccessoryBehaviors.INSTANCE.payloadGrams(
                    mounted.getValue().unladen(), contents.at(mounted.getKey()));
        }
        return sum;
    }

}
