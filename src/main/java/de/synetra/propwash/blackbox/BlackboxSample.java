package de.synetra.propwash.blackbox;

/**
 * Layout of the blackbox state snapshot: a flat {@code int[WIDTH]} row handed
 * from the producer (sim) thread to the encoding thread through the SPSC ring.
 * Filled by {@link BlackboxSampler}.
 */
public final class BlackboxSample {

    // --- Scalar fields (indices into the state array) --------------------
    public static final int ITERATION = 0;
    public static final int TIME = 1;          // µs

    // --- Axis-indexed fields: value for axis a at [FIELD_BASE + a] -------
    public static final int AXIS_P = 2;        // 2..4   round(pTerm)
    public static final int AXIS_I = 5;        // 5..7   round(iTerm)
    public static final int AXIS_D = 8;        // 8..10  round(dTerm)
    public static final int AXIS_F = 11;       // 11..13 round(fTerm)
    /**
     * Indices 14..16 hold the axes. Index 17 (RC_COMMAND + 3) holds throttle.
     */
    public static final int RC_COMMAND = 14;   // 14..16 round(stick*500), ±500; 17 throttle 1000..2000
    /**
     * Index 21 is SETPOINT + 3.
     */
    public static final int SETPOINT = 18;     // 18..20 round(setpoint); 21 mixer throttle ±1000
    /**
     * Example: 16.8 V → 1680.
     */
    public static final int VBAT = 22;         // round(volts*100)
    public static final int AMPERAGE = 23;     // round(amps*100)
    public static final int BARO_ALT = 24;     // round(altitude*100)
    public static final int RSSI = 25;         // 0..1023
    public static final int GYRO = 26;         // 26..28 filtered gyro
    public static final int GYRO_UNFILT = 29;  // 29..31 unfiltered gyro
    public static final int DEBUG = 32;        // 32..35 debug values
    public static final int MOTOR = 36;        // 36..39 motor duty → 48..2047
    /**
     * Example: 10000 rpm × 7 / 100 → 700.
     */
    public static final int ERPM = 40;         // 40..43 eRPM / 100

    // --- Flags, link and GPS -----------------------------------------------
    public static final int MODE_FLAGS = 44;   // BlackboxModes.flags
    /**
     * The only values written are 6 and 0.
     */
    public static final int STATE_FLAGS = 45;  // 6 with a GPS fix, else 0
    public static final int FAILSAFE_PHASE = 46; // BlackboxModes.failsafePhase
    public static final int RX_SIGNAL = 47;    // link ok, 0/1
    public static final int RX_VALID = 48;
    public static final int GPS_FIX = 49;
    public static final int GPS_SATS = 50;
    /**
     * Example: 47.1234567° → 471234567.
     */
    public static final int GPS_LAT = 51;      // degrees × 1e7
    public static final int GPS_LON = 52;      // degrees × 1e7
    public static final int GPS_ALT = 53;      // round(altitude * 10)
    public static final int GPS_SPEED = 54;    // cm/s, horizontal
    /**
     * The last index. WIDTH is this index + 1.
     */
    public static final int GPS_COURSE = 55;   // deci-degrees, 0..3599

    /** Ints in the state array (indices {@code 0..WIDTH-1}). */
    public static final int WIDTH = 56;

    /** Motors in the four-value motor/eRPM groups. */
    public static final int MOTOR_COUNT = 4;

    /** Lowest logged motor value. */
    public static final int DSHOT_MIN = 48;

    /** Highest logged motor value. */
    public static final int DSHOT_MAX = 2047;

    /** Motor pole count. */
    public static final int MOTOR_POLES = 14;

    /** Debug fields in the active set ({@code debug[4]}). */
    public static final int DEBUG_COUNT = 4;

    /** The sim's debug mode: GYRO_SCALED. */
    public static final int DEBUG_MODE_GYRO_SCALED = 6;

    private BlackboxSample() {}
}
