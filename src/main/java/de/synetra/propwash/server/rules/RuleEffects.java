package de.synetra.propwash.server.rules;

import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.sim.CrashDamage;

/**
 * Leitet aus den Weltregeln ihre Auswirkungen im Spielbetrieb ab.
 */
public final class RuleEffects {
    private RuleEffects() {}

    /** Sind Crash-Schäden aktiv? */
    public static boolean crashDamage(RuleValues values) {
        return values.on(WorldRuleSpecs.CRASH_DAMAGE);
    }

    /** Stärke der Crash-Schäden; ist der Schalter aus, 0. */
    public static float crashDamageStrength(RuleValues values) {
        // With the switch off, the scale rule is ignored entirely.
        if (!crashDamage(values)) return 0f;
        // The rule is in percent; 50 becomes 0.5 before clamping.
        return (float) CrashDamage.clampStrength(
                values.get(WorldRuleSpecs.CRASH_DAMAGE_SCALE) / 100.0);
    }

    /** Hat diese Übertragungsart unbegrenzte Reichweite? */
    public static boolean infiniteRange(RuleValues values, VideoSystem transmitter) {
        // Every transmitter other than DIGITAL, null included, uses the analog rule.
        RuleSpec rule = transmitter == VideoSystem.DIGITAL
                ? WorldRuleSpecs.INFINITE_RANGE_DIGITAL
                : WorldRuleSpecs.INFINITE_RANGE_ANALOG;
        return values.on(rule);
    }

    /** Höchstzahl gleichzeitiger Videokanäle; 0 heißt unbegrenzt. */
    public static int maxVideoChannels(RuleValues values) {
        return values.get(WorldRuleSpecs.MAX_VIDEO_CHANNELS);
    }

    /** Teilekompatibilität nach Regel. */
    public static PartCompatibility partCompatibility(RuleValues values) {
        return PartCompatibility.of(values.on(WorldRuleSpecs.PART_COMPATIBILITY));
    }

    /**
     * Sind alle Videokanäle belegt? Gezählt werden nur die anderen Sender;
     * ohne Begrenzung nie.
     */
    public static boolean channelsFull(RuleValues values, int otherTransmitters) {
        int max = maxVideoChannels(values);
        // The own transmitter is not counted: with a maximum of 2 and two others, the channels are
        // full.
        return max > 0 && otherTransmitters >= max;
    }
}
