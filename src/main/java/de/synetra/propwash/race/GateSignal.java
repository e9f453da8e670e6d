package de.synetra.propwash.race;

/**
 * A gate's redstone signal settings: whether it fires, how long a pulse lasts, and
 * whether it only fires during races.
 */
public record GateSignal(boolean enabled, int pulseTicks, boolean raceOnly) {
    public static final int MIN_PULSE = 2;
    public static final int MAX_PULSE = 100;
    public static final int DEFAULT_PULSE = 10;

    public static final int STRENGTH = 15;

    public static final int TICKS_PER_SECOND = 20;

    public static final GateSignal DEFAULT = new GateSignal(true, DEFAULT_PULSE, false);

    /** Low seven bits: the pulse. */
    private static final int PULSE_MASK = 0x7F;
    /**
     * The bit is set when the signal is disabled. MAX_PULSE 100 fits in the seven pulse bits, so
     * the flags never overlap the pulse.
     */
    private static final int OFF_BIT = 128;
    private static final int RACE_BIT = 256;

    public GateSignal {
        // Every instance is clamped, including unpacked ones: a packed pulse of 0 reads back as 2.
        pulseTicks = clampPulse(pulseTicks);
    }

    public static int clampPulse(int ticks) {
        return Math.clamp(ticks, MIN_PULSE, MAX_PULSE);
    }

    /** The whole signal in one int: pulse in the low bits, the flags above. */
    public int pack() {
        // DEFAULT packs to 10; a disabled, race-only 40-tick signal packs to 40|128|256 = 424.
        return pulseTicks | (enabled ? 0 : OFF_BIT) | (raceOnly ? RACE_BIT : 0);
    }

    public static GateSignal unpack(int packed) {
        return new GateSignal(
                (packed & OFF_BIT) == 0,
                packed & PULSE_MASK,
                (packed & RACE_BIT) != 0);
    }

    public GateSignal withEnabled(boolean wanted) {
        return new GateSignal(wanted, pulseTicks, raceOnly);
    }

    public GateSignal withPulse(int ticks) {
        return new GateSignal(enabled, ticks, raceOnly);
    }

    public GateSignal withRaceOnly(boolean wanted) {
        return new GateSignal(enabled, pulseTicks, wanted);
    }

    /**
     * Whether a crossing fires the signal: always when enabled and not race-only; in
     * race-only mode only for course gates that are the start gate or crossed while racing.
     */
    public boolean fires(boolean courseGate, boolean startGate, boolean racing) {
        if (!enabled) return false;
        // && binds tighter than ||: race-only fires only for a course gate that is the start gate
        // or is crossed while racing.
        return !raceOnly || courseGate && (startGate || racing);
    }

    /** Pulse length in seconds. */
    public double seconds() {
        return (double) pulseTicks / TICKS_PER_SECOND;
    }

    /** Pulse seconds without trailing zeros: "1" not "1.0", "2.5", "0.25". */
    public static String secondsText(int ticks) {
        // 20 ticks per second makes one tick five hundredths: 5 ticks gives "0.25", 50 gives
        // "2.50" then "2.5", and 20 gives "1.00" then "1".
        int hundredths = ticks * 5;
        String whole = String.valueOf(hundredths / 100);
        int part = hundredths % 100;
        String text = whole + "." + (part < 10 ? "0" : "") + part;
        if (text.endsWith("0")) text = text.substring(0, text.length() - 1);
        if (text.endsWith(".0")) text = text.substring(0, text.length() - 2);
        return text;
    }
}
