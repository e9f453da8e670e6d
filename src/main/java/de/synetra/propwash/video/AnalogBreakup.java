package de.synetra.propwash.video;

/**
 * How the analog picture breaks as the radio link degrades. Symptoms are
 * grouped into five ordered stages by link:
 * <pre>
 *   link  100 %  ................  1  CLEAN        crisp
 *        ~ 80 %  ................  2  GLITCHES      streaks / tears / sparkle
 *        ~ 60 %  ................  3  COLOUR LOSS   desaturate + chroma noise + flicker
 *        ~ 40 %  ................  4  SNOW / SYNC   luma noise + horizontal crawl
 *        ~ 10 %  ................  5  STATIC        full snow / no sync
 * </pre>
 * Each symptom eases in smoothly over its own link band instead of switching
 * on. The stage is for logging and diagnosis; the effect levels come from the
 * individual ramps.
 *
 * <p>Colour is lost early: it fades out between link 0.58 and 0.5, while the
 * luma only fills with snow further down.
 */
public final class AnalogBreakup {

    /** The five breakup stages of the analog picture, ordered by link quality. */
    public enum Stage {
        /** Link strong: clean picture. */
        CLEAN,
        /** First breaks: line tears, sparkle and jitter. */
        GLITCHES,
        /** Colour breaks: chroma bands, chroma noise, desaturation. */
        COLOUR_LOSS,
        /** Luma goes to snow and the frame starts crawling. */
        SNOW,
        /** Floor: full static, sync gone. */
        STATIC;

        /** 1-based stage number for logs ("breakup 1/5 … 5/5"). */
        public int number() {
            // The range is 1 (CLEAN) to 5 (STATIC).
            return ordinal() + 1;
        }
    }

    private AnalogBreakup() {
    }

    /** Smoothed-link levels at which the symptoms set in or saturate. */
    public static final double CLEAN_ABOVE = 0.80;
    public static final double SPARKLE_BELOW = 0.78;
    public static final double JITTER_BELOW = 0.72;
    public static final double COLOUR_BELOW = 0.60;
    public static final double CHROMA_FADE_BELOW = 0.58;
    public static final double GREY_BELOW = 0.50;
    public static final double SNOW_BELOW = 0.40;
    /**
     * This sits above SNOW_BELOW, so a faint grain already starts inside the COLOUR_LOSS band at
     * 0.56.
     */
    public static final double GRAIN_BELOW = 0.56;
    /** Snow amplitude reached at {@link #SNOW_BELOW}, before the full snow ramp. */
    public static final double GRAIN = 0.14;
    public static final double SYNC_BELOW = 0.36;
    public static final double STATIC_BELOW = 0.10;
    public static final double STATIC_FULL = 0.03;
    public static final double SNOW_FULL = 0.08;

    public static final double MAX_GLITCH_RATE = 18.0; // line-tear bursts / s at link 0
    public static final double MAX_SHIFT_RATE = 5.0;   // whole-frame snaps / s at link 0
    public static final double MAX_ROLL_RATE = 0.8;    // vertical roll speed at link 0
    public static final double MAX_COLOUR_FLICKER_RATE = 2.5; // colour-blank events / s at the colour knee
    public static final double MAX_LINE_JITTER = 0.0040;      // line-sync offset as a fraction of the frame
    public static final double MAX_SNOW = 0.85;        // luma noise at the floor

    /** Band for a smoothed {@code link} in {@code [0, 1]}. */
    public static Stage stage(double link) {
        // A NaN link clamps to 0, so it reads as STATIC rather than CLEAN.
        double q = clamp(link);
        if (q >= CLEAN_ABOVE) {
            return Stage.CLEAN;
        }
        // COLOUR_BELOW is the lower edge of GLITCHES, so this band is 0.60 ≤ link < 0.80. The
        // symptom ramps start at their own thresholds, which do not all line up with these edges.
        if (q >= COLOUR_BELOW) {
            return Stage.GLITCHES;
        }
        if (q >= SNOW_BELOW) {
            return Stage.COLOUR_LOSS;
        }
        if (q >= STATIC_BELOW) {
            return Stage.SNOW;
        }
        return Stage.STATIC;
    }

    /** Picture softness: 0 at a perfect link, rising to 1 by link 0.3. */
    public static double softness(double link) {
        return ramp(1.0, 0.3, link);
    }

    /**
     * Horizontal line-tear bursts per second. Zero in the clean band, easing up
     * to {@link #MAX_GLITCH_RATE} by link 0.25.
     */
    public static double glitchRate(double link) {
        return MAX_GLITCH_RATE * ramp(CLEAN_ABOVE, 0.25, link);
    }

    /**
     * Amount of high-contrast colour chips. The renderer compares it against a
     * random field, so it grows from a few pixels to thin coloured smears
     * without switching on and off.
     */
    public static double sparkle(double link) {
        double q = ramp(SPARKLE_BELOW, 0.15, link);
        // The exponent 1.3 delays the onset. At a ramp value of 0.5, sparkle is about 0.41.
        return Math.pow(q, 1.3);
    }

    /** Horizontal line-sync jitter as a fraction of the frame, up to
     *  {@link #MAX_LINE_JITTER} by link 0.15. */
    public static double lineJitter(double link) {
        return MAX_LINE_JITTER * ramp(JITTER_BELOW, 0.15, link);
    }


    /**
     * Presence of the coloured bands between pieces of the broken picture,
     * as a ramp so they fade in instead of switching on and off.
     */
    public static double chromaBands(double link) {
        return ramp(COLOUR_BELOW, GREY_BELOW, link);
    }

    /**
     * Residual chroma: 1 = full colour, 0 = pure luma. Fades out between
     * {@link #CHROMA_FADE_BELOW} and {@link #GREY_BELOW}.
     */
    public static double colour(double link) {
        return 1.0 - ramp(CHROMA_FADE_BELOW, GREY_BELOW, link);
    }

    /** Chroma noise amplitude; only present while there is colour left. */
    public static double chromaNoise(double link) {
        // Scaling by colour brings the chroma noise back to 0 once colour is fully gone at link
        // 0.50, even though its own ramp is saturated by 0.58.
        return ramp(JITTER_BELOW, CHROMA_FADE_BELOW, link) * colour(link);
    }

    /** Rate (events/s) of intermittent colour blanks. {@code colour * (1 − colour)}
     *  peaks where the residual chroma is half gone and is 0 with full colour
     *  or none. */
    public static double colourFlickerRate(double link) {
        double c = colour(link);
        // 4·c·(1 − c) reaches 1 at c = 0.5, so the peak rate equals MAX_COLOUR_FLICKER_RATE. For
        // example, c = 0.75 gives 0.75 × 2.5 = 1.875 blanks/s.
        return MAX_COLOUR_FLICKER_RATE * 4.0 * c * (1.0 - c);
    }

    /** Luma noise: a faint grain up to 0.14 by {@link #SNOW_BELOW}, then rising to
     *  {@link #MAX_SNOW} by {@link #SNOW_FULL}. */
    public static double snow(double link) {
        // The grain ramp reaches its full 0.14 exactly at SNOW_BELOW, where the snow ramp begins,
        // so the curve has no step. At link 0 the total is 0.14 + 0.71 = 0.85 = MAX_SNOW. The
        // literal 0.14 has the same value as GRAIN.
        return 0.14 * ramp(GRAIN_BELOW, SNOW_BELOW, link)
                + (MAX_SNOW - 0.14) * ramp(SNOW_BELOW, 0.08, link);
    }

    /** Sync degradation: {@code 0} while sync holds, {@code 1} at the floor. */
    public static double sync(double link) {
        return ramp(SYNC_BELOW, 0.08, link);
    }

    /** Whole-frame horizontal snaps per second. */
    public static double shiftRate(double link) {
        return MAX_SHIFT_RATE * sync(link);
    }

    /** Vertical roll speed at this link, for the view to integrate into the roll
     *  phase. Exponent 1.5 on {@link #sync} keeps it gentle through mild trouble. */
    public static double rollRate(double link) {
        // At sync 0.25 the roll speed is 0.8 × 0.125 = 0.1, so the roll only grows steep near the
        // floor.
        return MAX_ROLL_RATE * Math.pow(sync(link), 1.5);
    }

    /** Full-screen static mix: 0 above {@link #STATIC_BELOW}, 1 by {@link #STATIC_FULL}. */
    public static double staticMix(double link) {
        return ramp(STATIC_BELOW, STATIC_FULL, link);
    }

    /** Resolved effect levels for one frame, so the view can log them beside the stage. */
    public static Levels levels(double link) {
        return new Levels(
                stage(link),
                glitchRate(link),
                sparkle(link),
                lineJitter(link),
                chromaBands(link),
                colour(link),
                chromaNoise(link),
                snow(link),
                sync(link),
                staticMix(link));
    }

    /** Smooth ramp: 0 at {@code entry}, 1 at {@code floor}, monotone between. */
    private static double ramp(double entry, double floor, double link) {
        // The link is clamped here, so every ramp treats NaN or out-of-range input as a value in
        // [0, 1].
        return LinkBudget.smoothstep(entry, floor, clamp(link));
    }

    /** All analog effect levels at once, for a compact log line. */
    public record Levels(
            Stage stage,
            double glitchRate,
            double sparkle,
            double lineJitter,
            double chromaBands,
            double colour,
            double chromaNoise,
            double snow,
            double sync,
            double staticMix
    ) {
    }

    private static double clamp(double link) {
        if (Double.isNaN(link)) {
            return 0.0;
        }
        return Math.min(Math.max(link, 0.0), 1.0);
    }
}
