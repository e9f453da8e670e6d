package de.synetra.propwash.race.client;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.race.GatePlacement;
import de.synetra.propwash.race.RaceLine;

import net.minecraft.util.Mth;

/**
 * Race client config. The laps value is also announced to the server (see
 * {@link RaceClient}).
 */
public final class RaceConfig {
    /**
     * Also bounds laps accepted from the server in RaceClient.applyLaps.
     */
    public static final int MAX_LAPS = 99;

    public static final JsonConfig<RaceConfig> CONFIG =
            JsonConfig.create("race", RaceConfig.class, RaceConfig::new, c -> {
                c.laps = Mth.clamp(c.laps, 0, MAX_LAPS);
                c.countdownSeconds = Mth.clamp(c.countdownSeconds, 1, 10);
                c.raceLineGates = RaceLine.clampAhead(c.raceLineGates);
                c.gateRotateStep = GatePlacement.validStep(c.gateRotateStep);
            });

    /** 0 = endless, otherwise the laps of a race. */
    public int laps = 3;

    /** Run a countdown before the clock starts. */
    public boolean countdown = false;

    /**
     * Kept within 1..10 by the normaliser above.
     */
    public int countdownSeconds = 3;

    /** Show a hint at the start. */
    public boolean startHint = true;

    /** Show race messages. */
    public boolean showMessages = true;

    /** Report finished results to the server. */
    public boolean reportResults = true;

    /** Show personal-best ghosts. */
    public boolean ghost = true;

    /** Show the record as a ghost. */
    public boolean recordGhost = true;

    /** Show start lights. */
    public boolean startLights = true;

    /** Draw the race line through upcoming gates. */
    public boolean raceLine = true;

    /** How many gates ahead the race line covers; see {@link #raceLine}. */
    public int raceLineGates = 3;

    /** Gate rotation step in degrees. */
    public float gateRotateStep = 90f;

    /** Independent copy, e.g. for the config screen. */
    public RaceConfig copy() {
        // Every field must be listed here. A field left out keeps its default in the copy and is
        // lost when the copy is used.
        RaceConfig copy = new RaceConfig();
        copy.laps = laps;
        copy.countdown = countdown;
        copy.countdownSeconds = countdownSeconds;
        copy.startHint = startHint;
        copy.showMessages = showMessages;
        copy.reportResults = reportResults;
        copy.ghost = ghost;
        copy.recordGhost = recordGhost;
        copy.startLights = startLights;
        copy.raceLine = raceLine;
        copy.raceLineGates = raceLineGates;
        copy.gateRotateStep = gateRotateStep;
        return copy;
    }
}
