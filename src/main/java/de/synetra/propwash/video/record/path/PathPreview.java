package de.synetra.propwash.video.record.path;

import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Preview data for a built camera track: the recorded path, the path as the saved keyframes
 * play it back, and how far the two drift apart in position and angle.
 */
public record PathPreview(
        CameraTrack.Built built,
        int ticks,
        int substeps,
        double[] truth,
        double[] actual,
        double[] saved,
        double[] truthForward,
        double[] savedForward,
        float[] positionError,
        float[] angleError,
        int[] keyIndices,
        double maxOffPath,
        double maxSameTime,
        double maxAngle,
        int worstIndex,
        Gap topGap,
        Gap sideGap,
        int fovKeyframes,
        float uiScale,
        int maxKeyframes
) {

    /** A gap between two paths: its size, when it occurs in ticks from the first frame, and the two points it spans. */
    public record Gap(
            double distance,
            double time,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz
    ) {
        /**
         * Zero distance, so visible() is false for this gap.
         */
        public static final Gap NONE = new Gap(0, 0, 0, 0, 0, 0, 0, 0);

        /**
         * The tick the gap falls in, rounded down: time 3.75 gives index 3.
         */
        public int index() {
            return (int) Math.floor(time);
        }

        public boolean visible() {
            return distance > 0;
        }
    }

    /** Samples per tick on the interpolated paths. */
    public static final int SUBSTEPS = 4;

    /** How many ticks either side of a sample the gap scan searches. */
    public static final int PATH_WINDOW_TICKS = 20;

    /**
     * Builds a track for the wanted simplification, capped at the keyframe budget when
     * {@code limitToCamera} is set, and previews it.
     */
    public static PathPreview of(PathFrames frames, Simplification wanted, boolean limitToCamera, float uiScale) {
        int fovKeyframes = CameraTrack.fovKeys(frames.poses()).size();
        int maxKeyframes = FlashbackBudget.maxCameraKeyframes(uiScale, fovKeyframes);
        CameraTrack.Built built =
                CameraTrack.build(frames, wanted, limitToCamera ? maxKeyframes : Integer.MAX_VALUE);
        return of(frames, built, fovKeyframes, uiScale, maxKeyframes);
    }

    /**
     * Previews an already built track.
     */
    public static PathPreview of(
            PathFrames frames,
            CameraTrack.Built built,
            int fovKeyframes,
            float uiScale,
            int maxKeyframes
    ) {
        int n = frames.size();
        List<PathKeyframe> camera = built.track().camera();

        double[] actual = new double[n * 3];
        double[] truthForward = new double[n * 3];
        double[] savedForward = new double[n * 3];
        float[] off = new float[n];
        float[] turn = new float[n];
        // The last sample lands exactly on the last tick: 5 ticks at 4 substeps give (5 - 1) * 4 +
        // 1 = 17 samples. Zero or one frame gives that many samples.
        int samples = n <= 1 ? n : (n - 1) * SUBSTEPS + 1;
        double[] anim = new double[samples * 3];

        Vector3d direction = new Vector3d();
        double maxActual = 0;
        double maxTurn = 0;
        int worst = 0;
        // Keyframe ticks as frame indices relative to the first frame. With no frames the offset
        // is zero and firstTick() is not read.
        int[] keyAt = new int[camera.size()];
        for (int i = 0; i < camera.size(); i++) {
            keyAt[i] = camera.get(i).tick() - (n == 0 ? 0 : frames.firstTick());
        }
        int key = 0;
        for (int i = 0; i < n; i++) {
            TickPose pose = frames.pose(i);
            actual[i * 3] = pose.x();
            actual[i * 3 + 1] = pose.y();
            actual[i * 3 + 2] = pose.z();

            forward(frames.rotation(i), direction);
            truthForward[i * 3] = direction.x;
            truthForward[i * 3 + 1] = direction.y;
            truthForward[i * 3 + 2] = direction.z;

            // Without keyframes, savedForward, off and turn stay zero for every tick.
            if (camera.isEmpty()) {
                continue;
            }
            FlashbackSpline.Pose played = FlashbackSpline.at(camera, pose.tick());
            Quaterniond playedRotation = played.angles().rotation();
            forward(playedRotation, direction);
            savedForward[i * 3] = direction.x;
            savedForward[i * 3 + 1] = direction.y;
            savedForward[i * 3 + 2] = direction.z;
            double position = Math.sqrt(
                    sq(played.x() - pose.x()) + sq(played.y() - pose.y()) + sq(played.z() - pose.z()));
            // Advances only forward, which relies on keyframe ticks being ascending. Key ends on
            // the last keyframe at or before i, or stays 0 before the first.
            while (key + 1 < keyAt.length && keyAt[key + 1] <= i) {
                key++;
            }
            // On a keyframe tick, or past the last keyframe, the allowance is that tick's own
            // keyframe angle error. Between keyframes it is the larger allowance of the two
            // neighbours. Only the error beyond it is counted, floored at zero.
            double keyframeAllowance = keyAt[key] == i || key + 1 >= keyAt.length
                    ? frames.keyframeAngleError(i)
                    : Math.max(frames.keyframeAngleError(keyAt[key]), frames.keyframeAngleError(keyAt[key + 1]));
            double angle = Math.max(0, CameraAngles.degreesBetween(playedRotation, frames.rotation(i)) - keyframeAllowance);
            off[i] = (float) position;
            turn[i] = (float) angle;
            // Remember the tick with the largest position error.
            if (position > maxActual) {
                maxActual = position;
                worst = i;
            }
            maxTurn = Math.max(maxTurn, angle);
        }

        if (!camera.isEmpty()) {
            int firstTick = frames.firstTick();
            // Sample i plays at firstTick + i / SUBSTEPS, so sample 6 is tick 1.5.
            for (int i = 0; i < samples; i++) {
                FlashbackSpline.Pose pose = FlashbackSpline.at(camera, (float) (firstTick + i / (double) SUBSTEPS));
                anim[i * 3] = pose.x();
                anim[i * 3 + 1] = pose.y();
                anim[i * 3 + 2] = pose.z();
            }
        }

        // Uses the same sample spacing as anim, so index i means the same time on both paths;
        // heightGap and the scan windows rely on this.
        double[] actualAnim = actual(frames, samples);

        // Without keyframes every gap is zero, so maxOffPath is 0 and both gaps are NONE.
        double[] trajectory = camera.isEmpty()
                ? new double[]{0, 0, 0, 0, 0, 0, 0, 0, 0}
                : gaps(actualAnim, anim);
        double horizontal = camera.isEmpty() ? 0 : trajectory[1];
        double alongTime = camera.isEmpty() ? 0 : trajectory[2];
        Gap topGap = horizontal > 0
                ? new Gap(horizontal, alongTime, trajectory[3], trajectory[4], trajectory[5], trajectory[6], trajectory[7], trajectory[8])
                : Gap.NONE;
        Gap sideGap = camera.isEmpty() ? Gap.NONE : heightGap(actualAnim, anim);

        return new PathPreview(
                built,
                n,
                SUBSTEPS,
                actual,
                actualAnim,
                anim,
                truthForward,
                savedForward,
                off,
                turn,
                keyAt,
                trajectory[0],
                maxActual,
                maxTurn,
                worst,
                topGap,
                sideGap,
                fovKeyframes,
                uiScale,
                maxKeyframes
        );
    }

    /**
     * The recorded path at {@link #SUBSTEPS} samples per tick, interpolated as if every
     * recorded tick were a keyframe.
     */
    static double[] actual(PathFrames frames, int samples) {
        int n = frames.size();
        double[] actual = new double[samples * 3];
        // Whole-tick samples come straight from the recorded poses. The loop below fills only the
        // substeps between them.
        for (int i = 0; i < n; i++) {
            TickPose pose = frames.pose(i);
            int idx = i * SUBSTEPS;
            if (idx >= samples) {
                break;
            }
            actual[idx * 3] = pose.x();
            actual[idx * 3 + 1] = pose.y();
            actual[idx * 3 + 2] = pose.z();
        }
        // Neighbour keyframes are clamped at the ends, so the first segment repeats k1 as k0 and
        // the last repeats k2 as k3.
        for (int i = 0; i + 1 < n; i++) {
            PathKeyframe k0 = frames.keyframe(Math.max(0, i - 1));
            PathKeyframe k1 = frames.keyframe(i);
            PathKeyframe k2 = frames.keyframe(i + 1);
            PathKeyframe k3 = frames.keyframe(Math.min(n - 1, i + 2));
            for (int j = 1; j < SUBSTEPS; j++) {
                int idx = i * SUBSTEPS + j;
                FlashbackSpline.Pose pose = FlashbackSpline.segment(k0, k1, k2, k3, (float) (frames.firstTick() + idx / (double) SUBSTEPS));
                actual[idx * 3] = pose.x();
                actual[idx * 3 + 1] = pose.y();
                actual[idx * 3 + 2] = pose.z();
            }
        }
        return actual;
    }

    /**
     * Compares the two paths in both directions.
     *
     * <p>Result: [0] the largest 3D distance from a sample to the other path, [1] the largest
     * horizontal distance, [2] its time in ticks, [3..5] the point on {@code actual} and
     * [6..8] the point on {@code parametric} for that horizontal gap.</p>
     */
    static double[] gaps(double[] actual, double[] parametric) {
        double[] worst = new double[9];
        // Both directions are kept, so a detour on either path raises the maxima even where the
        // other path has no sample near it.
        scan(actual, parametric, worst, false);
        scan(parametric, actual, worst, true);
        return worst;
    }

    /**
     * One direction of the gap scan.
     *
     * @param reversed whether {@code points} is the saved path; it swaps the output slots so
     *                 3..5 always hold the actual-path point and 6..8 the saved-path point
     */
    private static void scan(double[] points, double[] path, double[] output, boolean reversed) {
        int p = points.length / 3;
        // Number of segments, one fewer than the points on the path.
        int s = path.length / 3 - 1;
        // Only path segments within this many samples of the point are searched.
        int half = PATH_WINDOW_TICKS * SUBSTEPS;
        double[] line = new double[3];
        double[] alongLine = new double[3];
        for (int i = 0; i < p; i++) {
            double x = points[i * 3];
            double y = points[i * 3 + 1];
            double z = points[i * 3 + 2];
            // The window is centred on the same sample index, which assumes both arrays share the
            // same spacing.
            int from = Math.max(0, i - half);
            int to = Math.min(s, i + half);
            double set = Double.POSITIVE_INFINITY;
            double inPlane = Double.POSITIVE_INFINITY;
            for (int j = from; j < to; j++) {
                set = Math.min(set, segmentDistanceSquared(x, y, z, path, j));
                // Horizontal distance, keeping the nearest point on the path in plan view.
                double height = flatDistanceSquared(x, z, path, j, line);
                if (height < inPlane) {
                    inPlane = height;
                    alongLine[0] = line[0];
                    alongLine[1] = line[1];
                    alongLine[2] = line[2];
                }
            }
            // An empty window happens when the path has a single point or the index lies past its
            // end. The distance then goes to the nearest point itself.
            if (from >= to) {
                int nearest = Math.min(from, path.length / 3 - 1);
                double dx = path[nearest * 3] - x;
                double dy = path[nearest * 3 + 1] - y;
                double dz = path[nearest * 3 + 2] - z;
                set = dx * dx + dy * dy + dz * dz;
                inPlane = dx * dx + dz * dz;
                alongLine[0] = path[nearest * 3];
                alongLine[1] = path[nearest * 3 + 1];
                alongLine[2] = path[nearest * 3 + 2];
            }
            // Still infinite only if the window was empty and no fallback point was found.
            if (Double.isFinite(set)) {
                output[0] = Math.max(output[0], Math.sqrt(set));
            }
            if (!Double.isFinite(inPlane)) {
                continue;
            }
            double gap = Math.sqrt(inPlane);
            if (gap > output[1]) {
                output[1] = gap;
                // Sample index back to ticks: sample 10 is 2.5 ticks.
                output[2] = i / (double) SUBSTEPS;
                int offX = reversed ? 6 : 3;
                int onAxis = reversed ? 3 : 6;
                output[offX] = x;
                output[offX + 1] = y;
                output[offX + 2] = z;
                output[onAxis] = alongLine[0];
                output[onAxis + 1] = alongLine[1];
                output[onAxis + 2] = alongLine[2];
            }
        }
    }

    /** The largest vertical gap between the two paths at the same sample. */
    static Gap heightGap(double[] actual, double[] parametric) {
        // Only samples present on both paths are compared, each at matching time.
        int n = Math.min(actual.length, parametric.length) / 3;
        double gap = 0;
        int at = -1;
        for (int i = 0; i < n; i++) {
            double delta = Math.abs(parametric[i * 3 + 1] - actual[i * 3 + 1]);
            if (delta > gap) {
                gap = delta;
                at = i;
            }
        }
        // No sample differed in height, or there were no samples.
        if (at < 0) {
            return Gap.NONE;
        }
        return new Gap(gap, at / (double) SUBSTEPS,
                actual[at * 3], actual[at * 3 + 1], actual[at * 3 + 2],
                parametric[at * 3], parametric[at * 3 + 1], parametric[at * 3 + 2]);
    }

    /**
     * The view direction is local -Z turned by the rotation.
     */
    static void forward(Quaterniond rotation, Vector3d out) {
        rotation.transform(out.set(0, 0, -1));
    }

    /**
     * Squared distance from a point to one segment of a polyline path.
     */
    private static double segmentDistanceSquared(double x, double y, double z, double[] path, int segment) {
        double ax = path[segment * 3];
        double ay = path[segment * 3 + 1];
        double az = path[segment * 3 + 2];
        double dx = path[segment * 3 + 3] - ax;
        double dy = path[segment * 3 + 4] - ay;
        double dz = path[segment * 3 + 5] - az;
        double lengthSq = dx * dx + dy * dy + dz * dz;
        // A zero-length segment measures to its start point.
        double t = lengthSq > 0
                ? ((x - ax) * dx + (y - ay) * dy + (z - az) * dz) / lengthSq : 0;
        t = Math.max(0, Math.min(1, t));
        double cx = ax + t * dx - x;
        double cy = ay + t * dy - y;
        double cz = az + t * dz - z;
        return cx * cx + cy * cy + cz * cz;
    }

    /**
     * Plan-view version of {@link #segmentDistanceSquared}.
     *
     * <p>The point is projected onto the segment in the horizontal plane only. The nearest
     * point on the segment, height included, is written to {@code closest}.</p>
     */
    private static double flatDistanceSquared(double x, double z, double[] path, int segment, double[] closest) {
        double ax = path[segment * 3];
        double ay = path[segment * 3 + 1];
        double az = path[segment * 3 + 2];
        double dx = path[segment * 3 + 3] - ax;
        double dy = path[segment * 3 + 4] - ay;
        double dz = path[segment * 3 + 5] - az;
        // Length in plan view only, so a vertical segment counts as zero length and measures to
        // its start point.
        double lengthSq = dx * dx + dz * dz;
        double t = lengthSq > 0
                ? ((x - ax) * dx + (z - az) * dz) / lengthSq : 0;
        t = Math.max(0, Math.min(1, t));
        closest[0] = ax + t * dx;
        // Height is interpolated with the plan-view t, so the point lies on the 3D segment.
        closest[1] = ay + t * dy;
        closest[2] = az + t * dz;
        double ex = closest[0] - x;
        double ez = closest[2] - z;
        return ex * ex + ez * ez;
    }

    public int keyframes() {
        return built.track().camera().size();
    }

    public double durationSeconds() {
        return built.track().durationSeconds();
    }

    public double fill() {
        return FlashbackBudget.fill(keyframes(), fovKeyframes, uiScale);
    }

    public double secondsThatFit() {
        return FlashbackBudget.secondsThatFit(built.wantedKeyframes(), durationSeconds(), uiScale, fovKeyframes);
    }

    public boolean fits() {
        return keyframes() <= maxKeyframes;
    }

    private static double sq(double value) {
        return value * value;
    }
}
