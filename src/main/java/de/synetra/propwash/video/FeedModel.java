/*
 * Turns per-frame feed state into shader effect parameters by advancing a seeded simulation of
 * link quality, random glitches and frame delivery. update is the single entry point: it advances
 * the clock, clears look-specific state when the look changes, clears and refills the shared
 * EffectParams, runs the analog, digital or clean path, then layers extra noise and camera damage
 * on top. Every path writes into one reused params object and changes shared fields such as link,
 * lost, lossMix and the random generator, so update must run once per render frame in time order.
 * The getters read whatever the last update left, and reset rewinds the generator and the
 * simulated state.
 */
package de.synetra.propwash.video;

/**
 * Simulates a video feed's camera damage, radio link and decoder. Given the
 * feed state ({@link FeedInput}) it produces per-frame {@link EffectParams}
 * for the shader.
 */
public final class FeedModel {

    // broadcast digital frame clock
    public static final long DIGITAL_FRAME_NANOS = 8_333_333L;
    /**
     * Longest gap without a new digital frame before the feed counts as lost, unless quality is
     * below DIGITAL_LOSS_ENTER, where the profile's grace time applies instead.
     */
    public static final long MAX_FREEZE_NANOS = 1_200_000_000L;
    /**
     * Minimum time a digital loss is held before recovering quality may end it;
     * LOSS_HOLD_GENTLE_NANOS replaces it when reduceFlicker is set.
     */
    public static final long LOSS_HOLD_NANOS = 300_000_000L;
    public static final long LOSS_HOLD_GENTLE_NANOS = 800_000_000L;
    /**
     * Digital quality below this is a signal cliff: no frames arrive and the profile grace decides
     * when loss begins; after a stall loss it is also the bar for recovery.
     */
    public static final float DIGITAL_LOSS_ENTER = 0.06f;
    /**
     * Quality a lost digital feed must exceed to recover, unless the loss came from a connected
     * stall; the gap to the enter value gives hysteresis, so quality hovering near one bar does
     * not toggle loss.
     */
    public static final float DIGITAL_LOSS_EXIT = 0.2f;
    /**
     * At or above this quality, outside a burst, the digital picture runs live instead of on the
     * frame slot clock.
     */
    public static final float DIGITAL_SMOOTH_QUALITY = 0.7f;
    /**
     * Simulated time wraps every hour, so the float time sent to the shader never exceeds 3600
     * seconds; noise curves jump once at the wrap.
     */
    private static final double TIME_WRAP_SECONDS = 3600.0;
    public static final float GENTLE_MAX_ROLL = 0.2f;
    /**
     * Time for the gentle loss fade to cross the full 0 to 1 range; at 60 fps a step is about
     * 0.14, so a fade takes about 8 frames.
     */
    private static final double GENTLE_FADE_SECONDS = 0.12;

    // gentle mode scales random event rates
    public static final double GENTLE_EVENT_SCALE = 0.5;

    /**
     * With multipath 1 and a 1/60 s frame, a dip starts with probability 0.02 per frame; gentle
     * mode halves that.
     */
    public static final double MULTIPATH_DIP_RATE = 1.2;       // /s at full multipath
    public static final double FADING_BASE = 0.03;             // permanent slow drift
    public static final double FADING_MULTIPATH = 0.07;        // extra drift depth at full multipath

    /**
     * Minimum spacing between vertical roll events; the gentle value spreads them much further
     * apart.
     */
    private static final long ROLL_GAP_NANOS = 300_000_000L;
    private static final long GENTLE_ROLL_GAP_NANOS = 2_500_000_000L;
    /**
     * Marks that no slot has been seen yet, so the next slot-clock update shows a frame at once.
     */
    private static final long NO_SLOT = Long.MIN_VALUE;
    /**
     * Camera condition at or above this leaves the picture untouched; damage rises linearly to 1
     * as condition falls to 0.
     */
    public static final float CAMERA_CLEAN_ABOVE = 0.9f;
    public static final float CAMERA_GENTLE_GLITCH = 0.3f;
    public static final float CAMERA_MAX_GLITCH = 0.6f;
    public static final float GENTLE_MAX_SHIFT = 0.03f;

    /**
     * Reused every frame; update and params return this same instance, so its values are
     * overwritten by the next update.
     */
    private final EffectParams params = new EffectParams();
    private final long seed;
    private long random;
    private boolean started;
    private long lastNanos;
    private double time;

    /**
     * Starts lost, so a digital feed must pass the recovery hold time before its first frame
     * advances.
     */
    private boolean lost = true;
    /**
     * True when the current digital loss came from a frame stall while connected and above the
     * cliff; recovery then only needs DIGITAL_LOSS_ENTER.
     */
    private boolean lostToStall;
    private long lostChangedNanos;
    /**
     * Blend toward the no-signal picture, 0 clear to 1 full loss; it eases over time in gentle
     * digital mode and is set directly everywhere else.
     */
    private float lossMix = 1f;
    /**
     * Whether the slot clock is in a burst where no frames arrive; while set, the live smooth path
     * is also blocked.
     */
    private boolean burst;
    private long lastSlot = NO_SLOT;
    /**
     * Capture time of the picture on screen; a held frame keeps this value, so latencyAt keeps
     * growing.
     */
    private long displayedCaptureNanos;
    /**
     * When a digital frame last arrived, or live mode last ran; stall detection measures from
     * here.
     */
    private long lastArrivalNanos;

    /**
     * Vertical roll offset; wraps modulo 1 normally and is clamped to GENTLE_MAX_ROLL in gentle
     * mode.
     */
    private float roll;
    private float rollSpeed;
    private double rollRemaining;
    /**
     * Start time of the last roll event, used to enforce the minimum gap.
     */
    private long lastSyncEventNanos;
    private FeedLook lastLook;
    /**
     * Latest link quality in [0, 1], written by whichever look path ran.
     */
    private float link;
    /**
     * Seconds left of the current glitch; forceGlitch and random analog events set it, and only
     * analogGlitches counts it down.
     */
    private double glitchLeft;
    private float glitchSeed;
    private float glitchAmount;
    private double shiftLeft;
    private float shiftAmount;
    private float shiftTop;
    private float shiftBottom = 1f;
    /**
     * Multipath dip state: seconds left, total length and peak depth of the running sine-shaped
     * dip.
     */
    private double dipLeft;
    private double dipLength;
    private float dipDepth;
    private double colourDropLeft;
    private double bandPhase;
    /**
     * Current adaptive-bitrate resolution step; DigitalBreakup picks the next one from it and
     * quality, and a look change resets it to 0.
     */
    private int resolutionLevel;

    public FeedModel(long seed) {
        // A zero seed is replaced because xorshift started at zero stays zero forever and would
        // return 0 on every draw.
        this.seed = seed == 0 ? 0x9E3779B97F4A7C15L : seed;
        this.random = this.seed;
    }

    public EffectParams params() { return params; }
    public boolean lost() { return lost; }
    public float link() { return link; }
    public AnalogBreakup.Stage analogStage() { return AnalogBreakup.stage(link); }
    public DigitalBreakup.Stage digitalStage() {
        // Lost overrides the quality-based stage; in gentle mode this reports LOST at once while
        // lossMix is still fading up.
        return lost ? DigitalBreakup.Stage.LOST : DigitalBreakup.stage(link);
    }

    /** Whether the digital renderer is currently freezing the last frame. */
    public boolean frozen() { return !params.continuous && !params.frameAdvanced; }

    /** Stream lag at the given time; a held frame keeps ageing. */
    public long latencyAt(long nowNanos) {
        // Live mode has a fixed lag; a held frame's lag is its age, never below the stream
        // latency. Example: latency 100 ms and a frame captured 250 ms ago give 250 ms.
        if (params.continuous) {
            return params.latencyNanos;
        }
        return Math.max(params.latencyNanos, nowNanos - displayedCaptureNanos);
    }

    /** Capture time displayed at a render frame; never later than {@code frameNanos}. */
    public long displayedNanos(long frameNanos) {
        // Negative latency is clamped to 0, which keeps the result at or before frameNanos.
        return frameNanos - Math.max(0L, latencyAt(frameNanos));
    }

    /** Force a strong glitch for the given number of seconds. */
    public void forceGlitch(double seconds) {
        // Negative durations become 0, ending any glitch; only the analog path counts glitchLeft
        // down and shows the amount.
        glitchLeft = Math.max(seconds, 0.0);
        // The seed is a whole number in [0, 65535]; drawing it advances the generator, which
        // shifts all later random events.
        glitchSeed = (float) Math.floor(nextDouble() * 65_536.0);
        glitchAmount = 0.9f;
    }

    /** Start a line-shift segment immediately. */
    public void forceSyncShift(double seconds, float amount, float top, float bottom) {
        // Only analogSync applies and counts down the shift, scaling the amount by the cosmetic
        // factor there.
        shiftLeft = Math.max(seconds, 0.0);
        shiftAmount = amount;
        // Swapped edges are reordered and both clamped into [0, 1]; for example top 1.4 and bottom
        // 0.2 give a band from 0.2 to 1.
        shiftTop = Math.min(Math.max(Math.min(top, bottom), 0f), 1f);
        shiftBottom = Math.min(Math.max(Math.max(top, bottom), 0f), 1f);
    }

    /** Forget all simulated state and start again. */
    public void reset() {
        // Rewinding the generator makes random events repeat from this point.
        random = seed;
        // Clearing started makes the next update re-anchor every clock field to its own timestamp.
        started = false;
        time = 0.0;
        lost = true;
        lostToStall = false;
        lossMix = 1f;
        burst = false;
        lastSlot = NO_SLOT;
        roll = 0f;
        rollSpeed = 0f;
        rollRemaining = 0.0;
        lastLook = null;
        link = 0f;
        glitchLeft = 0.0;
        shiftLeft = 0.0;
        dipLeft = 0.0;
        colourDropLeft = 0.0;
        bandPhase = 0.0;
        resolutionLevel = 0;
        // Params are left in live mode with zero latency, so getters such as frozen and latencyAt
        // give sensible values before the next update.
        params.clearEffects();
        params.frameAdvanced = true;
        params.continuous = true;
        params.latencyNanos = 0L;
    }

    /** Advance the simulation and return this frame's resolved effect. */
    public EffectParams update(long nowNanos, FeedInput in) {
        // Negative base latency is treated as zero.
        long base = Math.max(0L, in.baseLatencyNanos);

        // The first update anchors all clocks to now, so its delta is 0 and no stall is seen.
        if (!started) {
            started = true;
            lastNanos = nowNanos;
            lostChangedNanos = nowNanos;
            lastArrivalNanos = nowNanos;
            lastSyncEventNanos = nowNanos;
            displayedCaptureNanos = nowNanos - base;
        }

        // Seconds since the last update, clamped to [0, 0.25]: a clock going backwards gives 0,
        // and a long pause advances timers by at most a quarter second, which keeps the rate times
        // delta event probabilities small.
        double delta = Math.min(Math.max((nowNanos - lastNanos) * 1e-9, 0.0), 0.25);
        lastNanos = nowNanos;
        time = (time + delta) % TIME_WRAP_SECONDS;

        // Switching look drops the slot clock, burst and resolution step so the new path starts
        // fresh; lost and lossMix carry over.
        if (in.look != lastLook) {
            lastLook = in.look;
            lastSlot = NO_SLOT;
            burst = false;
            resolutionLevel = 0;
        }

        EffectParams p = params;
        // Effects are cleared before a path fills them, so values set by one look do not linger
        // when another runs.
        p.clearEffects();
        p.timeSeconds = (float) time;
        p.noiseContrast = in.reduceFlicker ? 0.65f : 1f;
        // Noise seeds step with time, 60 changes a second normally and 30 with reduceFlicker, and
        // block seeds 15 or 8; at time 2.51 s the seed is 150.
        p.seed = (float) Math.floor(time * (in.reduceFlicker ? 30.0 : 60.0));
        p.blockSeed = (float) Math.floor(time * (in.reduceFlicker ? 8.0 : 15.0));
        p.noSignalBlack = in.snowOnLoss ? 0f : 1f;

        // A disconnected feed counts as quality 0 whatever the input says; NaN quality also
        // becomes 0 through clamp01.
        float quality = in.connected ? clamp01(in.quality) : 0f;
        // Strength 0.5 gives a cosmetic factor of 0.675 below, strength 0 gives 0.35.
        float strength = clamp01(in.strength);
        // Cosmetic effects scale with signal strength, never below 35%.
        float cosmetic = 0.35f + 0.65f * strength;

        switch (in.look) {
            case ANALOG -> analog(nowNanos, delta, in, quality, strength, cosmetic, base);
            case DIGITAL -> digital(nowNanos, delta, in, quality, strength, cosmetic, base);
            case CLEAN -> clean(nowNanos, in, base);
            // Any other look leaves the cleared effects and the shared state untouched.
            default -> { }
        }

        float extra = clamp01(in.extraNoise);
        if (extra > 0f) {
            // Extra noise only raises noise, to at most 0.9, and lifts chroma noise to 30% of the
            // result.
            p.noise = Math.max(p.noise, extra * 0.9f);
            p.chromaNoise = Math.max(p.chromaNoise, p.noise * 0.3f);
        }
        // Camera damage runs last so it layers over every look.
        cameraDamage(in, strength);
        return p;
    }

    private void cameraDamage(FeedInput in, float strength) {
        // A non-finite condition counts as a healthy camera, so NaN never reaches clamp01 and
        // turns into a black picture.
        float condition = Float.isFinite(in.cameraCondition) ? clamp01(in.cameraCondition) : 1f;
        if (condition >= CAMERA_CLEAN_ABOVE) return;

        EffectParams p = params;
        // Condition 0 overrides any look with full black loss and skips all other damage.
        if (condition <= 0f) {
            // An unrecoverable broadcast camera is represented by video black.
            p.noSignal = 1f;
            p.noSignalBlack = 1f;
            return;
        }

        // Example: condition 0.45 gives damage 0.5, condition 0.9 gives 0.
        float damage = clamp01((CAMERA_CLEAN_ABOVE - condition) / CAMERA_CLEAN_ABOVE);
        float strengthGate = 0.5f + 0.5f * strength;
        double gentle = in.reduceFlicker ? 1.2 : 3.0;
        // Slow noise in [0, 1] drives glitch bursts; reduceFlicker slows it from 3 to 1.2 noise
        // cells per second.
        float bursts = 0.5f + 0.5f * valueNoise(time * gentle, 91L);
        float threshold = 1f - 0.55f * damage;
        // A glitch exists only while bursts exceed the threshold, rescaled to reach about 1 when
        // bursts reaches 1. With damage 0.5 the threshold is 0.725, and bursts 0.9 gives 0.175 /
        // 0.276, about 0.63.
        float glitch = bursts > threshold ? (bursts - threshold) / (0.55f * damage + 0.001f) : 0f;

        // Each term uses max so camera damage never hides stronger link effects; strengthGate
        // keeps at least half the effect at zero strength.
        p.noise = Math.max(p.noise, (0.06f + 0.30f * damage * damage) * strengthGate);
        p.chromaNoise = Math.max(p.chromaNoise, p.noise * 0.35f);
        p.desaturation = Math.max(p.desaturation, 0.35f * damage * strengthGate);
        p.vignette = Math.max(p.vignette, 0.12f + 0.30f * damage);
        p.blurPx = Math.max(p.blurPx, 1.6f * damage * strengthGate);
        p.sparkle = Math.max(p.sparkle, 0.25f * damage * strengthGate);

        // Digital pictures show damage as blocking with blocks of at least 12 px; analog and clean
        // looks get line jitter and a glitch instead.
        if (in.look == FeedLook.DIGITAL) {
            p.blockiness = Math.max(p.blockiness, glitch * 0.35f * strengthGate);
            p.blockPx = Math.max(p.blockPx, 12f);
        } else {
            p.lineJitter = Math.max(p.lineJitter, (float) (glitch * 0.004 * strengthGate));
            float rollDamage = glitch * (in.reduceFlicker ? 0.3f : 0.6f) * strengthGate;
            // Overrides the glitch only when camera damage is stronger, reusing the stored
            // glitchSeed so the pattern does not change every frame.
            if (rollDamage > p.glitch) {
                p.glitch = rollDamage;
                p.glitchSeed = glitchSeed;
            }
        }
        // Darkens by up to 12% at full damage and never brightens an already dimmer picture.
        p.brightness = Math.min(p.brightness, 1f - 0.12f * damage);
    }

    // ---- ANALOG ----

    private void analog(long now, double delta, FeedInput in,
                        float quality, float strength, float cosmetic, long base) {
        EffectParams p = params;
        p.mode = FeedLook.ANALOG.shaderMode();
        boolean gentle = in.reduceFlicker;

        // Disconnected analog has link 0 and skips the fading simulation, leaving dip state
        // untouched.
        double q = in.connected
                ? analogLink(delta, quality, clamp01(in.multipath), gentle) : 0;
        link = (float) q;
        p.link = link;

        // Image quality 1 means no correction error; lower image quality softens and desaturates
        // the picture in the helpers below.
        float correctionError = clamp01(1f - in.imageQuality);

        // The helpers share one random generator, so their order fixes the random sequence;
        // analogSync also adds to the lineJitter that analogGlitches sets.
        analogLook(p, q, correctionError, cosmetic);
        analogGlitches(p, delta, q, gentle, cosmetic);
        analogColour(p, delta, q, gentle, correctionError, cosmetic);
        analogSnow(p, q, correctionError, strength, cosmetic);
        analogSync(p, now, delta, q, gentle, cosmetic);
        analogStatic(p, q, in.connected);
        // Analog video is never frame-frozen; it shows the live picture at base latency.
        continuous(now, base);
    }

    private double analogLink(double delta, float quality, float multipath, boolean gentle) {
        // Slow fading drift, deeper with multipath; it fades out as quality
        // nears 1, so a clean link holds steady.
        if (quality <= 0f) {
            // Zero quality clears any running dip so it cannot resume when the link returns.
            dipLeft = 0.0;
            return 0.0;
        }
        // Three octaves of value noise with weights summing to 1 give a drift signal in [-1, 1].
        double noise = 0.55 * valueNoise(time * 0.37, 17L)
                + 0.3 * valueNoise(time * 1.13, 23L)
                + 0.15 * valueNoise(time * 2.71, 29L);
        // Depth ramps from 0 at quality 1 to 1 at quality 5/6 and below; quality 0.95 gives depth
        // 0.3.
        double depth = Math.min(1.0, (1.0 - quality) * 6.0);
        // Drift is capped at half the quality, so fading alone never reaches 0. With quality 0.95
        // and multipath 1, drift is 0.1 times 0.3, which is 0.03.
        double drift = Math.min((FADING_BASE + FADING_MULTIPATH * multipath) * depth,
                quality * 0.5);
        // Noise can push above quality; clamp01 keeps the result after the dip in [0, 1].
        double faded = quality + drift * noise - multipathDip(delta, quality, multipath, gentle);
        return clamp01((float) faded);
    }

    /** Multipath dips: short, sine-shaped drops of link quality. */
    private double multipathDip(double delta, float quality, float multipath, boolean gentle) {
        // While a dip runs no new one can start; it follows sine squared over its length, 0 at
        // both ends and dipDepth in the middle.
        if (dipLeft > 0.0) {
            dipLeft = Math.max(0.0, dipLeft - delta);
            // Phase runs from 0 to 1 as dipLeft shrinks; dipLength is set alongside dipLeft and is
            // at least 0.08 s, so the division is safe whenever this branch runs.
            double phase = 1.0 - dipLeft / dipLength;
            double shape = Math.sin(Math.PI * phase);
            return dipDepth * shape * shape;
        }
        double rate = MULTIPATH_DIP_RATE * multipath * (gentle ? GENTLE_EVENT_SCALE : 1.0);
        // Starts with probability rate times delta per frame.
        if (rate > 0.0 && nextDouble() < rate * delta) {
            // Gentle dips last 0.25 to 0.55 s, normal ones 0.08 to 0.35 s.
            dipLength = gentle ? 0.25 + nextDouble() * 0.30 : 0.08 + nextDouble() * 0.27;
            dipLeft = dipLength;
            // Base depth 0.25 to 0.7 is cut by weak multipath and by high quality; at multipath 0
            // and quality 1 it is multiplied by 0.5 times 0.67, about 0.335.
            double depth = (0.25 + 0.45 * nextDouble())
                    * (0.5 + 0.5 * multipath)
                    * (0.67 + 0.33 * (1.0 - quality));
            dipDepth = (float) (gentle ? depth * 0.7 : depth);
        }
        // The frame that starts a dip returns 0; the drop begins on the next frame.
        return 0.0;
    }

    private void analogLook(EffectParams p, double q, float correctionError, float cosmetic) {
        // Bleed, vignette and scanlines all scale with the cosmetic factor, so at zero strength
        // they fall to 35%.
        double lack = AnalogBreakup.softness(q);
        p.bleedPx = (float) ((0.8 + correctionError * 3.0 + lack * 2.5) * cosmetic); // CVBS softness grows as the link degrades
        p.vignette = (float) ((0.15 + lack * 0.10) * cosmetic);
        p.scanlines = 0.05f * cosmetic;
    }

    private void analogGlitches(EffectParams p, double delta, double q,
                                boolean gentle, float cosmetic) {
        // While a glitch runs no new one is drawn; it may go slightly negative, which simply ends
        // it.
        if (glitchLeft > 0.0) {
            glitchLeft -= delta;
        } else {
            double rate = AnalogBreakup.glitchRate(q) * (gentle ? GENTLE_EVENT_SCALE : 1.0);
            if (rate > 0.0 && nextDouble() < rate * delta) {
                // Random glitches last 20 to 70 ms with an amount of 0.35 to 1.
                glitchLeft = 0.02 + nextDouble() * 0.05;
                glitchSeed = (float) Math.floor(nextDouble() * 65_536.0);
                glitchAmount = (float) (0.35 + 0.65 * nextDouble());
            }
        }
        boolean active = glitchLeft > 0.0;
        p.glitch = active ? glitchAmount * cosmetic : 0f;
        p.glitchSeed = glitchSeed;

        double bursts = 0.5 + 0.5 * valueNoise(time * 2.3, 31L);
        p.sparkle = (float) (AnalogBreakup.sparkle(q) * (0.35 + 0.65 * bursts) * cosmetic);
        // Jitter halves outside a glitch; analogSync later adds timebase wobble on top.
        p.lineJitter = (float) (AnalogBreakup.lineJitter(q) * cosmetic * (active ? 1.0 : 0.5));
    }

    private void analogColour(EffectParams p, double delta, double q, boolean gentle,
                              float correctionError, float cosmetic) {
        double colour = AnalogBreakup.colour(q);
        // Colour-subcarrier flicker: short desaturation dropouts on sagging
        // links, skipped entirely in gentle-effects mode.
        if (colourDropLeft > 0.0) {
            // A running dropout still counts down in gentle mode, so one begun before gentle mode
            // was switched on still ends.
            colourDropLeft -= delta;
        } else if (!gentle) {
            double flicker = AnalogBreakup.colourFlickerRate(q);
            if (flicker > 0.0 && nextDouble() < flicker * delta) {
                // Dropouts last 40 to 160 ms.
                colourDropLeft = 0.04 + nextDouble() * 0.12;
            }
        }
        // During a dropout colour is 0, which makes desaturation 1 and chroma noise 0 below.
        if (colourDropLeft > 0.0) colour = 0.0;

        double driftSpeed = 0.08 + 0.25 * (0.5 + 0.5 * valueNoise(time * 0.7, 37L));
        // Band drift speed wanders between 0.08 and 0.33 per second, and the phase wraps at 1000.
        bandPhase = (bandPhase + delta * driftSpeed) % 1000.0;

        // Grade is 1 at full image quality and falls to 0.75 at worst with cosmetic factor 1.
        double imageGrade = 1.0 - correctionError * 0.25 * cosmetic;
        p.desaturation = (float) (1.0 - colour * imageGrade);
        p.chromaBands = (float) AnalogBreakup.chromaBands(q);
        p.bandPhase = (float) bandPhase;
        p.chromaNoise = (float) (AnalogBreakup.chromaNoise(q) * colour * cosmetic);
    }

    private void analogSnow(EffectParams p, double q, float correctionError,
                            float strength, float cosmetic) {
        double scanlineDefects = correctionError * 0.05 * cosmetic;
        // Snow falls to 60% at zero strength; correction error adds a floor of at most 0.05.
        p.noise = (float) Math.max(scanlineDefects, AnalogBreakup.snow(q) * (0.6 + 0.4 * strength));
    }

    private void analogSync(EffectParams p, long now, double delta, double q,
                            boolean gentle, float cosmetic) {
        double sync = AnalogBreakup.sync(q);

        // Line-block shift: a horizontal band of lines snaps sideways for a
        // short moment.
        if (shiftLeft > 0.0) {
            // Countdown only; the band geometry stays after the shift ends.
            shiftLeft -= delta;
        } else {
            double rate = AnalogBreakup.shiftRate(q) * (gentle ? GENTLE_EVENT_SCALE : 1.0);
            if (rate > 0.0 && nextDouble() < rate * delta) {
                // Shifts last 40 to 240 ms, with size 0.015 to 0.105 scaled by 0.4 to 1 as sync
                // damage grows.
                shiftLeft = 0.04 + nextDouble() * 0.20;
                double side = nextDouble() < 0.5 ? -1.0 : 1.0;
                // Random direction and size, scaled by sync damage.
                shiftAmount = (float) (side * (0.015 + 0.09 * nextDouble())
                        * (0.4 + 0.6 * sync));
                if (nextDouble() < 0.3) {        // whole-screen shift
                    shiftTop = 0f;
                    shiftBottom = 1f;
                } else {                         // a band of lines
                    shiftTop = (float) nextDouble();
                    // The band starts anywhere and spans 5% to 55%, cut off at the bottom edge.
                    shiftBottom = Math.min(1f, shiftTop + 0.05f + 0.5f * (float) nextDouble());
                }
            }                                       // otherwise keep the previous geometry
        }
        float shift = shiftLeft > 0.0 ? shiftAmount * cosmetic : 0f;
        // Gentle mode limits the shift to plus or minus GENTLE_MAX_SHIFT.
        if (gentle) shift = Math.min(Math.max(shift, -GENTLE_MAX_SHIFT), GENTLE_MAX_SHIFT);
        p.syncShift = shift;
        p.shiftTop = shiftTop;
        p.shiftBottom = shiftBottom;

        // Horizontal timebase wobble is line jitter too (continuous, in the shader).
        p.lineJitter += (float) (sync * 0.002 * cosmetic);

        // Vertical hold slip, with a minimum gap between events.
        updateRoll(now, delta, AnalogBreakup.rollRate(q), gentle);
        p.roll = roll;

        // Sync damage dims the picture; outside gentle mode it also flickers.
        p.brightness = (float) (1.0 - 0.1 * sync);
        // Flicker adds up to plus or minus 6% brightness at full sync damage.
        if (!gentle && sync > 0.0) {
            p.brightness += (float) (0.06 * sync * valueNoise(time * 7.3, 43L));
        }

        // The OSD follows the shifted band, plus a small timing wobble
        // outside gentle mode.
        float windowFraction = shift * (shiftBottom - shiftTop);
        float rareTiming = gentle ? 0f
                : (float) (sync * 0.0015 * valueNoise(time * 17.0, 47L));
        // The OSD moves by the shift weighted by band height: shift 0.04 over a band from 0.2 to
        // 0.7 moves it 0.02, plus the timing wobble.
        p.osdShift = windowFraction + rareTiming;
    }

    private void analogStatic(EffectParams p, double q, boolean connected) {
        float noSignal = connected
                ? (float) AnalogBreakup.staticMix(q)
                : 1f;
        // Analog loss is a threshold on the static mix rather than a timer; disconnecting forces
        // it.
        lost = noSignal >= 0.999f;
        lossMix = noSignal;
        p.noSignal = noSignal;
    }

    // ---- DIGITAL ----

    private void digital(long now, double delta, FeedInput in,
                         float q, float strength, float cosmetic, long base) {
        EffectParams p = params;
        p.mode = FeedLook.DIGITAL.shaderMode();
        // Digital link is the clamped quality itself, with no fading or dips.
        link = q;
        p.link = q;

        DigitalProfile profile = in.digitalProfile;
        float correctionError = clamp01(1f - in.imageQuality);
        digitalPicture(p, q, correctionError, strength, cosmetic, profile);
        // The profile adds quality-dependent latency on top of the base.
        long latency = base + profile.extraLatencyNanos(q);
        digitalLink(p, now, delta, in, q, latency, profile);
    }

    private void digitalPicture(EffectParams p, float q, float correctionError,
                                float strength, float cosmetic, DigitalProfile profile) {
        // Without adaptive bitrate, resolution stays full and posterize off; only correction blur
        // and 8 px breakup blocks apply.
        if (!profile.adaptiveBitrate()) {
            p.blurPx = correctionError * 1.5f * cosmetic;
            p.blockiness = (float) (DigitalBreakup.breakup(q) * 0.45 * (0.4 + 0.6 * strength));
            p.blockPx = 8f;
            p.posterize = 0f;
            resolutionLevel = 0;
            p.resolution = 1f;
            return;
        }

        double breakup = DigitalBreakup.blockiness(q);
        p.blurPx = (float) ((correctionError * 1.5 + DigitalBreakup.blur(q) * 3.5) * cosmetic);
        p.blockiness = (float) (breakup * 0.4 * (0.4 + 0.6 * strength));
        p.blockPx = (float) DigitalBreakup.blockPx(q);
        p.posterize = (float) DigitalBreakup.posterize(q);

        // The resolution step depends on the previous level as well as the quality.
        resolutionLevel = DigitalBreakup.resolutionLevel(q, resolutionLevel);
        // Scale for the current step feeds the shader's resolution.
        p.resolution = (float) DigitalBreakup.resolutionScale(resolutionLevel);
    }

    private void digitalLink(EffectParams p, long now, double delta,
                             FeedInput in, float q, long latency, DigitalProfile profile) {
        // Loss detection: disconnecting, or no frame arriving for longer than
        // the freeze limit (the profile's grace time below the loss threshold),
        // drops the feed. Recovery needs quality above the exit threshold (the
        // enter threshold after a stall) and the hold time since the last change.
        boolean signalCliff = in.connected && q < DIGITAL_LOSS_ENTER;
        // Example: connected at quality 0.04 uses the profile grace; at quality 0.5 a frame gap
        // over 1.2 s counts as a stall.
        long grace = signalCliff ? profile.lossGraceNanos() : MAX_FREEZE_NANOS;
        // Stalls are only checked while not lost, measured from the last arrival.
        boolean stalled = !lost && now - lastArrivalNanos > grace;
        boolean wantLost = !in.connected || stalled;
        // Once lost, a disconnect or cliff turns a stall loss into an ordinary one, raising the
        // recovery bar back to DIGITAL_LOSS_EXIT.
        if (lost && (signalCliff || !in.connected)) lostToStall = false;
        boolean qualityRecovered = in.connected
                && q > (lostToStall ? DIGITAL_LOSS_ENTER : DIGITAL_LOSS_EXIT);
        long holdNanos = in.reduceFlicker ? LOSS_HOLD_GENTLE_NANOS : LOSS_HOLD_NANOS;

        if (!lost && wantLost) {
            lost = true;
            // Records whether this loss is a connected stall above the cliff, which sets the
            // recovery bar.
            lostToStall = in.connected && !signalCliff;
            lostChangedNanos = now;
        } else if (lost && qualityRecovered && now - lostChangedNanos >= holdNanos) {
            // Recovery restarts the slot clock and arrival time, so the feed is not seen as
            // stalled straight away.
            lost = false;
            lostChangedNanos = now;
            burst = false;
            lastSlot = NO_SLOT;
            lastArrivalNanos = now;
        }

        // Strong links outside a burst stay live; in a burst even a strong link drops to the slot
        // clock.
        boolean alwaysSmooth = q >= DIGITAL_SMOOTH_QUALITY && !burst;
        if (lost || alwaysSmooth) {
            // Lost or strong, burst-free links show the live picture; otherwise
            // frames arrive on the slot clock.
            continuous(now, latency);
        } else {
            // At the cliff no frame arrives, so the picture freezes until the grace time runs out.
            double arrivalProbability = signalCliff
                    ? 0.0 : profile.frameArrival(q);
            advanceClock(now, q, latency, arrivalProbability);
        }
        float rawLoss = lost ? 1f : 0f;
        if (in.reduceFlicker) {
            // Gentle fade instead of a hard snow cut; onset is smoothed too.
            float step = (float) (delta / GENTLE_FADE_SECONDS);
            // Moves toward the target by one step in either direction without overshooting it.
            if (lossMix < rawLoss) lossMix = Math.min(rawLoss, lossMix + step);
            else lossMix = Math.max(rawLoss, lossMix - step);
        } else {
            // Without reduceFlicker loss cuts straight to or from snow.
            lossMix = rawLoss;
        }
        p.noSignal = lossMix;
    }

    private void clean(long now, FeedInput in, long base) {
        EffectParams p = params;
        p.mode = FeedLook.CLEAN.shaderMode();
        // Clean look is either perfect or lost, following only the connection.
        lost = !in.connected;
        link = lost ? 0f : 1f;
        p.link = link;
        lossMix = lost ? 1f : 0f;
        p.noSignal = lossMix;
        continuous(now, base);
    }

    private void continuous(long now, long latency) {
        EffectParams p = params;
        // The picture is exactly latency old; resetting arrival time and slot means a later switch
        // to the slot clock starts fresh and sees no stall.
        displayedCaptureNanos = now - latency;
        lastArrivalNanos = now;
        lastSlot = NO_SLOT;
        p.continuous = true;
        p.frameAdvanced = true;
        p.latencyNanos = latency;
        p.displayedCaptureNanos = displayedCaptureNanos;
    }

    /** Holds the last picture unless its timeline arrived during a Gilbert-Elliott good slot. */
    private void advanceClock(long now, float q, long latency, double frameProbability) {
        EffectParams p = params;
        // Slot index of capture time now minus latency, about 120 slots per second; floorDiv keeps
        // negative times in the right slot.
        long slot = Math.floorDiv(now - latency, DIGITAL_FRAME_NANOS);
        boolean advanced = false;

        // The first slot after a reset or recovery shows a frame at once.
        if (lastSlot == NO_SLOT) {
            advanced = true;
            displayedCaptureNanos = slot * DIGITAL_FRAME_NANOS;
            lastSlot = slot;
        } else if (slot > lastSlot) {
            // After a long gap only the newest 64 slots are simulated.
            long count = Math.min(slot - lastSlot, 64L);
            // Per-slot probabilities: each simulated slot first updates the burst state, then,
            // outside a burst, draws whether a frame arrives.
            double enterBurst = DigitalBreakup.burstStart(q);
            double leaveBurst = DigitalBreakup.burstEnd(q);
            long newest = NO_SLOT;
            for (long i = slot - count + 1; i <= slot; i++) {
                if (burst) {
                    if (nextDouble() < leaveBurst) burst = false;
                } else if (nextDouble() < enterBurst) {
                    burst = true;
                }
                // The newest arriving slot wins; earlier arrivals in the same update are passed
                // over.
                if (!burst && nextDouble() < frameProbability) newest = i;
            }
            // When no slot delivers, the old picture and its capture time are held.
            if (newest != NO_SLOT) {
                advanced = true;
                displayedCaptureNanos = newest * DIGITAL_FRAME_NANOS;
            }
            // Slots are consumed whether or not a frame came; the same or an earlier slot holds
            // the frame without drawing any randoms.
            lastSlot = slot;
        }

        if (advanced) lastArrivalNanos = now;
        p.continuous = false;
        p.frameAdvanced = advanced;
        p.displayedCaptureNanos = displayedCaptureNanos;
        // Reported latency is the held frame's age but never below the stream latency; latency 100
        // ms and a frame captured 180 ms ago give 180 ms.
        p.latencyNanos = Math.max(latency, now - displayedCaptureNanos);
    }

    private void updateRoll(long now, double delta, double rate, boolean gentle) {
        // During a roll the offset moves at rollSpeed; when it ends, normal mode snaps roll to 0
        // while gentle mode lets it decay.
        if (rollRemaining > 0.0) {
            roll += (float) (rollSpeed * delta);
            rollRemaining -= delta;
            if (rollRemaining <= 0.0) {
                rollRemaining = 0.0;
                if (!gentle) roll = 0f;
            }
        } else {
            // Between events roll decays by e to the minus 5 per second, about 8% per frame at 60
            // fps, and snaps to 0 below 0.001.
            roll *= (float) Math.exp(-delta * 5.0);
            if (Math.abs(roll) < 1e-3f) roll = 0f;
            long minimumGap = gentle ? GENTLE_ROLL_GAP_NANOS : ROLL_GAP_NANOS;
            if (rate > 0.0 && now - lastSyncEventNanos >= minimumGap
                    && nextDouble() < rate * delta) {
                lastSyncEventNanos = now;
                double side = nextDouble() < 0.5 ? -1.0 : 1.0;
                // Gentle speed is a fixed 0.6 with no extra draw; normal speed is 1.5 to 4.0, in
                // either direction.
                rollSpeed = (float) (side * (gentle ? 0.6 : 1.5 + nextDouble() * 2.5));
                // Gentle rolls last 0.3 s, normal ones 0.12 to 0.42 s.
                rollRemaining = gentle ? 0.30 : 0.12 + nextDouble() * 0.30;
            }
        }
        if (gentle) {
            roll = Math.min(Math.max(roll, -GENTLE_MAX_ROLL), GENTLE_MAX_ROLL);
        } else {
            // Outside gentle mode roll wraps into (-1, 1), keeping its sign through Java's
            // remainder.
            roll %= 1f;
        }
    }

    // Xorshift64 generator; seeded, so a run is reproducible.
    private double nextDouble() {
        long x = this.random;
        // Each step is invertible, so a nonzero state never becomes zero.
        x ^= (x << 13);
        x ^= (x >>> 7);
        x ^= (x << 17);
        this.random = x;
        // The top 53 bits scaled by 2 to the minus 53 give a double in [0, 1).
        return (x >>> 11) * (1.0 / (1L << 53));
    }

    // Smoothstep-interpolated value noise in [-1, 1].
    static float valueNoise(double t, long stream) {
        // Cell edges come from floor, so negative t lands in the right cell; each integer gets its
        // own hashed value in [0, 1).
        double cell = Math.floor(t);
        long i = (long) cell;
        double f = t - cell;
        double a = hashUnit(i, stream);
        double b = hashUnit(i + 1, stream);
        // Smoothstep eases between neighbours so the curve has no corners at cell edges; at t 2.5
        // the result is the midpoint of the two values, then mapped to [-1, 1).
        double s = f * f * (3.0 - 2.0 * f);
        return (float) ((a + (b - a) * s) * 2.0 - 1.0);
    }

    private static double hashUnit(long value, long stream) {
        // The stream mixes into the hash so each stream gives an independent curve for the same t.
        long a = value * -7046029254386353131L + stream * -4417276706812531889L;
        a ^= (a >>> 33);
        a *= -49064778989728563L;
        a ^= (a >>> 33);
        a *= -4265267296055464877L;
        a ^= (a >>> 33);
        return (a >>> 11) * (1.0 / (1L << 53));
    }

    private static float clamp01(float value) {
        // NaN maps to 0, so a broken input counts as no signal or zero strength.
        if (Float.isNaN(value)) return 0f;
        return Math.min(Math.max(value, 0f), 1f);
    }
}
