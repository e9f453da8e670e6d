/*
 * Evaluates a keyframed camera path at a fractional tick. It binary-searches for the keyframe at
 * or before the tick and builds a Catmull-Rom segment from that key, its successor and one
 * neighbour on each side. Position and each angle get their own knot spacing: square root of
 * distance for position, square root of the wrapped angle step for angles. The knot spacing is
 * then rescaled by the keyframe time gaps and fed through a pyramid of linear blends. All members
 * are static and keep no state between calls.
 */
package de.synetra.propwash.video.record.path;

import java.util.List;

import org.joml.Vector3d;

/**
 * Duration-aware Catmull-Rom interpolation for camera paths.
 * <p>
 * Position uses knot spacing from the square root of the distance between keyframes, and rotation
 * uses a degree-wrapped variant. Both scale the knot spacing by the actual keyframe durations.
 */
public final class FlashbackSpline {

    /**
     * Bounds for the ratio of geometric spacing to time gap. While the ratio stays inside 0.4 to
     * 2.5, a segment's knot interval equals its tick gap; outside it, the interval becomes the
     * geometric spacing divided by the bound.
     */
    private static final float MIN_FACTOR = 0.4f;
    private static final double MAX_FACTOR_POSITION = 2.5;
    private static final float MAX_FACTOR = 2.5f;

    private FlashbackSpline() {
    }

    /** A fully interpolated pose at a tick. */
    public record Pose(double x, double y, double z, float yaw, float pitch, float roll) {
        public CameraAngles angles() {
            return new CameraAngles(yaw, pitch, roll);
        }
    }

    /** Evaluates the path at {@code tick}, holding the end values outside the keyframed range. */
    public static Pose at(List<PathKeyframe> keys, float tick) {
        int n = keys.size();
        if (n == 0) {
            throw new IllegalArgumentException("no keyframes");
        }
        // Floors the tick for the search, so 12.7 with keys at 10 and 15 selects the key at 10;
        // ticks before the first key hold the first pose.
        int lower = floorIndex(keys, (int) Math.floor(tick));
        if (lower < 0) {
            PathKeyframe first = keys.getFirst();
            return pose(first);
        }
        PathKeyframe low = keys.get(lower);
        // An exact hit or a tick past the last key returns that key unchanged, for example tick 20
        // when the last key sits at 15.
        if (tick == low.tick() || lower + 1 >= n) {
            return pose(low);
        }
        // At either end the missing neighbour is the end key itself, which gives that side a zero
        // time gap.
        return segment(
                keys.get(Math.max(0, lower - 1)),
                low,
                keys.get(lower + 1),
                keys.get(Math.min(n - 1, lower + 2)),
                tick);
    }

    /** Interpolates between {@code low} and {@code high} using the neighbouring keyframes. */
    public static Pose segment(
            PathKeyframe before, PathKeyframe low, PathKeyframe high, PathKeyframe after, float tick) {
        float t0 = before.tick();
        float t1 = low.tick();
        float t2 = high.tick();
        float t3 = after.tick();
        // The time gaps are measured from the before key's tick; when before equals low, time1 is
        // 0 and that knot interval collapses to zero.
        float amount = (tick - t1) / (t2 - t1);
        float time1 = t1 - t0;
        float time2 = t2 - t0;
        float time3 = t3 - t0;
        Vector3d p = position(
                new Vector3d(before.x(), before.y(), before.z()),
                new Vector3d(low.x(), low.y(), low.z()),
                new Vector3d(high.x(), high.y(), high.z()),
                new Vector3d(after.x(), after.y(), after.z()),
                time1,
                time2,
                time3,
                amount);
        float yaw = degrees(before.yaw(), low.yaw(), high.yaw(), after.yaw(), time1, time2, time3, amount);
        float pitch = degrees(before.pitch(), low.pitch(), high.pitch(), after.pitch(), time1, time2, time3, amount);
        float roll = degrees(before.roll(), low.roll(), high.roll(), after.roll(), time1, time2, time3, amount);
        return new Pose(p.x, p.y, p.z, yaw, pitch, roll);
    }

    private static Pose pose(PathKeyframe key) {
        return new Pose(key.x(), key.y(), key.z(), key.yaw(), key.pitch(), key.roll());
    }

    /** Index of the last keyframe with {@code keyframe.tick() <= tick}, or -1. */
    static int floorIndex(List<PathKeyframe> keys, int tick) {
        // Requires keys sorted ascending by tick; each probe at or before the tick is recorded and
        // the search moves right.
        int lo = 0;
        int hi = keys.size() - 1;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (keys.get(mid).tick() <= tick) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }

    private static double positionTj(Vector3d a, Vector3d b) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double dz = b.z - a.z;
        // The fourth root of the squared distance equals the square root of the distance.
        return Math.pow(dx * dx + dy * dy + dz * dz, 0.25);
    }

    public static Vector3d position(
            Vector3d before,
            Vector3d low,
            Vector3d high,
            Vector3d after,
            float time1,
            float time2,
            float time3,
            float amount) {
        double tj1 = positionTj(before, low);
        double tj2 = positionTj(low, high);
        double tj3 = positionTj(high, after);
        double averageTj = (tj1 + tj2 + tj3) / 3;
        // All four points coincide, so there is no spacing to scale and the low point is returned,
        // avoiding division by zero below.
        if (averageTj == 0) {
            return new Vector3d(low);
        }
        // Converts geometric spacing into ticks. Keys at ticks 0, 10, 20, 30 with each spacing 2
        // give relation 10 / 2 = 5, factor 2 * 5 / 10 = 1 and delta 10 per segment.
        double averageTime = time3 / 3;
        double relation = averageTime / averageTj;
        double delta1 = 0;
        // A non-positive time gap, as with a duplicated end neighbour, leaves a zero knot
        // interval; the blends below then fall back to 0.5.
        if (time1 > 0) {
            double factor = tj1 * relation / time1;
            factor = Math.max(0.40000000596046448, Math.min(MAX_FACTOR_POSITION, factor));
            delta1 = tj1 * relation / factor;
        }
        double delta2 = 0;
        if (time2 - time1 > 0) {
            double factor = tj2 * relation / (time2 - time1);
            factor = Math.max(0.40000000596046448, Math.min(MAX_FACTOR_POSITION, factor));
            delta2 = tj2 * relation / factor;
        }
        double delta3 = 0;
        if (time3 - time2 > 0) {
            double factor = tj3 * relation / (time3 - time2);
            factor = Math.max(0.40000000596046448, Math.min(MAX_FACTOR_POSITION, factor));
            delta3 = tj3 * relation / factor;
        }
        double t0 = 0;
        double t1 = t0 + delta1;
        double t2 = t1 + delta2;
        double t3 = t2 + delta3;
        // Maps amount onto the middle knot interval between t1 and t2.
        double t = t1 + (t2 - t1) * amount;
        // Each blend whose two knots are equal uses the midpoint instead of dividing by zero.
        Vector3d a1 = t0 == t1 ? before.lerp(low, 0.5, new Vector3d()) : before.lerp(low, (t - t0) / (t1 - t0), new Vector3d());
        Vector3d a2 = t1 == t2 ? low.lerp(high, 0.5, new Vector3d()) : low.lerp(high, (t - t1) / (t2 - t1), new Vector3d());
        Vector3d a3 = t2 == t3 ? high.lerp(after, 0.5, new Vector3d()) : high.lerp(after, (t - t2) / (t3 - t2), new Vector3d());
        Vector3d b1 = t0 == t2 ? a1.lerp(a2, 0.5, new Vector3d()) : a1.lerp(a2, (t - t0) / (t2 - t0), new Vector3d());
        Vector3d b2 = t1 == t3 ? a2.lerp(a3, 0.5, new Vector3d()) : a2.lerp(a3, (t - t1) / (t3 - t1), new Vector3d());
        return t1 == t2 ? b1.lerp(b2, 0.5, new Vector3d()) : b1.lerp(b2, (t - t1) / (t2 - t1), new Vector3d());
    }

    public static float degrees(float before, float low, float high, float after, float time1, float time2, float time3, float amount) {
        // Unwraps the four angles into one continuous run from the wrapped before angle. For
        // before 170 and low -170, delta1 is 20 and second becomes 190, not a 340-degree swing, so
        // the result may lie outside -180 to 180.
        float delta1 = wrap(low - before);
        float delta2 = wrap(high - low);
        float delta3 = wrap(after - high);
        float start = wrap(before);
        float second = start + delta1;
        float third = second + delta2;
        float end = third + delta3;
        float tj1 = degreesTj(start, second);
        float tj2 = degreesTj(second, third);
        float tj3 = degreesTj(third, end);
        float averageTj = (tj1 + tj2 + tj3) / 3;
        if (averageTj == 0) {
            // Identical angles return the unwrapped low angle.
            return second;
        }
        float averageTime = time3 / 3;
        float relation = averageTime / averageTj;
        float d1 = 0;
        if (time1 > 0) {
            float factor = tj1 * relation / time1;
            factor = Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, factor));
            d1 = tj1 * relation / factor;
        }
        float d2 = 0;
        if (time2 - time1 > 0) {
            float factor = tj2 * relation / (time2 - time1);
            factor = Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, factor));
            d2 = tj2 * relation / factor;
        }
        float d3 = 0;
        if (time3 - time2 > 0) {
            float factor = tj3 * relation / (time3 - time2);
            factor = Math.max(MIN_FACTOR, Math.min(MAX_FACTOR, factor));
            d3 = tj3 * relation / factor;
        }
        float t0 = 0;
        float t1 = t0 + d1;
        float t2 = t1 + d2;
        float t3 = t2 + d3;
        float t = t1 + (t2 - t1) * amount;
        float a1 = t0 == t1 ? linear(start, second, 0.5f) : linear(start, second, (t - t0) / (t1 - t0));
        float a2 = t1 == t2 ? linear(second, third, 0.5f) : linear(second, third, (t - t1) / (t2 - t1));
        float a3 = t2 == t3 ? linear(third, end, 0.5f) : linear(third, end, (t - t2) / (t3 - t2));
        float b1 = t0 == t2 ? linear(a1, a2, 0.5f) : linear(a1, a2, (t - t0) / (t2 - t0));
        float b2 = t1 == t3 ? linear(a2, a3, 0.5f) : linear(a2, a3, (t - t1) / (t3 - t1));
        // The last blend uses amount directly rather than the knot ratio.
        return linear(b1, b2, amount);
    }

    private static float degreesTj(float a, float b) {
        // Wrapping before taking the square root measures the shorter way round the circle.
        return (float) Math.sqrt(Math.abs(wrap(a - b)));
    }

    private static float linear(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    static float wrap(float degrees) {
        // Java's remainder keeps the dividend's sign, so the result falls in [-180, 180): 540
        // gives 180 and then -180, and -200 gives 160.
        float d = degrees % 360;
        if (d >= 180.0f) {
            d -= 360.0f;
        }
        if (d < -180.0f) {
            d += 360.0f;
        }
        return d;
    }
}
