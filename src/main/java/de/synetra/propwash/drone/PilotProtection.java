package de.synetra.propwash.drone;

import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;

/** Server side check of the "Invulnerable Pilots" world rule: whether being in control of a drone shields the player. */
public final class PilotProtection {

    private PilotProtection() {}

    /** Whether a player currently piloting a drone is protected from the given damage. */
    public static boolean protects(ServerPlayer player, DamageSource source) {
        // Only a player currently piloting a drone can be shielded; everyone else takes damage as
        // usual.
        boolean piloting = DronePiloting.pilotedBy(player.getUUID()).isPresent();
        if (!piloting) return false;
        // The piloting argument is always true at this point, since non-pilots returned above.
        return PilotBodyRules.shields(WorldRules.on(player.level().getServer(), WorldRuleSpecs.INVULNERABLE_PILOTS),
                true, source.is(DamageTypeTags.BYPASSES_INVULNERABILITY));
    }
}
