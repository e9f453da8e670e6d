package de.synetra.propwash.input;

/**
 * Turns mouse deltas into virtual stick deflections: a signed rate for free axes, and integrated
 * travel for held axes. Recent motion samples are kept in a ring buffer and averaged over the
 * smoothing window with a triangular kernel; a window no wider than the frame uses the frame's
 * motion directly.
 *
 * <p>A held axis keeps its position and, while no motion arrives, returns toward center at the
 * configured return speed.
 */
public final class MouseSticks {
    /** Centimeters per inch - mouse DPI is counts per inch, our velocities cm/s. */
    public static final float CM_PER_INCH = 2.54f;
    /** Mouse speed at which a rate axis reaches full deflection (cm/s) at sensitivity 1. */
    public static final float RATE_FULL_CM_PER_SECOND = 30.0f;

    /** Physical travel that corresponds to full stick throw when holding (cm). */
    public static final float HOLD_FULL_CM = 6.0f;

    /* Size of the motion sample ring buffer. */
    static final int HISTORY = 1024;

    /* Number of evenly spaced samples a synthetic step's motion is split into. */
    private static final int SPREAD = 8;

    /* Upper bound on how far back the kernel walks. */
    private static final long MAX_AGE_NANOS = 1_000_000_000L;

    /* Extra age beyond the smoothing window before the kernel stops walking. */
    private static final long ORDER_SLACK_NANOS = 50_000_000L;

    /** Ring buffer of motion samples: timestamps and counts per axis. */
    private final long[] times = new long[MouseSticks.HISTORY];
    /**
     * Parallel arrays. The same slot index holds one sample's time and counts.
     */
    private final float[] countsX = new float[MouseSticks.HISTORY];
    private final float[] countsY = new float[MouseSticks.HISTORY];
    /**
     * A value of -1 means empty, so the first sample lands in slot 0. filled counts valid slots,
     * up to HISTORY.
     */
    private int newest = -1;
    private int filled;
    private float pendingX, pendingY;
    private long clock;
    private float holdX, holdY;
    private boolean holdingX, holdingY;
    private MouseSticks.Output last = MouseSticks.Output.CENTER;

    /** Drops every axis's history, position, and state. */
    public void reset() {
        // center() copies the old hold flags into last, so last must be reset after it.
        this.center();
        this.holdingX = false;
        this.holdingY = false;
        this.last = MouseSticks.Output.CENTER;
    }

    /**
     * Clears the motion history and centers both stick positions while keeping the hold flags.
     */
    public void center() {
        this.newest = -1;
        this.filled = 0;
        this.pendingX = 0.0f;
        this.pendingY = 0.0f;
        this.holdX = 0.0f;
        this.holdY = 0.0f;
        // Sticks are zeroed, but the hold flags from the previous output are kept.
        this.last = new MouseSticks.Output(0.0f, 0.0f, 0.0f, this.last.holdX(),
                this.last.holdY());
    }

    /** The most recent result. */
    public MouseSticks.Output last() {
        return this.last;
    }

    /**
     * Records one motion sample at the given time. Non-finite or zero deltas are ignored.
     */
    public void motion(long timeNanos, float dx, float dy) {
        if (Float.isFinite(dx) && Float.isFinite(dy) && (dx != 0.0f || dy != 0.0f)) {
            // Once full, the oldest slot is overwritten.
            this.newest = (this.newest + 1) % MouseSticks.HISTORY;
            this.times[this.newest] = timeNanos;
            this.countsX[this.newest] = dx;
            this.countsY[this.newest] = dy;
            this.filled = Math.min(MouseSticks.HISTORY, this.filled + 1);
            // Also staged for the next update's unsmoothed path.
            this.pendingX += dx;
            this.pendingY += dy;
        }
    }

    /**
     * Feeds one step's total motion on an internal clock and advances by {@code dt}. The motion is
     * spread evenly over the step so the kernel weighs it across the interval.
     */
    public MouseSticks.Output update(
        float dx,
        float dy,
        float dt,
        MouseSettings settings,
        boolean selfLevel,
        boolean invertPitch
    ) {
        if (dt > 0.0f && Float.isFinite(dt)) {
            // A step of at least 1 ns keeps the clock strictly increasing. For example, dt of 1/60
            // gives 16,666,667 ns.
            long step = Math.max(1L, Math.round(dt * 1.0e9));
            long before = this.clock;
            this.clock += step;
            if (Float.isFinite(dx) && Float.isFinite(dy) && (dx != 0.0f || dy != 0.0f)) {
                // one sample at the middle of each of the SPREAD equal slices
                for (int i = 0; i < MouseSticks.SPREAD; i++) {
                    // Slice centres sit at 1/16, 3/16, ..., 15/16 of the step. Multiplying before
                    // dividing keeps long precision.
                    this.motion(before + step * (2L * i + 1L) / (2L * MouseSticks.SPREAD),
                            dx / MouseSticks.SPREAD, dy / MouseSticks.SPREAD);
                }
            }
            // Samples and nowNanos share this internal clock. The kernel subtracts one from the
            // other.
            return this.update(this.clock, dt, settings, selfLevel, invertPitch);
        }
        // If dt is non-positive or non-finite, nothing is recorded, the clock stays put and the
        // last output is repeated.
        return this.last;
    }

    /**
     * Advances one tick: drains the pending motion, integrates the smoothing window ending at
     * {@code nowNanos}, and returns the new output.
     *
     * @param selfLevel   passed to the mouse mode to decide whether axes are held.
     * @param invertPitch inverts the pitch direction.
     */
    public MouseSticks.Output update(
        long nowNanos,
        float dt,
        MouseSettings settings,
        boolean selfLevel,
        boolean invertPitch
    ) {
        if (dt > 0.0f && Float.isFinite(dt)) {
            float px = this.pendingX, py = this.pendingY;
            this.pendingX = 0.0f;
            this.pendingY = 0.0f;
            // By default positive y counts give negative pitch; invertPitch flips this.
            float sign = invertPitch ? 1.0f : -1.0f;
            float window = settings.smoothingMs / 1000.0f;
            float rx, ry;
            boolean xSilent, ySilent;
            // Example: a 20 ms window against 16.7 ms frames uses the kernel, while a window of 0
            // always lands here.
            if (window <= dt) {
                // window no wider than the frame: use this frame's motion directly
                rx = px / dt;
                ry = sign * py / dt;
                xSilent = px == 0.0f;
                ySilent = py == 0.0f;
            } else {
                float[] k = this.kernel(nowNanos, window);
                rx = k[0];
                ry = sign * k[1];
                // silent when no sample lies within the window
                xSilent = k[2] == 0.0f;
                ySilent = k[3] == 0.0f;
            }
            // The Y input is held whenever the mode holds. The X input is held only when it also
            // drives roll, so X on yaw stays a rate.
            boolean holdX = settings.mode.holds(selfLevel);
            boolean holdY = holdX && settings.xAxis == MouseAxis.ROLL;
            // Held axes integrate the raw pending counts. Only free axes use the smoothed rate.
            float rawX = this.axis(true, holdY, px, rx, xSilent, dt, settings);
            float rawY = this.axis(false, holdX, sign * py, ry, ySilent, dt, settings);
            float x = MouseSticks.shape(rawX, settings.deadzone, settings.expo);
            float y = MouseSticks.shape(rawY, settings.deadzone, settings.expo);
            // YAW moves the X input to the yaw channel without scaling it.
            MouseSticks.Output out = settings.xAxis == MouseAxis.YAW
                    ? new MouseSticks.Output(0.0f, y, x, holdY, holdX)
                    : new MouseSticks.Output(x, y, 0.0f, holdY, holdX);
            this.last = out;
            return out;
        } else {
            return this.last;
        }
    }

    /* Integrates the window ending at {@code nowNanos} with a triangular kernel of unit area
     * (rising to its peak at half the window, zero at the window's edge), giving counts per second.
     * Also returns the absolute counts within the window per axis. */
    private float[] kernel(
        long nowNanos,
        float window
    ) {
        float sumX = 0.0f;
        float sumY = 0.0f;
        float absX = 0.0f;
        float absY = 0.0f;
        float halfWindow = window * 0.5f;
        // Scaling by 4/w² gives a triangle of area 1 peaking at 2/w, in 1/s. For w = 0.02 the peak
        // is 100 per second. The newest sample (age 0) has zero weight.
        float scale = 4.0f / (window * window);
        // For example, 20 ms plus 50 ms of slack gives 70 ms, capped at 1 s. The walk stops at the
        // first sample older than this. Samples just outside the window are skipped instead, so
        // slightly out-of-order timestamps further back are still reached.
        long maxAge = Math.min(MouseSticks.MAX_AGE_NANOS, (long) (window * 1.0e9f) + MouseSticks.ORDER_SLACK_NANOS);
        int i = this.newest;
        for (int walked = 0; walked < this.filled; walked++) {
            long sampleAge = nowNanos - this.times[i];
            if (sampleAge > maxAge) {
                break;
            } else {
                // A timestamp after nowNanos counts as age 0 and so gets zero weight.
                float age = Math.max(0.0f, sampleAge / 1.0e9f);
                if (age <= window) {
                    float weight = age <= halfWindow ? scale * age : scale * (window - age);
                    sumX += this.countsX[i] * weight;
                    sumY += this.countsY[i] * weight;
                    // Every sample inside the window counts here, including zero-weight ones, so
                    // silence means no sample at all.
                    absX += Math.abs(this.countsX[i]);
                    absY += Math.abs(this.countsY[i]);
                }
                i = (i - 1 + MouseSticks.HISTORY) % MouseSticks.HISTORY;
            }
        }
        return new float[]{sumX, sumY, absX, absY};
    }

    private float axis(
        boolean isX,
        boolean holdAxis,
        float jitteredDelta,
        float rawRate,
        boolean deliberatelyStill,
        float dt,
        MouseSettings settings
    ) {
        boolean holding = isX ? this.holdingX : this.holdingY;
        float position = isX ? this.holdX : this.holdY;
        if (!holdAxis) {
            // Leaving hold clears the position so that the next hold starts from center.
            this.store(isX, false, 0.0f);
            return MouseSticks.rate(rawRate, settings);
        } else {
            // a hold starts from center
            if (!holding) {
                position = 0.0f;
            }
            // Example at 800 DPI and sensitivity 1: 6 cm, about 1890 counts, is full throw.
            position = MouseSticks.clamp(position + MouseSticks.travel(jitteredDelta, settings));
            // Example: return speed 0.4 at 60 Hz moves about 0.0067 per tick, so full deflection
            // takes 2.5 s to return.
            if (deliberatelyStill && settings.returnSpeed > 0.0f) {
                // linear return toward center while no motion arrives
                float rate = settings.returnSpeed * dt;
                // Snapping to zero avoids overshooting past center.
                position = Math.abs(position) <= rate ? 0.0f
                        : position - Math.signum(position) * rate;
            }
            this.store(isX, true, position);
            return position;
        }
    }

    private void store(
        boolean isX,
        boolean easingValue,
        float easingPos
    ) {
        if (isX) {
            this.holdingX = easingValue;
            this.holdX = easingPos;
        } else {
            this.holdingY = easingValue;
            this.holdY = easingPos;
        }
    }

    /**
     * Speed to signed stick deflection in [-1, 1].
     */
    public static float rate(
        float countsPerSecond,
        MouseSettings settings
    ) {
        // Example at 800 DPI and sensitivity 1: full deflection needs 30 cm/s, about 9449 counts
        // per second.
        float cmPerSecond = countsPerSecond * MouseSticks.CM_PER_INCH / settings.dpi;
        return MouseSticks.clamp(cmPerSecond * settings.sensitivity / MouseSticks.RATE_FULL_CM_PER_SECOND);
    }

    /**
     * Movement to signed deflection delta for a held stick.
     */
    public static float travel(
        float counts,
        MouseSettings settings
    ) {
        // Not clamped here. The caller clamps the accumulated position.
        return counts * MouseSticks.CM_PER_INCH / settings.dpi * settings.sensitivity / MouseSticks.HOLD_FULL_CM;
    }

    /**
     * The dead zone and exponential curve {@code out = (1 - expo) * x + expo * x^3}
     * (linear at 0, fully cubic at 1).
     */
    public static float shape(
        float value,
        float deadZone,
        float expo
    ) {
        float v = MouseSticks.clamp(value);
        float magnitude = Math.abs(v);
        // The 0.95 cap keeps 1 - dz above zero for the division below.
        float dz = ChannelMapping.clamp(deadZone, 0.0f, 0.95f);
        if (magnitude <= dz) {
            return 0.0f;
        } else {
            // Example with dz 0.03, expo 0.25 and input 0.5: scaled is 0.4845 and the output is
            // about 0.39.
            float scaled = (magnitude - dz) / (1.0f - dz);
            float e = ChannelMapping.clamp(expo, 0.0f, 1.0f);
            float curved = (1.0f - e) * scaled + e * scaled * scaled * scaled;
            return Math.copySign(curved, v);
        }
    }

    private static float clamp(float v) {
        // NaN becomes 0 explicitly instead of passing through the clamp.
        return Float.isNaN(v) ? 0.0f : ChannelMapping.clamp(v, -1.0f, 1.0f);
    }

    /** Stick output after the full pipeline, mapped to channels; the booleans say which mouse axes are held. */
    public record Output(float roll,
            float pitch,
            float yaw, boolean holdX,
            boolean holdY) {
        public static final MouseSticks.Output CENTER = new MouseSticks.Output(0.0f,
                0.0f, 0.0f, false, false);
    }
}
