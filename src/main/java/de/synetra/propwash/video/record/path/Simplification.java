package de.synetra.propwash.video.record.path;

/**
 * A simplification tolerance: position error, angle error and keyframe span, all derived
 * from one position value.
 *
 * <p>The slider maps logarithmically onto positions between {@link #MIN_POSITION} and
 * {@link #MAX_POSITION}.</p>
 */
public record Simplification(double position, double angle, int span) {

    /** Position tolerance at the low end of the slider. */
    public static final double MIN_POSITION = 0.005;

    /** Position tolerance at the high end of the slider. */
    public static final double MAX_POSITION = 0.2;

    /**
     * Angle tolerance in degrees per unit of position tolerance.
     */
    public static final double DEGREES_PER_METRE = 50.0;

    /**
     * Keyframe span in ticks per unit of position tolerance, clamped to
     * {@link #MIN_SPAN}..{@link #MAX_SPAN}.
     */
    public static final double SPAN_TICKS_PER_METRE = 500.0;

    public static final int MIN_SPAN = 10;
    public static final int MAX_SPAN = 40;

    public static final double REFINE_FACTOR = 1.5;

    /** No simplification. */
    public static final Simplification OFF = new Simplification(0, 0, 1);

    /**
     * Position tolerance behind the reduced keyframe density.
     */
    public static final double REDUCED_POSITION = 0.01;

    /**
     * Negatives clamp to zero and the span to at least 1, so span 1 or position 0 reads as off().
     */
    public Simplification {
        position = Math.max(0, position);
        angle = Math.max(0, angle);
        span = Math.max(1, span);
    }

    /**
     * Maps a slider value in 0..1 logarithmically onto a position tolerance; a value that
     * is not above zero gives {@link #OFF}.
     */
    public static Simplification ofSlider(double slider) {
        // A negated test so that NaN also maps to OFF.
        if (!(slider > 0)) {
            return OFF;
        }
        double s = Math.min(1, slider);
        // Slider 0 gives 0.005, 1 gives 0.2, and 0.5 gives 0.005 * sqrt(40), about 0.032.
        return ofPosition(MIN_POSITION * Math.pow(MAX_POSITION / MIN_POSITION, s));
    }

    public static Simplification ofPosition(double position) {
        if (!(position > 0)) {
            return OFF;
        }
        // Position 0.05 gives 2.5 degrees and span 25. Position 0.2 gives a span of 100, clamped
        // to 40.
        return new Simplification(position, position * DEGREES_PER_METRE, spanFor(position));
    }

    public static int spanFor(double position) {
        // Position 0.01 rounds to 5 ticks, raised to MIN_SPAN 10.
        return (int) Math.max(MIN_SPAN, Math.min(MAX_SPAN, Math.round(position * SPAN_TICKS_PER_METRE)));
    }

    /** The slider position this tolerance sits at. */
    public static double slider(double position) {
        if (!(position > 0)) {
            return 0;
        }
        // Inverse of ofSlider: 0.01 gives ln 2 / ln 40, about 0.19, which is DEFAULT_SLIDER.
        double s = Math.log(position / MIN_POSITION) / Math.log(MAX_POSITION / MIN_POSITION);
        return Math.max(0, Math.min(1, s));
    }

    /**
     * The slider value for a keyframe density.
     */
    public static double sliderOf(KeyframeDensity density) {
        // DEFAULT_SLIDER is computed from constant values, so it is ready here despite being
        // declared below.
        return density == KeyframeDensity.REDUCED ? DEFAULT_SLIDER : 0;
    }

    /** Slider value of {@link #REDUCED_POSITION}. */
    public static final double DEFAULT_SLIDER = slider(REDUCED_POSITION);

    public boolean off() {
        return span <= 1 || position <= 0;
    }

    /** This tolerance scaled up by {@code factor} (at least 1), starting from the finest setting when off. */
    public Simplification coarser(double factor) {
        // The span never shrinks, being the larger of the current span and the scaled one. Off
        // with factor 1.5 gives 0.0075, 0.375 degrees and span 10.
        double base = off() ? MIN_POSITION : position;
        double scaled = base * Math.max(1, factor);
        double angleBase = off() ? MIN_POSITION * DEGREES_PER_METRE : angle;
        return new Simplification(scaled, angleBase * Math.max(1, factor), Math.max(off() ? MIN_SPAN : span, spanFor(scaled)));
    }

    /** The position tolerance in centimetres. */
    public double centimetres() {
        return position * 100;
    }
}
