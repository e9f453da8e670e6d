package de.synetra.propwash.video;

/**
 * One frame of video-effect parameters passed to the effect pass, plus the
 * frame's timing state.
 *
 * <p>{@link #clearEffects()} restores every effect field to its inert default,
 * so a reused instance never inherits the degradation of a previous frame.
 */
public final class EffectParams {

    /**
     * Tolerance below which a float effect level counts as off.
     */
    private static final float EPSILON = 0.001f;

    public float mode;
    public float timeSeconds;
    public float seed;
    public float blockSeed;

    public float link = 1f;

    /** Picture brightness; 1 is neutral. */
    public float brightness = 1f;
    /** 0 = live feed, 1 = no signal. */
    public float noSignal;
    /** Whether the no-signal state shows a black screen. */
    public float noSignalBlack;
    public float bleedPx;
    public float scanlines;
    public float vignette;
    public float noiseContrast = 1f;
    public float glitch;
    public float glitchSeed;
    public float sparkle;
    public float lineJitter;
    public float desaturation;
    public float chromaBands;
    public float bandPhase;
    public float chromaNoise;
    public float noise;
    public float syncShift;
    public float shiftTop;
    /**
     * With shiftTop 0 and shiftBottom 1, the shift band spans the whole frame by default.
     */
    public float shiftBottom = 1f;
    public float roll;
    /** Source resolution scale, 0.33..1. */
    public float resolution = 1f;
    /** Codec-block reconstruction dose. */
    public float blockiness;
    public float blockPx;

    public float blurPx;
    public float posterize;
    public float osdShift;

    /**
     * A frame that did not advance still goes through the effect pass, even when every effect is
     * inert.
     */
    public boolean frameAdvanced = true;
    public boolean continuous = true;

    public long latencyNanos;
    public long displayedCaptureNanos;

    /** Reset every effect field to its inert default; timing, seeds and frame state are kept. */
    public void clearEffects() {
        // Seeds, time, the frame flags and the latency fields are not touched here.
        mode = 0f;
        link = 1f;
        brightness = 1f;
        noSignal = 0f;
        noSignalBlack = 0f;
        bleedPx = 0f;
        scanlines = 0f;
        vignette = 0f;
        noiseContrast = 1f;
        glitch = 0f;
        glitchSeed = 0f;
        sparkle = 0f;
        lineJitter = 0f;
        desaturation = 0f;
        chromaBands = 0f;
        bandPhase = 0f;
        chromaNoise = 0f;
        noise = 0f;
        syncShift = 0f;
        shiftTop = 0f;
        shiftBottom = 1f;
        roll = 0f;
        resolution = 1f;
        blockiness = 0f;
        blockPx = 0f;
        blurPx = 0f;
        posterize = 0f;
        osdShift = 0f;
    }

    /** True when the effect chain would leave the frame visually unchanged. */
    public boolean visuallyClean() {
        // Tolerances are per field: lineJitter is a frame fraction (up to 0.004), so its cutoff is
        // much finer; bleed and blur allow a quarter pixel. Posterize at 0 or 1 counts as clean,
        // and brightness must stay within EPSILON of 1.
        return noise <= EPSILON
                && glitch <= EPSILON
                && sparkle <= EPSILON
                && lineJitter <= 0.00001f
                && bleedPx <= 0.25f
                && desaturation <= EPSILON
                && chromaBands <= EPSILON
                && chromaNoise <= EPSILON
                && Math.abs(syncShift) <= 0.0001f
                && vignette <= EPSILON
                && Math.abs(roll) <= EPSILON
                && scanlines <= EPSILON
                && resolution >= 0.999f
                && blockiness <= EPSILON
                && blurPx <= 0.25f
                && posterize <= 1f
                && noSignal <= EPSILON
                && Math.abs(brightness - 1f) <= EPSILON;
    }

    /** Whether the frame has to go through the effect pass. */
    public boolean needsPass() {
        return !frameAdvanced || !visuallyClean();
    }

    public boolean blackout() {
        // A blackout requires no-signal to be fully on and the black-screen flag to be set; a
        // partial no-signal never blacks out.
        return noSignal >= 0.999f && noSignalBlack > 0.5f;
    }
}
