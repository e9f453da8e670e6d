package de.synetra.propwash.blackbox;

import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.AxisPid;
import de.synetra.propwash.sim.FilterSettings;
import de.synetra.propwash.sim.PidProfile;
import de.synetra.propwash.sim.RateCurve;
import de.synetra.propwash.sim.RateProfile;
import de.synetra.propwash.sim.RatesType;
import de.synetra.propwash.sim.TpaMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The static Blackbox log header of a session: firmware framing plus the craft's full
 * tuning as H-frame values, all derived from the resolved simulation profiles.
 */
public final class BlackboxSetup {

    /** The firmware generation the log is compatible with. */
    public static final String COMPATIBLE_FIRMWARE = "Betaflight 4.5.1";

    /** Gyro loop period in microseconds (2 kHz). */
    public static final int GYRO_LOOPTIME_US = 500;

    /** Firmware I-interval in milliseconds; the frame interval is derived from the PID rate. */
    public static final int I_INTERVAL_MS = 32;

    /** Slow-frame interval, in I-frames. */
    public static final int SLOW_INTERVAL_I_FRAMES = 256;

    /**
     * Added to the chemistry's full cell voltage for the third vbatcellvoltage value, e.g. 4.20 V
     * full gives 430 centivolts.
     */
    static final double CELL_DETECT_MARGIN_V = 0.1;

    /** The producer named in the "Firmware revision" header value; set via {@link #producerVersion}. */
    private static volatile String producer = "Propwash";

    /**
     * The stored divider and denominator are the clamped values from of, so they are always at
     * least 1.
     */
    private final int pidLoopDivider;
    private final int pDenominator;
    private final int vbatReference;
    /**
     * Indexed roll, pitch, yaw; built inside of and never handed out, only read per axis.
     */
    private final boolean[] dTerm;
    /**
     * Unmodifiable list of name/value pairs in header order.
     */
    private final List<String[]> lines;

    private BlackboxSetup(int pidLoopDivider, int pDenominator, int vbatReference, boolean[] dTerm,
                          List<String[]> lines) {
        this.pidLoopDivider = pidLoopDivider;
        this.pDenominator = pDenominator;
        this.vbatReference = vbatReference;
        this.dTerm = dTerm;
        this.lines = lines;
    }

    /**
     * Builds the header for one log.
     *
     * @param craftName          the craft name (truncated to 16 printable ASCII chars)
     * @param startedAt          local log start, e.g. {@code 2026-07-04T12:00:00.000+02:00}
     * @param pidLoopDivider     PID loop divider; the PID rate is 2000 Hz / divider
     * @param pDenominator       P-interval denominator
     * @param voltage            battery voltage at log start
     * @param pid                log-start PID profile
     * @param rates              log-start rate profile
     * @param filters            filter settings
     * @param airframe           airframe spec; its motor kv and battery chemistry feed the header
     */
    public static BlackboxSetup of(String craftName, String startedAt, int pidLoopDivider,
                                   int pDenominator, double voltage, PidProfile pid,
                                   RateProfile rates, FilterSettings filters, AirframeSpec airframe) {
        // Clamping to 1 keeps every later division by the divider or denominator away from zero.
        int divider = Math.max(1, pidLoopDivider);
        int denominator = Math.max(1, pDenominator);
        // Centivolts held to the unsigned 16-bit range, e.g. 16.8 V gives 1680; a negative voltage
        // gives 0.
        int vbatRef = clamp((int) Math.round(voltage * 100), 0, 65535);
        // An axis counts as having D only for a strictly positive gain; index 0 is roll, 1 pitch,
        // 2 yaw.
        boolean[] d = {pid.roll.d > 0, pid.pitch.d > 0, pid.yaw.d > 0};

        List<String[]> out = new ArrayList<>();
        // Computed once because "P ratio" below depends on it as well.
        int iInterval = iInterval(divider);
        line(out, "Firmware type", "Cleanflight");
        line(out, "Firmware revision", firmwareRevision());
        line(out, "Firmware date", firmwareDate(startedAt));
        line(out, "Board information", "PWSH PROPWASH");
        line(out, "Log start datetime", startedAt);
        line(out, "Craft name", craftName(craftName));
        line(out, "I interval", iInterval);
        line(out, "P interval", "1/" + denominator);
        line(out, "P ratio", Math.max(1, iInterval / denominator));
        line(out, "minthrottle", 1070);
        line(out, "maxthrottle", 2000);
        line(out, "gyro_scale", "0x3f800000");                // IEEE 1.0f
        line(out, "motorOutput", "48,2047");
        // The factor 60/(2π) turns radians per second into revolutions per minute, e.g. 200 gives
        // 1910.
        line(out, "motor_kv", (int) Math.round(airframe.kv * 60 / (2 * Math.PI)));
        line(out, "acc_1G", 2048);                            // 1G in raw acc counts (g/2048)
        line(out, "vbat_scale", 110);
        // Cutoff, empty and full-plus-margin cell voltages, each in centivolts.
        line(out, "vbatcellvoltage", centi(airframe.chemistry.cutoffCellVoltage) + ","
                + centi(airframe.chemistry.emptyCellVoltage) + "," + centi(airframe.chemistry.fullCellVoltage + CELL_DETECT_MARGIN_V));
        line(out, "vbatref", vbatRef);                        // log-start voltage in centivolts
        line(out, "looptime", GYRO_LOOPTIME_US);
        line(out, "gyro_sync_denom", 1);
        line(out, "pid_process_denom", divider);
        line(out, "thr_mid", percent(pid.throttleMid));
        line(out, "thr_expo", percent(pid.throttleExpo));
        line(out, "tpa_mode", pid.tpaMode == TpaMode.PD ? 0 : 1);   // ENUM tpa_mode: 0 = PD, 1 = D
        line(out, "tpa_rate", (int) Math.round(pid.tpaRatePercent));
        // Maps a 0..1 throttle fraction onto 1000..2000, e.g. 0.35 gives 1350.
        line(out, "tpa_breakpoint", 1000 + (int) Math.round(pid.tpaBreakpoint * 1000));
        line(out, "mixer_type", "LEGACY");
        line(out, "rc_rates", rateTriple(rates, Part.RC_RATE));
        line(out, "rc_expo", rateTriple(rates, Part.EXPO));
        line(out, "rates", rateTriple(rates, Part.RATE));
        line(out, "rate_limits", "1998,1998,1998");
        line(out, "rollPID", pidTriple(pid.roll));
        line(out, "pitchPID", pidTriple(pid.pitch));
        line(out, "yawPID", pidTriple(pid.yaw));
        line(out, "levelPID", (int) Math.round(pid.angleStrength) + ","
                + (int) Math.round(pid.horizonStrength) + "," + (int) Math.round(pid.horizonStickTransitionPercent));
        line(out, "magPID", 0);
        line(out, "dterm_lpf1_type", 0);
        line(out, "dterm_lpf1_static_hz", hz(filters.dtermLpf1Hz));
        line(out, "dterm_lpf1_dyn_hz", "0,0");
        line(out, "dterm_lpf1_dyn_expo", 0);
        line(out, "dterm_lpf2_type", 0);
        line(out, "dterm_lpf2_static_hz", hz(filters.dtermLpf2Hz));
        line(out, "yaw_lowpass_hz", 0);
        line(out, "dterm_notch_hz", 0);
        line(out, "dterm_notch_cutoff", 0);
        line(out, "iterm_windup", 100);
        // The switch has no default, so a new ItermRelax constant will not compile until it is
        // mapped here.
        line(out, "iterm_relax", switch (pid.itermRelax) {
            case OFF -> 0;
            case RP -> 1;
            case RPY -> 2;
        });
        line(out, "iterm_relax_type", 1);
        line(out, "iterm_relax_cutoff", hz(pid.itermRelaxCutoffHz));
        line(out, "pid_at_min_throttle", 1);
        line(out, "anti_gravity_gain", (int) Math.round(pid.antiGravityGain));
        line(out, "anti_gravity_cutoff_hz", 5);
        line(out, "anti_gravity_p_gain", 100);
        line(out, "ff_weight", (int) Math.round(pid.roll.ff) + ","
                + (int) Math.round(pid.pitch.ff) + "," + (int) Math.round(pid.yaw.ff));
        line(out, "feedforward_transition", 0);
        line(out, "feedforward_averaging", 0);
        line(out, "feedforward_smooth_factor", 0);
        line(out, "feedforward_jitter_factor", 0);
        line(out, "feedforward_boost", 0);
        line(out, "feedforward_max_rate_limit", (int) Math.round(pid.ffMaxRateLimitPercent));
        line(out, "angle_feedforward", (int) Math.round(pid.angleFeedforwardPercent));
        line(out, "angle_feedforward_smoothing_ms", 0);
        line(out, "angle_limit", (int) Math.round(pid.angleLimitDeg));
        line(out, "angle_earth_ref", (int) Math.round(pid.angleEarthRefPercent));
        line(out, "horizon_limit_degrees", (int) Math.round(pid.horizonLimitDeg));
        line(out, "horizon_delay_ms", 0);
        line(out, "acc_limit_yaw", 0);
        line(out, "acc_limit", 0);
        line(out, "pidsum_limit", (int) Math.round(pid.pidSumLimit));
        line(out, "pidsum_limit_yaw", (int) Math.round(pid.pidSumLimitYaw));
        // A normalized deadband of 0.01 becomes 5 counts.
        line(out, "deadband", (int) Math.round(rates.rcDeadband * 500));       // normalized -> counts
        line(out, "yaw_deadband", (int) Math.round(rates.yawDeadband * 500));
        line(out, "gyro_hardware_lpf", 0);
        line(out, "gyro_lpf1_type", 0);
        line(out, "gyro_lpf1_static_hz", hz(filters.gyroLpfHz));
        line(out, "gyro_lpf1_dyn_hz", "0,0");
        line(out, "gyro_lpf1_dyn_expo", 0);
        line(out, "gyro_lpf2_type", 0);
        line(out, "gyro_lpf2_static_hz", 0);
        line(out, "gyro_notch_hz", "0,0");
        line(out, "gyro_notch_cutoff", "0,0");
        line(out, "gyro_to_use", 0);
        line(out, "dyn_notch_max_hz", 0);
        line(out, "dyn_notch_count", 0);
        line(out, "dyn_notch_q", 0);
        line(out, "dyn_notch_min_hz", 0);
        line(out, "dshot_bidir", 1);
        line(out, "motor_poles", 14);
        line(out, "rpm_filter_harmonics", 0);
        line(out, "rpm_filter_weights", "0,0,0");
        line(out, "rpm_filter_q", 0);
        line(out, "rpm_filter_min_hz", 0);
        line(out, "rpm_filter_fade_range_hz", 0);
        line(out, "rpm_filter_lpf_hz", 0);
        line(out, "acc_lpf_hz", 0);
        line(out, "acc_hardware", 0);
        line(out, "baro_hardware", 0);
        line(out, "gyro_cal_on_first_arm", 0);
        line(out, "airmode_activate_throttle", (int) Math.round(pid.airmodeStartThrottlePercent));
        line(out, "serialrx_provider", 9);                    // CRSF
        line(out, "use_unsynced_pwm", 0);
        line(out, "motor_pwm_protocol", 7);                   // DSHOT600
        line(out, "motor_pwm_rate", 480);
        // Hundredths of a percent, e.g. 5.5 % idle gives 550.
        line(out, "dshot_idle_value", (int) Math.round(pid.motorIdlePercent * 100));
        line(out, "debug_mode", 6);
        line(out, "features", features(pid));
        line(out, "rc_smoothing", 1);
        line(out, "rc_smoothing_auto_factor", 0);
        line(out, "rc_smoothing_auto_factor_throttle", 0);
        line(out, "rc_smoothing_feedforward_cutoff", hz(pid.feedforwardSmoothingHz));
        line(out, "rc_smoothing_setpoint_cutoff", hz(filters.rcSmoothingHz));
        line(out, "rc_smoothing_throttle_cutoff", hz(filters.rcSmoothingHz));
        line(out, "rc_smoothing_debug_axis", 0);
        // Repeats the three cutoffs written above in feedforward, setpoint, throttle order, so
        // they must be kept in step.
        line(out, "rc_smoothing_active_cutoffs_ff_sp_thr", hz(pid.feedforwardSmoothingHz) + ","
                + hz(filters.rcSmoothingHz) + "," + hz(filters.rcSmoothingHz));
        line(out, "rc_smoothing_rx_smoothed", 0);
        line(out, "rates_type", rates.type == RatesType.ACTUAL ? 3 : 0);   // ACTUAL vs BETAFLIGHT
        line(out, "fields_disabled_mask", 0);
        line(out, "blackbox_high_resolution", 0);
        line(out, "vbat_sag_compensation", (int) Math.round(pid.vbatSagCompensationPercent));
        line(out, "dyn_idle_min_rpm", 0);
        line(out, "motor_output_limit", (int) Math.round(pid.motorOutputLimitPercent));
        line(out, "throttle_limit_type", switch (pid.throttleLimitType) {
            case OFF -> 0;
            case SCALE -> 1;
            case CLIP -> 2;
        });
        line(out, "throttle_limit_percent", (int) Math.round(pid.throttleLimitPercent));
        line(out, "throttle_boost", 0);
        line(out, "throttle_boost_cutoff", 0);
        line(out, "thrust_linear", (int) Math.round(pid.thrustLinearPercent));

        // The list itself cannot be changed, but its String[] entries are the same arrays that
        // lines() exposes.
        return new BlackboxSetup(divider, denominator, vbatRef, d, List.copyOf(out));
    }

    /** The I-interval for a PID divider, in frames. */
    public static int iInterval(int pidLoopDivider) {
        // Integer division: divider 1 gives 2000 Hz and 64 frames, divider 3 gives 666 Hz and 21
        // frames; a divider above 2000 gives 0 Hz, which the floor of 1 absorbs.
        int pidHz = 2000 / Math.max(1, pidLoopDivider);
        return Math.max(1, I_INTERVAL_MS * pidHz / 1000);
    }

    public int pidLoopDivider() {
        return pidLoopDivider;
    }

    public int pDenominator() {
        return pDenominator;
    }

    public int iInterval() {
        return iInterval(pidLoopDivider);
    }

    public int loopPeriodUs() {
        // Divider 2 gives a 1000 µs PID period.
        return GYRO_LOOPTIME_US * pidLoopDivider;
    }

    public int vbatReference() {
        return vbatReference;
    }

    /** Whether the axis has a D gain. */
    public boolean dTerm(int axis) {
        // Only axes 0 to 2 exist; any other index throws ArrayIndexOutOfBoundsException.
        return dTerm[axis];
    }

    public List<String[]> lines() {
        return lines;
    }

    /** Looks up a header value by name; {@code null} if absent. */
    public String value(String name) {
        // Linear scan; if a name were repeated, the first entry would win.
        for (String[] line : lines) {
            if (line[0].equals(name)) {
                return line[1];
            }
        }
        return null;
    }

    /** Craft names are capped at 16 characters; anything but printable ASCII is dropped. */
    static String craftName(String name) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            // The 16-character cap counts kept characters, not scanned ones, so skipped characters
            // do not use up room.
            for (int i = 0; i < name.length() && sb.length() < 16; i++) {
                char c = name.charAt(i);
                if (c >= 32 && c < 127) {
                    sb.append(c);
                }
            }
        }
        // Trimming runs after the cap, so the result can be shorter than 16; a null name gives an
        // empty string.
        return sb.toString().trim();
    }

    /** Feature bits: bit 7 always, bit 22 (AIRMODE) when air mode is on. */
    private static int features(PidProfile pid) {
        int features = 1 << 7;
        if (pid.airmode) {
            features |= 1 << 22;
        }
        return features;
    }

    private enum Part {
        RC_RATE,
        EXPO,
        RATE
    }

    private static String rateTriple(RateProfile rates, Part part) {
        return rateValue(rates.type, rates.roll, part) + "," + rateValue(rates.type, rates.pitch, part)
                + "," + rateValue(rates.type, rates.yaw, part);
    }

    // Betaflight rates are fractions (1.0 = 100%); Actual RC rates are degrees/second = clicks * 10.
    private static int rateValue(RatesType type, RateCurve curve, Part part) {
        if (type == RatesType.ACTUAL) {
            return switch (part) {
                // Actual rates store tens of degrees per second, e.g. 670 °/s gives 67.
                case RC_RATE -> (int) Math.round(curve.centerRateDps / 10);
                case EXPO -> percent(curve.actualExpo);
                case RATE -> (int) Math.round(curve.maxRateDps / 10);
            };
        }
        return switch (part) {
            // Betaflight rate fractions become percent, e.g. an RC rate of 1.0 gives 100.
            case RC_RATE -> percent(curve.rcRate);
            case EXPO -> percent(curve.rcExpo);
            case RATE -> percent(curve.superRate);
        };
    }

    private static String pidTriple(AxisPid axis) {
        return (int) Math.round(axis.p) + "," + (int) Math.round(axis.i) + "," + (int) Math.round(axis.d);
    }

    private static int percent(double fraction) {
        return (int) Math.round(fraction * 100);
    }

    private static int centi(double volts) {
        return (int) Math.round(volts * 100);
    }

    private static int hz(double hz) {
        // NaN, infinities and negative cutoffs all become 0.
        return Double.isFinite(hz) ? Math.max(0, (int) Math.round(hz)) : 0;
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static void line(List<String[]> out, String name, int value) {
        out.add(new String[]{name, Integer.toString(value)});
    }

    private static void line(List<String[]> out, String name, String value) {
        // Line breaks are flattened to spaces so that each value stays on its own header line; a
        // null value throws.
        out.add(new String[]{name, value.replace('\n', ' ').replace('\r', ' ')});
    }

    /** Sets the app version reported as producer; blank or {@code null} reports no version. */
    public static void producerVersion(String version) {
        // Static and volatile, so the change applies to every header built afterwards, on any
        // thread.
        producer = version == null || version.isBlank() ? "Propwash" : "Propwash v" + version.strip();
    }

    /** The "Firmware revision" header value: the compatible generation plus the producer. */
    public static String firmwareRevision() {
        return COMPATIBLE_FIRMWARE + " compatible (" + producer + ")";
    }

    /**
     * Betaflight's {@code Jan  1 2026 12:00:00} date format, derived from the local log start.
     * Falls back to a fixed date when the start string cannot be parsed.
     */
    static String firmwareDate(String startedAt) {
        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        try {
            // Expects the ISO layout from formatDateTime; null, short or non-numeric input throws
            // and reaches the fallback.
            int year = Integer.parseInt(startedAt.substring(0, 4));
            int month = Integer.parseInt(startedAt.substring(5, 7));
            int day = Integer.parseInt(startedAt.substring(8, 10));
            // Betaflight pads single-digit days with a space: "Jan  1 2026 12:00:00".
            return String.format(Locale.ROOT, "%s %2d %04d %s", months[month - 1], day, year,
                    startedAt.substring(11, 19));
        } catch (RuntimeException e) {
            return "Jan  1 2026 00:00:00";
        }
    }

    /** The {@code yyyy-MM-dd'T'HH:mm:ss.SSS±HH:MM} string of the local log start. */
    static String formatDateTime(int year, int month, int day, int hour, int minute,
                                 int second, int offsetMinutes) {
        // The sign is written separately because %02d of a negative value would print "-1" rather
        // than "-01"; e.g. -90 minutes gives "-01:30".
        int abs = Math.abs(offsetMinutes);
        return String.format(Locale.ROOT, "%04d-%02d-%02dT%02d:%02d:%02d.000%s%02d:%02d",
                year, month, day, hour, minute, second, offsetMinutes < 0 ? "-" : "+",
                abs / 60, abs % 60);
    }
}
