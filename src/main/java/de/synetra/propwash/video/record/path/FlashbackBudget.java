package de.synetra.propwash.video.record.path;

/**
 * Vertex budget of the keyframe timeline: every camera keyframe is drawn as a triangulated circle
 * whose vertex count depends on the UI scale, and every hold keyframe costs a fixed number of
 * vertices. The helpers here compute the spend, the fill fraction of the usable budget and how many
 * camera keyframes fit.
 */
public final class FlashbackBudget {

    /** The hard vertex limit. */
    public static final int VERTEX_LIMIT = 65536;

    /** Headroom left on the hard limit. */
    public static final int RESERVE = 6000;

    /** Vertices actually available to keyframes. */
    public static final int USABLE = 59535;

    /** The lowest UI scale assumed when budgeting. */
    public static final float MIN_ASSUMED_SCALE = 2.0F;

    /** Range of stored scales. */
    public static final float MIN_SCALE = 0.125F;
    public static final float MAX_SCALE = 32.0F;

    /** A camera keyframe marker's radius at UI scale 1. */
    public static final int KEYFRAME_SIZE = 10;

    /** A hold keyframe's vertex spend. */
    public static final int HOLD_KEYFRAME_VERTICES = 32;

    /** Triangulation tolerance per circle, in pixels. */
    public static final float CIRCLE_MAX_ERROR = 0.3F;

    public static final int ARC_TABLE_SIZE = 48;

    /** The fill at which the meter turns caution. */
    public static final double CAUTION_FILL = 0.75;

    private FlashbackBudget() {}

    /**
     * Segments per circle: the smallest even count whose chord sag stays under
     * {@link #CIRCLE_MAX_ERROR}, clamped to 4..512; {@link #ARC_TABLE_SIZE} for a non-positive radius.
     */
    public static int circleSegments(int radius) {
        if (radius <= 0) {
            return ARC_TABLE_SIZE;
        }
        float r = radius;
        float error = Math.min(CIRCLE_MAX_ERROR, r);
        // Chord sag r(1 - cos(π/n)) <= error, solved for n. Example: r = 20 gives acos(0.985) ≈
        // 0.173, π/0.173 ≈ 18.1, so 19.
        int segments = (int) Math.ceil(Math.PI / (float) Math.acos(1 - error / r));
        // Rounds up to even: 19 becomes 20.
        segments = (segments + 1) / 2 * 2;
        return Math.max(4, Math.min(512, segments));
    }

    /**
     * A circle's point count: the arc table walked at a stride derived from the segment count,
     * plus a closing point when the stride does not divide the table.
     */
    public static int circlePoints(int radius) {
        int segments = circleSegments(radius);
        // The stride is clamped to 1..12. More than 48 segments walks every table point. Example:
        // 20 segments gives stride 2, so 24 points and 48 vertices.
        int step = Math.max(1, Math.min(ARC_TABLE_SIZE / 4, ARC_TABLE_SIZE / segments));
        return ARC_TABLE_SIZE / step + (ARC_TABLE_SIZE % step > 0 ? 1 : 0);
    }

    /** Total vertices one triangulated circle emits — two per point. */
    public static int circleVertices(int radius) {
        return 2 * circlePoints(radius);
    }

    /**
     * The scale floored to a multiple of 1/16 and clamped to {@link #MIN_SCALE}..{@link #MAX_SCALE};
     * anything non-finite becomes exactly 1.0.
     */
    public static float quantize(float scale) {
        if (!Float.isFinite(scale)) {
            return 1.0f;
        }
        // The cast truncates: 1.3 becomes 20.8, then 20, then 1.25.
        float q = ((int) (scale * 16)) / 16.0f;
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, q));
    }

    /** The keyframe marker radius at {@code uiScale}. */
    public static int keyframeRadius(float uiScale) {
        // Truncates: scale 2.55 gives radius 25.
        return (int) (KEYFRAME_SIZE * uiScale);
    }

    public static int keyframeVertices(float uiScale) {
        return circleVertices(keyframeRadius(uiScale));
    }

    /** The scale to budget against: the estimate clamped to
     * {@link #MIN_ASSUMED_SCALE}..{@link #MAX_SCALE}, or {@link #MIN_ASSUMED_SCALE} when not finite. */
    public static float assumedScale(float estimate) {
        if (!Float.isFinite(estimate)) {
            return MIN_ASSUMED_SCALE;
        }
        return Math.max(MIN_ASSUMED_SCALE, Math.min(MAX_SCALE, estimate));
    }

    /** Vertex spend of the given camera and hold keyframes at {@code uiScale}. */
    public static int vertices(int cameraKeyframes, int holdKeyframes, float uiScale) {
        // Negative counts count as zero. The sum is not capped, so fill can exceed 1.
        return Math.max(0, cameraKeyframes) * keyframeVertices(uiScale)
                + Math.max(0, holdKeyframes) * HOLD_KEYFRAME_VERTICES;
    }

    public static int maxCameraKeyframes(float uiScale, int holdKeyframes) {
        // Holds can push free below zero. The result is still at least 2, so fits may accept
        // counts over budget.
        int free = USABLE - Math.max(0, holdKeyframes) * HOLD_KEYFRAME_VERTICES;
        // Example: scale 2 gives radius 20 and 48 vertices. 59535 / 48 is 1240 keyframes with no
        // holds.
        return Math.max(2, free / keyframeVertices(uiScale));
    }

    /** The fill fraction of the usable budget. */
    public static double fill(int cameraKeyframes, int holdKeyframes, float uiScale) {
        return vertices(cameraKeyframes, holdKeyframes, uiScale) / (double) USABLE;
    }

    public static boolean fits(int cameraKeyframes, int holdKeyframes, float uiScale) {
        return cameraKeyframes <= maxCameraKeyframes(uiScale, holdKeyframes);
    }

    /** Seconds of travel that fit the budget at the keyframe rate of {@code keyframes} keyframes
     * over {@code seconds}. NaN when fewer than two keyframes or no positive duration. */
    public static double secondsThatFit(int keyframes, double seconds, float uiScale,
            int holdKeyframes) {
        if (keyframes <= 1 || seconds <= 0) {
            return Double.NaN;
        }
        // Example: 101 keyframes over 10 s is 10 per second. 1240 keyframes then cover 124 s.
        double perSecond = (keyframes - 1) / seconds;
        return maxCameraKeyframes(uiScale, holdKeyframes) / perSecond;
    }
}
