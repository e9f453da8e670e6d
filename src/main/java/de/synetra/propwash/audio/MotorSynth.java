package de.synetra.propwash.audio;

public final class MotorSynth {

    /**
     * Every filter and smoothing coefficient here is derived for this rate. Playing the output at
     * another rate shifts every pitch and time constant.
     */
    public static final int SAMPLE_RATE = 48_000;

    /**
     * Must match MotorControl.MOTORS, because pullTargets reads control state for each index.
     */
    public static final int MOTORS = 4;

    public static final int MAX_HARMONICS = 8;

    /**
     * Control-rate values are recomputed every 32 samples, about 0.67 ms at 48 kHz.
     */
    private static final int BLOCK = 32;

    private static final float INV_RATE = 1.0f / SAMPLE_RATE;

    // constants

    private static final float HARMONIC_CEILING_HZ = 16_500f;

    private static final float HARMONIC_FADE_HZ = 4_500f;

    private static final float MOTOR_MIX = 0.17f;

    private static final float CHOP_DEPTH = 0.45f;

    private static final float RUMBLE_SCALE = 9f;

    private static final float IMPULSE_THUMP_HZ = 85f;

    private static final float WANDER_DEPTH = 0.0025f;

    private static final float WIND_GAIN = 0.55f;

    private static final float ROTOR_MODULATION = 0.16f;

    /** Wash rumble scale heard from outside the drone. */
    private static final float OUTSIDE_WASH_RUMBLE = 0.25f;

    private static final float OUTPUT_GAIN = 2.0f;

    private static final float ANTI_DENORMAL = 1.0e-18f;

    private static final float HISS_COEFFICIENT =
            SynthMath.onePoleCoefficient(5_500.0, SAMPLE_RATE);

    // configuration and automation

    private final MotorTimbre timbre;

    private final MotorControl control;

    // noise filters: air, duct, wind

    private final StateVariableFilter air = new StateVariableFilter(SAMPLE_RATE);

    private final StateVariableFilter duct = new StateVariableFilter(SAMPLE_RATE);

    private final StateVariableFilter wind = new StateVariableFilter(SAMPLE_RATE);

    // persistent phase and smoother state

    private final double[] rotorPhase = new double[MOTORS];

    private final float[] rpmSmooth = new float[MOTORS];

    private final float[] gainSmooth = new float[MOTORS];

    private final float[] loadSmooth = new float[MOTORS];

    private final float[] detune = new float[MOTORS];

    private final float[] wander = new float[MOTORS];

    /**
     * Flat layout: motor m's harmonic h (1-based) sits at m * MAX_HARMONICS + h - 1.
     */
    private final float[] harmonicAmp = new float[MOTORS * MAX_HARMONICS];

    private final float[] jitter = new float[MOTORS * MAX_HARMONICS];

    private final int[] harmonicCount = new int[MOTORS];

    // control-rate values, kept on the synth object instead of recreated per block

    private final float[] motorGainTarget = new float[MOTORS];

    private final float[] rotorAmp = new float[MOTORS];

    private final float[] whineAmp = new float[MOTORS];

    private final float[] whine2Amp = new float[MOTORS];

    private final float[] commutationAmp = new float[MOTORS];

    // latest targets copied from control before interpolation

    private final float[] targetRpm = new float[MOTORS];

    private final float[] targetLoad = new float[MOTORS];

    private float targetWash;

    private float targetAirflow;

    private float targetDoppler = 1f;

    private float targetGain;

    private float targetBrightness = 18_000f;

    private boolean targetActive;

    private boolean targetOnboard = true;

    private float rpmCoefficient;

    private int seenImpulses;

    private float dopplerSmooth = 1f;

    private float washSmooth;

    private float airflowSmooth;

    private float gust;

    private float masterSmooth;

    // shared output state

    /** Smoothed absorption cutoff in Hz. */
    private float brightnessSmooth = 18_000f;

    private float absorbCoefficient = 1f;

    private float absorbState;

    private float rumbleCoefficient;

    private float hissState;

    private float rumble1;

    private float rumble2;

    private float dcIn;

    private float dcOut;

    private float impulseEnvelope;

    private float impulseDecay;

    private double impulsePhase;

    private int noiseState;

    private boolean primed;

    // per-block mix values

    private float airLevel;

    private float hissLevel;

    private float ductLevel;

    private float rumbleLevel;

    private float windLevel;

    private float gainSum;

    // readouts

    private float peak;

    private long framesRendered;

    public MotorSynth(MotorTimbre timbre, MotorControl control, long seed) {
        this.timbre = timbre == null ? MotorTimbre.DEFAULT : timbre;
        this.control = control;
        // Folds the 64-bit seed to 32 bits and scrambles it with the golden-ratio multiplier.
        int s = (int) (seed ^ (seed >>> 32)) * 0x9E3779B1;
        // The xorshift state must never be zero, because zero maps to itself and the noise would
        // stay silent.
        noiseState = s == 0 ? 0x2545F491 : s;
        for (int m = 0; m < MOTORS; m++) {
            detune[m] = 1f + this.timbre.detuneSpread() * white();
            rotorPhase[m] = 0.5 * (white() + 1f); // decorrelate the four phases
        }
        rumbleCoefficient = SynthMath.onePoleCoefficient(75.0, SAMPLE_RATE);
        // Per-sample impulse decay of exp(-1/2160): a 2160-sample time constant, 45 ms at 48 kHz.
        impulseDecay = (float) Math.exp(-0.000462962962962963);
    }

    public MotorTimbre timbre() {
        return timbre;
    }

    /** Slowly decaying output peak (metering/tests). */
    public float peak() {
        return peak;
    }

    public long framesRendered() {
        return framesRendered;
    }

    // rendering

    /** Renders {@code frames} into the first frames of a PCM_16 buffer. */
    public void render(short[] out, int frames) {
        // Targets are read once per call, so control changes land at render-call boundaries and
        // the blocks inside interpolate toward them.
        pullTargets();
        for (int done = 0; done < frames; ) {
            int n = Math.min(BLOCK, frames - done);
            updateBlock(n);
            for (int i = 0; i < n; i++) {
                // out must hold at least frames samples.
                out[done + i] = SynthMath.toPcm16(nextSample());
            }
            done += n;
        }
        framesRendered += frames;
    }

    /** Float-domain render for tests and offline analysis. */
    public void render(float[] out, int frames) {
        pullTargets();
        for (int done = 0; done < frames; ) {
            int n = Math.min(BLOCK, frames - done);
            updateBlock(n);
            for (int i = 0; i < n; i++) {
                out[done + i] = nextSample();
            }
            done += n;
        }
        framesRendered += frames;
    }

    // control-rate update

    private void pullTargets() {
        final MotorControl c = control;
        // The value is unused. This volatile read is what makes the plain fields the writer set
        // before publish() visible below, so do not remove it.
        c.version();
        for (int m = 0; m < MOTORS; m++) {
            targetRpm[m] = c.rpm(m);
            targetLoad[m] = c.load(m);
        }
        targetWash = c.wash();
        targetAirflow = c.airflow();
        targetDoppler = c.doppler();
        targetGain = c.gain();
        targetBrightness = c.brightnessHz();
        targetActive = c.active();
        targetOnboard = c.onboard();
        rpmCoefficient = SynthMath.smoothingCoefficient(c.smoothingSeconds(), SAMPLE_RATE);

        int impulses = c.impulseCount();
        if (impulses != seenImpulses) {
            seenImpulses = impulses;
            // Before the first render, pending impulses are absorbed into seenImpulses and never
            // played.
            if (primed) {
                impulseEnvelope = Math.max(impulseEnvelope, c.impulseStrength());
            }
        }
        // The first pull snaps the smoothers to their targets so startup does not glide from zero.
        // Per-motor and master gains are not snapped and still fade in.
        if (!primed) {
            primed = true;
            for (int m = 0; m < MOTORS; m++) {
                rpmSmooth[m] = targetRpm[m];
                loadSmooth[m] = targetLoad[m];
            }
            dopplerSmooth = targetDoppler;
            washSmooth = targetWash;
            airflowSmooth = targetAirflow;
            brightnessSmooth = targetBrightness;
        }
    }

    /**
     * Per-block macro update: smoothing, then harmonic amplitudes and aero levels derived from the
     * smoothed state.
     */
    private void updateBlock(int frames) {
        final MotorTimbre t = timbre;
        // One-pole step with a 60 ms time constant, independent of block length. A full 32-frame
        // block gives 1 - exp(-0.0111) ≈ 0.011.
        float slow = 1f - (float) Math.exp(-(frames * INV_RATE) / 0.060f);
        washSmooth += slow * (targetWash - washSmooth);
        airflowSmooth += slow * (targetAirflow - airflowSmooth);

        gust += 0.010f * (white() * 1.6f - gust); // slow correlated air movement
        brightnessSmooth += slow * (targetBrightness - brightnessSmooth);
        absorbCoefficient = SynthMath.onePoleCoefficient(brightnessSmooth, SAMPLE_RATE);

        // The floor keeps the normalization finite when the timbre's maxRpm is zero or tiny.
        final float maxRpm = (float) Math.max(1_000.0, t.maxRpm());
        final float wash = washSmooth;
        // Wash widens the per-harmonic amplitude-jitter span, which makes the tone rougher.
        final float jitterDepth = 0.10f + 0.65f * wash;

        float loadSum = 0f;
        float bladePassSum = 0f;
        float gainTotal = 0f;
        for (int m = 0; m < MOTORS; m++) {
            loadSmooth[m] += slow * (targetLoad[m] - loadSmooth[m]);
            wander[m] += 0.030f * (white() - wander[m]); // perceptual rpm wander
            float rpm = rpmSmooth[m];
            float norm = Math.min(1.4f, rpm / maxRpm);
            float load = loadSmooth[m];

            // Loudness follows ~rpm^0.6, lifted by load.
            float g = norm <= 0f ? 0f : (float) Math.pow(norm, 0.60) * (0.6f + 0.4f * load);
            motorGainTarget[m] = g;
            gainTotal += g;
            loadSum += load;

            // Harmonic recipe: n-th harmonic of the Doppler-shifted blade-pass frequency.
            float rotHz = (rpm / 60f) * dopplerSmooth;
            float bp = rotHz * t.blades();
            bladePassSum += bp;
            float tilt = Math.max(0.35f, t.harmonicTilt() - 0.45f * load);
            int base = m * MAX_HARMONICS;
            int n = 0;
            float norm2 = 0f;
            for (int h = 1; h <= MAX_HARMONICS; h++) {
                float fh = bp * h;
                // Harmonics at or above 16.5 kHz are dropped. If the blade-pass itself is that
                // high, n stays 0 and the motor has no harmonics.
                if (fh >= HARMONIC_CEILING_HZ) {
                    break;
                }
                // Full level up to 12 kHz, then linear to zero: 14 kHz gives (16500 - 14000) /
                // 4500 ≈ 0.56.
                float ceil = Math.min(1f, (HARMONIC_CEILING_HZ - fh) / HARMONIC_FADE_HZ);
                float a = (float) Math.pow(h, -tilt) * ceil;
                int idx = base + h - 1;
                jitter[idx] += 0.20f * (jitterDepth * white() - jitter[idx]);
                harmonicAmp[idx] = a * (1f + jitter[idx]);
                // Sums the raw amplitudes without fade or jitter, so normalization does not scale
                // the fade and jitter back up.
                norm2 += (float) Math.pow(h, -tilt);
                n = h;
            }
            if (norm2 > 0f) {
                float fix = 1f / norm2;
                for (int h = 0; h < n; h++) {
                    harmonicAmp[base + h] *= fix;
                }
            }
            harmonicCount[m] = n;

            // Rotor: once-per-revolution component, muted below 2 Hz.
            float rotFade = rotHz < 2f ? 0f : 1f;
            rotorAmp[m] = t.rotorGain() * rotFade;

            // Electrical whine at the pole-pair rate and its 2nd harmonic, plus commutation at 6x.
            float eHz = rotHz * t.polePairs();
            float whineBase =
                    t.whineGain() * (float) Math.sqrt(Math.min(1f, norm))
                            * (0.45f + 0.55f * load);
            whineAmp[m] = whineBase * ceilingFade(eHz);
            whine2Amp[m] = 0.35f * whineBase * ceilingFade(eHz * 2f);
            commutationAmp[m] =
                    0.30f * whineBase * ceilingFade(eHz * 6f) * (1f - 0.6f * load);
        }

        float avgLoad = loadSum / MOTORS;
        float avgGain = gainTotal / MOTORS;
        float avgBp = bladePassSum / MOTORS;

        // Underwash: its center tracks twice the average blade-pass frequency.
        air.setup(clamp(avgBp * 2.2f, 250f, 8_000f), 0.55);

        // Duct resonance, nudged upward as blade-pass approaches its maximum.
        if (t.ductGain() > 0f) {
            // Ratio of average to maximum blade-pass, capped at 1. The divisor floor of 1 avoids
            // dividing by zero.
            float load01 = Math.min(1f, avgBp / Math.max(1f, (float) t.bladePassHz(maxRpm)));
            duct.setup(t.ductHz() * (0.9f + 0.25f * load01), 5.0);
        }

        // The noise bed (air, hiss, duct, rumble) scales with the average motor gain and load.
        float loudness = (float) Math.sqrt(avgGain);
        airLevel = t.noiseGain() * loudness * (0.45f + 0.55f * avgLoad);
        hissLevel = 0.50f * t.noiseGain() * loudness * avgLoad;
        ductLevel = t.ductGain() * loudness * (0.30f + 0.70f * avgLoad);
        if (targetOnboard) {
            // Onboard: rumble from load and wash.
            rumbleLevel = t.rumbleGain() * loudness * (0.12f * avgLoad + 1.1f * wash) * RUMBLE_SCALE;
        } else {
            // Outside: keep wash as rumble, but bound it lower than onboard.
            rumbleLevel = t.rumbleGain() * loudness * (OUTSIDE_WASH_RUMBLE * wash) * RUMBLE_SCALE;
        }
        // Wind noise exists only onboard, and its filter is retuned only while it is audible.
        float wind01 = targetOnboard ? airflowSmooth : 0f;
        windLevel = WIND_GAIN * wind01 * wind01 * (1f + 0.3f * gust);
        if (wind01 > 0.001f) {
            wind.setup(450f + 1_100f * wind01, 0.45);
        }

        dopplerStep(frames);
    }

    private void dopplerStep(int frames) {
        float k = 1f - (float) Math.exp(-(frames * INV_RATE) / 0.050f);
        dopplerSmooth += k * (targetDoppler - dopplerSmooth);
    }

    /** Linear fade to zero as a component's frequency approaches the harmonic ceiling. */
    private static float ceilingFade(float hz) {
        if (hz >= HARMONIC_CEILING_HZ) {
            return 0f;
        }
        return Math.min(1f, (HARMONIC_CEILING_HZ - hz) / HARMONIC_FADE_HZ);
    }

    // per-sample core

    private float nextSample() {
        final MotorTimbre t = timbre;
        final int blades = t.blades();
        final int polePairs = t.polePairs();
        final float rpmK = rpmCoefficient;
        final float gainK = 0.004f; // gain smoothing: rpm steps fade, never click
        final float dop = dopplerSmooth;

        // One pass interpolates the per-motor state and synthesizes every active motor.
        float motor = 0f;
        float chop = 0f;
        float loudness = 0f;
        for (int m = 0; m < MOTORS; m++) {
            rpmSmooth[m] += rpmK * (targetRpm[m] - rpmSmooth[m]);
            float targetGain = motorGainTarget[m];
            float g = gainSmooth[m] + gainK * (targetGain - gainSmooth[m]);
            // This also keeps the decaying gain out of denormal arithmetic.
            if (g < 1.0e-9f) { // snap tiny values to zero
                g = 0f;
            }
            gainSmooth[m] = g;

            // Pitch changes alter only the phase increment, so Doppler and wander never make
            // the phase jump.
            double increment =
                    rpmSmooth[m]
                            * dop
                            * (detune[m] + WANDER_DEPTH * wander[m])
                            / 60.0
                            * INV_RATE;
            double p = rotorPhase[m] + increment;
            // The increment stays far below 1 (200,000 rpm × 2 Doppler ÷ 60 ÷ 48,000 ≈ 0.14 before
            // detune), so p stays in [0, 1).
            if (p >= 1.0) {
                p -= (long) p; // keep the fractional part
            }
            rotorPhase[m] = p;

            // A silent motor skips synthesis; its phase still advances above.
            if (g <= 1.0e-5f && whineAmp[m] <= 1.0e-5f) {
                continue;
            }

            // Sum this motor's blade-pass harmonics, rotor tone and electrical whine.
            double cyc = p * blades;
            float hs = 0f;
            int count = harmonicCount[m];
            int base = m * MAX_HARMONICS;
            // The fundamental is kept separately because it also drives the chop below.
            float fundamentalSin = count > 0 ? SynthMath.sinCycles(cyc) : 0f;
            if (count > 0) {
                hs = harmonicAmp[base] * fundamentalSin;
            }
            for (int h = 1; h < count; h++) {
                hs += harmonicAmp[base + h] * SynthMath.sinCycles(cyc * (h + 1));
            }
            float rot = SynthMath.sinCycles(p);
            float rotorAmplitude = rotorAmp[m];
            hs = hs * (1f + ROTOR_MODULATION * rot) + rotorAmplitude * rot;
            double electricalPhase = p * polePairs;
            float wh = whineAmp[m] * SynthMath.sinCycles(electricalPhase)
                    + whine2Amp[m] * SynthMath.sinCycles(electricalPhase * 2.0)
                    + commutationAmp[m] * SynthMath.sinCycles(electricalPhase * 6.0);
            motor += g * hs + wh;
            // The blade-pass fundamental drives the chopping of the air noise.
            chop += g * fundamentalSin;
            loudness += g;
        }
        gainSum = loudness;

        float n = white();

        // Shared underwash: band-passed noise chopped at blade-pass, plus a touch of high hiss.
        air.process(n);
        // chop / loudness is the gain-weighted mean of the fundamentals, in [-1, 1], so beat stays
        // within 0.55 to 1.45.
        float beat = loudness > 1.0e-4f ? 1f + CHOP_DEPTH * (chop / loudness) : 1f;
        hissState += HISS_COEFFICIENT * (air.high() - hissState);
        float airSample = (air.band() * airLevel + hissState * hissLevel) * beat;

        // Ducted-fan body resonance.
        float ductSample = 0f;
        if (ductLevel > 0f) {
            duct.process(n);
            ductSample = duct.band() * ductLevel;
        }

        // Low rumble: noise through two one-pole stages near 75 Hz.
        float rn = white();
        rumble1 += rumbleCoefficient * (rn - rumble1);
        rumble2 += rumbleCoefficient * (rumble1 - rumble2);
        float rumbleSample = rumble2 * rumbleLevel;

        // Airflow noise, gust-modulated at the current airflow setting.
        float windSample = 0f;
        if (windLevel > 1.0e-5f) {
            wind.process(rn);
            windSample = wind.band() * windLevel;
        }

        // Impulse: noise burst plus a low thump, decaying exponentially.
        float imp = 0f;
        // The thump phase is not reset between impulses, so each one starts wherever the previous
        // one left off. Below the threshold the envelope snaps to zero.
        if (impulseEnvelope > 1.0e-4f) {
            impulsePhase += IMPULSE_THUMP_HZ * INV_RATE;
            if (impulsePhase >= 1.0) {
                impulsePhase -= 1.0;
            }
            imp = impulseEnvelope * (0.70f * n + 0.80f * SynthMath.sinCycles(impulsePhase));
            impulseEnvelope *= impulseDecay;
        } else {
            impulseEnvelope = 0f;
        }

        // ANTI_DENORMAL keeps filter states out of the denormal range, and the DC blocker then
        // removes the offset.
        float sample =
                MOTOR_MIX * motor
                        + airSample
                        + ductSample
                        + rumbleSample
                        + windSample
                        + imp
                        + ANTI_DENORMAL;

        // brightness low-pass, then DC blocker

        absorbState += absorbCoefficient * (sample - absorbState);
        sample = absorbState;

        // DC blocker with pole 0.9975, giving a corner near 0.0025 × 48000 / 2π ≈ 19 Hz.
        float dc = sample - dcIn + 0.9975f * dcOut;
        dcIn = sample;
        // A runaway (10,000 or more) or vanishingly small value resets the blocker state to zero
        // instead of carrying it forward.
        dcOut = Math.abs(dc) < 10_000f && Math.abs(dc) > 1.0e-20f ? dc : 0f;

        float gainTarget = targetActive ? targetGain : 0f;
        // A per-sample factor of 0.0025 is a 400-sample (≈ 8 ms) time constant, so deactivating
        // fades out instead of cutting.
        masterSmooth += 0.0025f * (gainTarget - masterSmooth);
        if (masterSmooth < 1.0e-9f) {
            masterSmooth = 0f;
        }

        float out = SynthMath.softClip(OUTPUT_GAIN * dcOut * masterSmooth);
        // out != out is true only for NaN.
        if (out != out) { // NaN guard: a poisoned filter must not silence the channel forever
            out = 0f;
            resetFilters();
        }
        float abs = Math.abs(out);
        if (abs > peak) {
            peak = abs;
        } else {
            // A decay factor of 0.99995 per sample gives a time constant of 20,000 samples, about
            // 0.42 s.
            peak = peak > 1.0e-9f ? peak * 0.99995f : 0f;
        }
        return out;
    }

    private void resetFilters() {
        air.reset();
        duct.reset();
        wind.reset();
        absorbState = 0f;
        hissState = 0f;
        rumble1 = 0f;
        rumble2 = 0f;
        dcIn = 0f;
        dcOut = 0f;
        impulseEnvelope = 0f;
    }

    /** xorshift32 → white noise in [-1, 1]; deterministic and allocation-free. */
    private float white() {
        int s = noiseState;
        s ^= s << 13;
        s ^= s >>> 17;
        s ^= s << 5;
        noiseState = s;
        // Scales by 2^-31, giving [-1, 1); the value 1 itself is never reached.
        return s * (1f / 2_147_483_648f);
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
