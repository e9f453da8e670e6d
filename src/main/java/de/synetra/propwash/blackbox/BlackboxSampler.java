package de.synetra.propwash.blackbox;

import de.synetra.propwash.sim.FcSample;

/**
 * Fills a flat {@code int[BlackboxSample.WIDTH]} state array from the raw outputs
 * of one {@link FcSample}, applying the blackbox transforms (rounding, scaling,
 * clamping, motor and eRPM conversion, GPS position and course). Pure — no IO,
 * no state.
 */
public final class BlackboxSampler {

    /**
     * About 40,075,016.686 m / 360 (equatorial circumference). The same factor is used for
     * latitude and longitude, with sim origin at 0°, 0°.
     */
    public static final double METERS_PER_DEGREE = 111319.49;
    /**
     * 89.9° and 179.9°, in 1e7 units.
     */
    static final int MAX_LAT_E7 = 899000000;
    static final int MAX_LON_E7 = 1799000000;

    private BlackboxSampler() {}

    /** Fills {@code out[0 .. BlackboxSample.WIDTH)} with one tick's rendered state. */
    public static void fill(int[] out, int iteration, int timeUs, FcSample s, int rssi, int extraModes,
            boolean rescue) {
        out[BlackboxSample.ITERATION] = iteration;
        out[BlackboxSample.TIME] = timeUs;
        for (int a = 0; a < 3; a++) {
            out[BlackboxSample.AXIS_P + a] = round(s.pTerm[a]);
            out[BlackboxSample.AXIS_I + a] = round(s.iTerm[a]);
            out[BlackboxSample.AXIS_D + a] = round(s.dTerm[a]);
            out[BlackboxSample.AXIS_F + a] = round(s.fTerm[a]);
            // A stick of ±1 → ±500.
            out[BlackboxSample.RC_COMMAND + a] = clamp(round(s.stick[a] * 500.0), -500, 500);
            out[BlackboxSample.SETPOINT + a] = clamp(round(s.setpoint[a]), -16000, 16000);
            // Gyro values are clamped to the int16 range.
            out[BlackboxSample.GYRO + a] = clamp(round(s.gyro[a]), Short.MIN_VALUE, Short.MAX_VALUE);
            out[BlackboxSample.GYRO_UNFILT + a] = clamp(round(s.gyroRaw[a]), Short.MIN_VALUE, Short.MAX_VALUE);
            // Debug mirrors the unfiltered gyro.
            out[BlackboxSample.DEBUG + a] = out[BlackboxSample.GYRO_UNFILT + a];
        }
        // The fourth debug slot is always 0.
        out[BlackboxSample.DEBUG + 3] = 0;
        // Throttle stick on the 1000..2000 scale; mixer throttle maps ±1 → ±1000.
        out[BlackboxSample.RC_COMMAND + 3] = clamp(1000 + round(s.stick[3] * 1000.0), 1000, 2000);
        // Example: mixer throttle 0.42 → 420.
        out[BlackboxSample.SETPOINT + 3] = clamp(round(s.mixerThrottle * 1000.0), -1000, 1000);
        // Clamped to the uint16 range.
        out[BlackboxSample.VBAT] = clamp(round(s.voltage * 100.0), 0, 65535);
        out[BlackboxSample.AMPERAGE] = clamp(round(s.current * 100.0),
                -1_000_000, 1_000_000);
        out[BlackboxSample.BARO_ALT] = clamp(round(s.baroAltitude * 100.0),
                -100_000_000, 100_000_000);
        out[BlackboxSample.RSSI] = clamp(rssi, 0, 1023);
        for (int m = 0; m < BlackboxSample.MOTOR_COUNT; m++)
            out[BlackboxSample.MOTOR + m] = motor(s.motorDuty[m]);
        for (int m = 0; m < BlackboxSample.MOTOR_COUNT; m++)
            out[BlackboxSample.ERPM + m] = erpm(s.motorRpm[m]);
        out[BlackboxSample.MODE_FLAGS] = BlackboxModes.flags(s, extraModes);
        out[BlackboxSample.STATE_FLAGS] = s.gpsFix ? 6 : 0;
        out[BlackboxSample.FAILSAFE_PHASE] = BlackboxModes.failsafePhase(s, rescue);
        out[BlackboxSample.RX_SIGNAL] = s.linkOk ? 1 : 0;
        out[BlackboxSample.RX_VALID] = s.linkOk ? 1 : 0;
        out[BlackboxSample.GPS_FIX] = s.gpsFix ? 1 : 0;
        out[BlackboxSample.GPS_SATS] = clamp(s.gpsSatellites, 0, 255);
        // Latitude comes from Z and longitude from X (sim frame: -Z north, +X east).
        out[BlackboxSample.GPS_LAT] = latitudeE7(s.gpsZ);
        out[BlackboxSample.GPS_LON] = longitudeE7(s.gpsX);
        out[BlackboxSample.GPS_ALT] = clamp(round(s.gpsY * 10.0),
                -1_000_000, 1_000_000);
        // Sim frame: +X east, -Z north.
        out[BlackboxSample.GPS_SPEED] = clamp(round(Math.hypot(s.gpsVx, s.gpsVz) * 100.0),
                0, 1_000_000);
        out[BlackboxSample.GPS_COURSE] = course(s.gpsVx, s.gpsVz);
    }

    /** Motor duty → logged motor value: round(|duty| × 1999) + 48, with
     *  non-finite duty logged as the floor. */
    public static int motor(double duty) {
        // |duty| is capped at 1. Example: 0.5 → 48 + round(999.5) = 1048; 1.0 → 2047.
        double d = Double.isFinite(duty) ? Math.min(1.0, Math.abs(duty)) : 0.0;
        return clamp(BlackboxSample.DSHOT_MIN + round(d * (BlackboxSample.DSHOT_MAX
                - BlackboxSample.DSHOT_MIN)), BlackboxSample.DSHOT_MIN, 2047);
    }

    /** eRPM / 100 (7 pole pairs), uint16-capped; non-finite rpm logs 0. */
    public static int erpm(double rpm) {
        // ×7 pole pairs (14 poles / 2), then /100.
        double value = Double.isFinite(rpm) ? Math.abs(rpm) * 7.0 / 100.0 : 0.0;
        return clamp(round(value), 0, 65535);
    }

    /** {@code GPS_LAT}: round(1e7 × latitude), north = -Z. */
    public static int latitudeE7(double z) {
        // Example: z = -111319.49 m → +10,000,000 (1.0° N).
        return clamp(round(-z / METERS_PER_DEGREE * 1e7),
                -MAX_LAT_E7, MAX_LAT_E7);
    }

    /** {@code GPS_LON}: round(1e7 × longitude), east = +X. */
    public static int longitudeE7(double x) {
        return clamp(round(x / METERS_PER_DEGREE * 1e7),
                -MAX_LON_E7, MAX_LON_E7);
    }

    /** {@code GPS_COURSE}: course in deci-degrees, {@code atan2(East,
     *  North)}, folded to {@code [0, 3600)}; 0 when (nearly) stationary. */
    public static int course(double vx, double vz) {
        // NaN fails the > test, so a non-finite velocity also logs 0.
        if (!(Math.hypot(vx, vz) > 1.0e-6)) return 0;
        // atan2(east, north) with north = -vz. Example: vx = 1, vz = 0 → 900; vz = 1 (south) →
        // 1800.
        double deg = Math.toDegrees(Math.atan2(vx, -vz));
        if (deg < 0) deg += 360.0;
        // floorMod folds a course that rounds up to 3600 (e.g. 359.96°) back to 0.
        return Math.floorMod(round(deg * 10.0), 3600);
    }

    // --- Coercion ------------------------------------------------------------

    static int round(double v) {
        // NaN and ±infinity become 0.
        if (!Double.isFinite(v)) return 0;
        long r = Math.round(v);
        // Saturates to the int range instead of wrapping.
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, r));
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
