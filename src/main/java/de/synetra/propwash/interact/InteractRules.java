package de.synetra.propwash.interact;

import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.RuleSpec;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRule;

import org.jspecify.annotations.Nullable;

/**
 * Welt-Regeln der Interaktion mit der Welt. Die Regel-Deklarationen und ihre
 * Auflösung trägt der Kern ({@code de.synetra.propwash.server.*Rules}); hier
 * liegt nur die Domänen-Antwort darauf.
 *
 * <ul>
 *   <li>{@link #DRONE_HITS_ENTITIES}: Flugdrohnen schlagen Wesen.</li>
 *   <li>{@link #DRONES_BREAK_BLOCKS}: Flugdrohnen dürfen Blöcke brechen.</li>
 *   <li>{@link #BREAK_IMPACT_SCALE}: Skala der Aufprallwirkung beim
 *       Blockbrechen in Prozent.</li>
 * </ul>
 */
public final class InteractRules {

    /** Flugdrohnen schlagen Wesen. */
    public static final RuleSpec DRONE_HITS_ENTITIES = WorldRuleSpecs.DRONE_HITS_ENTITIES;

    /** Flugdrohnen dürfen Blöcke brechen. */
    public static final RuleSpec DRONES_BREAK_BLOCKS = WorldRuleSpecs.DRONES_BREAK_BLOCKS;

    /** Skala der Aufprallwirkung beim Blockbrechen in Prozent. */
    public static final RuleSpec BREAK_IMPACT_SCALE = WorldRuleSpecs.BREAK_IMPACT_SCALE;

    private InteractRules() {
    }

    /** {@code true}, wenn Flugdrohnen Wesen treffen dürfen. */
    public static boolean dronesHitEntities(@Nullable MinecraftServer server) {
        // Accepts a null server; the answer is then whatever WorldRules.on gives.
        return WorldRules.on(server, DRONE_HITS_ENTITIES);
    }

    /** {@code true}, wenn Flugdrohnen Blöcke brechen dürfen. */
    public static boolean dronesBreakBlocks(@Nullable MinecraftServer server) {
        return WorldRules.on(server, DRONES_BREAK_BLOCKS);
    }

    /** Aufprallwirkung als Anteil, an den Grenzen der Regel geklemmt. */
    public static double breakImpact(int percent) {
        // Clamps to the rule bounds first, then divides as floating point. 50 becomes 0.5, not 0.
        return Math.max(BREAK_IMPACT_SCALE.min(), Math.min(BREAK_IMPACT_SCALE.max(), percent)) / 100.0;
    }

    /** Die registrierte Spielregel für Treffer; wirft, wenn sie fehlt. */
    public static GameRule<Boolean> rule() {
        // Throws IllegalStateException when the rule is not registered, so it must only be called
        // after rule registration.
        return (GameRule) WorldRules.rule(DRONE_HITS_ENTITIES).orElseThrow(
                () -> new IllegalStateException(
                        "Welt-Regel " + DRONE_HITS_ENTITIES.id() + " nicht registriert"));
    }

    /** Die registrierte Spielregel für Blockbrechen (siehe {@link #rule()}). */
    public static GameRule<Boolean> breakRule() {
        // Fails the same way as rule() when the break rule is not registered.
        return (GameRule) WorldRules.rule(DRONES_BREAK_BLOCKS).orElseThrow(
                () -> new IllegalStateException(
                        "Welt-Regel " + DRONES_BREAK_BLOCKS.id() + " nicht registriert"));
    }
}
