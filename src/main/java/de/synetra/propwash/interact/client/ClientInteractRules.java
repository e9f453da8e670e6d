package de.synetra.propwash.interact.client;

import de.synetra.propwash.interact.InteractRules;
import de.synetra.propwash.server.client.ClientWorldRules;

/**
 * Client-side view of the synced interaction rules. While the world rules are not yet known the
 * switches read as off and the break impact as neutral.
 */
public final class ClientInteractRules {
    private ClientInteractRules() {}

    /** Whether drones hit entities, per the synced rules. */
    public static boolean dronesHitEntities() {
        // known() is checked first, so until the rules sync this reads as off whatever on() would
        // say.
        return ClientWorldRules.INSTANCE.known()
                && ClientWorldRules.INSTANCE.on(InteractRules.DRONE_HITS_ENTITIES);
    }

    /** Whether drones break blocks, per the synced rules. */
    public static boolean dronesBreakBlocks() {
        return ClientWorldRules.INSTANCE.known()
                && ClientWorldRules.INSTANCE.on(InteractRules.DRONES_BREAK_BLOCKS);
    }

    /** The break impact multiplier from the synced rules, or 1.0 while they are unknown. */
    public static double breakImpact() {
        // 1.0 leaves the break impact unscaled.
        return ClientWorldRules.INSTANCE.known()
                ? InteractRules.breakImpact(ClientWorldRules.INSTANCE.get(InteractRules.BREAK_IMPACT_SCALE))
                : 1.0;
    }
}
