package de.synetra.propwash.video;

/**
 * How the digital picture breaks as the radio link degrades — the counterpart of
 * {@link AnalogBreakup}, where the symptoms come from the codec rather than
 * analog noise: blur, macroblocks, posterization, dropped frames, added latency
 * and finally loss of the feed.
 *
 * <p>{@link #frameArrival} gives the fraction of each frame that arrived; the
 * view holds the rest from before the dropout.
 */
public final class DigitalBreakup {

    /** The five digital breakup stages, ordered by link quality. */
    public enum Stage {
        /** Link strong: clean picture. */
        CLEAN,
        /** The picture softens. */
        SOFT,
        /** Codec blocks appear. */
        BLOCKY,
        /** Frames go missing — the stream visibly freezes and repaints. */
        FREEZES,
        /** Link dead: the feed cuts. */
        LOST;

    }

    private DigitalBreakup() {
    }

    /** Picture stays clean at or above this link. */
    public static final double CLEAN_ABOVE = 0.85;
    /** Block reconstruction fades in below this link. */
    public static final double SMOOTH_ABOVE = 0.7;
    /** Frames start freezing below this link. */
    public static final double FREEZE_BELOW = 0.3;
    /** The feed is lost below this link. */
    public static final double LOSS_ENTER = 0.06;
    /** Link at which blockiness and breakup are saturated. */
    public static final double LOSS_EXIT = 0.2;

    /** Source resolution scale per level. */
    private static final double[] RESOLUTION_STEPS = {1.0, 0.66, 0.50, 0.33};
    /** Downward entry links for {@link #RESOLUTION_STEPS}. */
    private static final double[] RESOLUTION_BELOW = {0.75, 0.55, 0.35};
    /** Link gap required before the resolution steps back up. */
    public static final double RESOLUTION_HYSTERESIS = 0.04;

    /** Base block size in pixels. */
    public static final double FIXED_RATE_BLOCK_PX = 8.0;

    /** Band for a smoothed {@code link} in {@code [0, 1]}. */
    public static Stage stage(double link) {
        // A NaN link clamps to 0 and reads as LOST.
        double q = clamp(link);
        if (q >= CLEAN_ABOVE) {
            return Stage.CLEAN;
        }
        if (q >= SMOOTH_ABOVE) {
            return Stage.SOFT;
        }
        if (q >= FREEZE_BELOW) {
            return Stage.BLOCKY;
        }
        if (q >= LOSS_ENTER) {
            return Stage.FREEZES;
        }
        return Stage.LOST;
    }

    /** Blur amount: 0 at or above {@link #CLEAN_ABOVE}, 1 by {@link #FREEZE_BELOW}. */
    public static double blur(double link) {
        return LinkBudget.smoothstep(CLEAN_ABOVE, FREEZE_BELOW, clamp(link));
    }

    /**
     * Codec macroblock size in source pixels: {@link #FIXED_RATE_BLOCK_PX} on a
     * good link, growing with {@link #blockiness} up to 32.
     */
    public static double blockPx(double link) {
        // The block size ranges from 8 px on a good link to 8 + 24 = 32 px at full blockiness.
        return FIXED_RATE_BLOCK_PX + blockiness(link) * 24.0;
    }

    /** Block density 0–1: fades in below {@link #SMOOTH_ABOVE} and is full by
     *  {@link #LOSS_EXIT}. */
    public static double blockiness(double link) {
        return LinkBudget.smoothstep(SMOOTH_ABOVE, LOSS_EXIT, clamp(link));
    }

    /**
     * Posterize levels per channel: 0 (full palette) at or above link 0.55,
     * otherwise from 64 near 0.55 down to 12 at link 0.1 and below.
     */
    public static double posterize(double link) {
        double q = clamp(link);
        // 0 means posterize off, not zero levels. Just below 0.55 the value is about 64, so there
        // is a step from full palette to 64 levels.
        return q < 0.55 ? lerp(12.0, 64.0, LinkBudget.smoothstep(0.1, 0.55, q)) : 0.0;
    }

    /** Fraction of a frame that actually arrived, with the default floor of 0.3. */
    public static double frameArrival(double link) {
        return frameArrival(link, 0.3);
    }

    /** {@link #frameArrival} with a profile floor: 1 at or above link 0.7, easing
     *  down to {@code floor} by link 0.15. */
    public static double frameArrival(double link, double floor) {
        // The floor is used as given. With floor 0.3, link 0.425 (smoothstep 0.5) gives 0.65.
        return lerp(floor, 1.0, LinkBudget.smoothstep(0.15, 0.7, clamp(link)));
    }

    /** Block-error dose: 0 at or above {@link #CLEAN_ABOVE}, 1 by {@link #LOSS_EXIT}. */
    public static double breakup(double link) {
        return LinkBudget.smoothstep(CLEAN_ABOVE, LOSS_EXIT, clamp(link));
    }

    /**
     * How much the latency rises above its baseline as the link degrades:
     * 0 at or above {@link #CLEAN_ABOVE}, 1 by {@link #LOSS_ENTER}.
     */
    public static double latencyRise(double link) {
        return LinkBudget.smoothstep(CLEAN_ABOVE, LOSS_ENTER, clamp(link));
    }

    /**
     * Per-frame probability of starting a degradation burst: 0 at or above link
     * 0.6, up to 0.02 by link 0.1.
     */
    public static double burstStart(double link) {
        // The peak per-frame start probability is 0.02.
        return LinkBudget.smoothstep(0.6, 0.1, clamp(link)) * 0.02;
    }

    /**
     * Per-frame probability of a burst ending: 0.012 on a poor link, up to 0.25
     * on a good one.
     */
    public static double burstEnd(double link) {
        // At link 0.35 (smoothstep 0.5) the end probability is about 0.131.
        return lerp(0.012, 0.25, LinkBudget.smoothstep(0.1, 0.6, clamp(link)));
    }

    private static double lerp(double from, double to, double t) {
        return from + (to - from) * t;
    }


    /** Number of coarse source scales. */
    public static int resolutionLevels() {
        return RESOLUTION_STEPS.length;
    }

    /** Source resolution scale for a level, clamped to the valid range. */
    public static double resolutionScale(int level) {
        return RESOLUTION_STEPS[Math.min(Math.max(level, 0), RESOLUTION_STEPS.length - 1)];
    }

    /** Level the smoothed link maps to without hysteresis. */
    public static int targetLevel(double link) {
        // RESOLUTION_BELOW has one entry fewer than RESOLUTION_STEPS, so counting the thresholds
        // above the link gives a level from 0 to 3. Example: link 0.5 is below 0.75 and 0.55,
        // which gives level 2 and scale 0.50.
        double q = clamp(link);
        int level = 0;
        for (double below : RESOLUTION_BELOW) {
            if (q < below) {
                level++;
            }
        }
        return level;
    }

    /**
     * Coarse scale level with hysteresis. Downward steps are immediate; stepping
     * back up requires the link to clear the lower band by
     * {@link #RESOLUTION_HYSTERESIS}, so a link near a boundary doesn't oscillate.
     */
    public static int resolutionLevel(double link, int current) {
        int down = targetLevel(link);
        if (down > current) {
            return down;
        }
        // Stepping up is judged at link − 0.04. Example: from level 2, link 0.57 maps to level 2
        // via 0.53 and holds; reaching level 1 needs link ≥ 0.59.
        int up = targetLevel(clamp(link) - RESOLUTION_HYSTERESIS);
        // The result is never above current, so this path only holds or steps up. An out-of-range
        // current is first limited to the last index.
        return Math.min(Math.max(up, 0), Math.min(current, RESOLUTION_STEPS.length - 1));
    }

    private static double clamp(double link) {
        if (Double.isNaN(link)) {
            return 0.0;
        }
        return Math.min(Math.max(link, 0.0), 1.0);
    }
}
