/*
 * Turns a buffer of unevenly timed camera samples into poses. perTick walks the buffer once,
 * moving a segment pointer forward as the tick rises. at binary-searches the pair of samples
 * around one arbitrary time. Both pass that pair and a clamped fraction to pose, which lerps
 * position and FOV and slerps rotation. Both searches rely on the buffer's ticks ascending.
 */
package de.synetra.propwash.video.record.path;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joml.Quaterniond;

/**
 * Resamples a recorded camera path: position and FOV are interpolated linearly, rotation
 * is slerped.
 */
public final class PathResampler {

    private PathResampler() {
    }

    /**
     * One pose per whole tick between the buffer's first and last sample.
     */
    public static List<TickPose> perTick(CameraPathBuffer buffer) {
        List<TickPose> out = new ArrayList<>();
        int size = buffer.size();
        if (size == 0) {
            return out;
        }
        if (size == 1) {
            PathSample only = buffer.get(0);
            double t = only.tick();
            // A single sample gives a pose only at a whole tick: 5.0 yields tick 5, while 5.5
            // yields an empty list.
            if (t == Math.rint(t)) {
                out.add(pose((int) t, only, only, 0));
            }
            return out;
        }
        // Rounding inward keeps every output tick inside the recorded range, so samples spanning
        // 2.3 to 7.8 give ticks 3 through 7.
        int first = (int) Math.ceil(buffer.firstTick());
        int last = (int) Math.floor(buffer.lastTick());
        int segment = 0;
        PathSample a = buffer.get(0);
        PathSample b = buffer.get(1);
        for (int tick = first; tick <= last; tick++) {
            // The bound segment + 2 < size keeps b at a valid index, and the pointer never moves
            // back, so the whole walk is linear.
            while (segment + 2 < size && buffer.tick(segment + 1) < tick) {
                segment++;
                a = b;
                b = buffer.get(segment + 1);
            }
            double span = b.tick() - a.tick();
            // Two samples at the same tick give a zero span, and alpha 0 then avoids dividing by
            // zero.
            double alpha = span > 0 ? (tick - a.tick()) / span : 0;
            out.add(pose(tick, a, b, Math.max(0, Math.min(1, alpha))));
        }
        return out;
    }

    /**
     * The interpolated sample at a tick, or empty outside the recorded range.
     */
    public static Optional<PathSample> at(CameraPathBuffer buffer, double tick) {
        int size = buffer.size();
        if (size == 0 || tick < buffer.firstTick() || tick > buffer.lastTick()) {
            return Optional.empty();
        }
        int lo = 0;
        int hi = size - 1;
        // The loop keeps tick(lo) <= tick and ends with lo and hi adjacent. With ticks 0, 1, 2, 3
        // and tick 2.5 it ends at lo 2, hi 3, giving alpha 0.5.
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (buffer.tick(mid) <= tick) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        PathSample a = buffer.get(lo);
        PathSample b = buffer.get(hi);
        double span = b.tick() - a.tick();
        double alpha = span > 0 ? Math.max(0, Math.min(1, (tick - a.tick()) / span)) : 0;
        // The int tick given here is not read back; the result carries the exact double tick
        // instead.
        TickPose pose = pose(0, a, b, alpha);
        Quaterniond q = pose.rotation();
        return Optional.of(new PathSample(tick, pose.x(), pose.y(), pose.z(),
                q.x, q.y, q.z, q.w, pose.fov()));
    }

    static TickPose pose(int tick, PathSample a, PathSample b, double alpha) {
        Quaterniond qa = new Quaterniond(a.qx(), a.qy(), a.qz(), a.qw());
        Quaterniond qb = new Quaterniond(b.qx(), b.qy(), b.qz(), b.qw());
        // At either end the sample's own quaternion is used without a slerp, and normalize then
        // scales it to unit length.
        Quaterniond q = alpha <= 0 ? qa : alpha >= 1 ? qb : qa.slerp(qb, alpha, new Quaterniond());
        q.normalize();
        return new TickPose(
                tick,
                lerp(a.x(), b.x(), alpha),
                lerp(a.y(), b.y(), alpha),
                lerp(a.z(), b.z(), alpha),
                q,
                lerp(a.fov(), b.fov(), alpha));
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
