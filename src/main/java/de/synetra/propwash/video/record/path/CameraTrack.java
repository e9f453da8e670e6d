package de.synetra.propwash.video.record.path;

import java.util.ArrayList;
import java.util.List;

/**
 * Keyframe tracks: a sparse, simplified camera keyframe list plus a keyframe list of FOV changes,
 * built from the per-tick recording. Near-static sections collapse to a few keys.
 * <p>
 * {@link #build} thins the path at the requested tolerances and, when the result exceeds the
 * keyframe budget, coarsens the tolerances until it fits, reporting what it had to do.
 */
public record CameraTrack(
        int startTick,
        int endTick,
        List<PathKeyframe> camera,
        List<FovKeyframe> fov
) {
    /** Span ceiling for the keyframe format. */
    public static final int MAX_SPAN_TICKS = 10;

    /** FOV changes below this are not emitted as new FOV keyframes. */
    public static final double FOV_STEP_DEGREES = 0.05;

    public static final CameraTrack EMPTY = new CameraTrack(0, 0, List.of(), List.of());

    /** The largest coarsening factor tried before falling back to a uniform skeleton. */
    public static final double MAX_COARSE_FACTOR = 1024.0;

    /** Refinement steps of the coarsening-factor bisection. */
    public static final int COARSE_SEARCH_STEPS = 6;

    public CameraTrack {
        // These are defensive copies. List.copyOf also throws on null elements.
        camera = List.copyOf(camera);
        fov = List.copyOf(fov);
    }

    /** The forgiving form: thin at the density's tolerance with no keyframe budget. */
    public static CameraTrack of(CameraPathBuffer buffer, KeyframeDensity density) {
        return of(PathResampler.perTick(buffer), density);
    }

    public static CameraTrack of(List<TickPose> poses, KeyframeDensity density) {
        // EVERY_TICK thins with OFF. A budget of Integer.MAX_VALUE means the coarsening search
        // never runs.
        return build(poses, density == KeyframeDensity.EVERY_TICK
                        ? Simplification.OFF : Simplification.ofPosition(density.positionTolerance()),
                Integer.MAX_VALUE).track();
    }

    public record Built(CameraTrack track, Simplification wanted, Simplification used,
                        int wantedKeyframes, int maxKeyframes) {
        /**
         * True only when the budget forced fewer camera keys than thinning at the wanted tolerance
         * produced.
         */
        public boolean capped() { return track.camera().size() < wantedKeyframes; }
    }

    /** The strict builder under the keyframe budget: thin at the requested tolerances, coarsen
     * until the result fits, and if no coarsening up to {@link #MAX_COARSE_FACTOR} fits, fall back
     * to a budget-sized uniform skeleton. A path with fewer than two poses yields {@link #EMPTY}. */
    public static Built build(List<TickPose> poses, Simplification wanted, int maxKeyframes) {
        return build(PathFrames.of(poses), wanted, maxKeyframes);
    }

    public static Built build(PathFrames frames, Simplification wanted, int maxKeyframes) {
        if (frames.size() < 2) {
            // wantedKeyframes is 0 here, so capped() is false.
            return new Built(EMPTY, wanted, wanted, 0, maxKeyframes);
        }
        // FOV keys do not depend on camera thinning and do not count against the budget.
        List<FovKeyframe> fov = fovKeys(frames.poses());
        int[] keys = thin(frames, wanted);
        int wantedCount = keys.length;
        if (wantedCount <= maxKeyframes) {
            return new Built(assemble(frames, keys, fov), wanted, wanted, wantedCount, maxKeyframes);
        }

        // Over budget: double the coarsening factor until a thinning fits, then bisect between the
        // last failing and the first fitting factor, keeping the finest set that fits.
        int limit = Math.max(2, maxKeyframes);
        // A budget below 2 is raised to 2, so in that case the result can exceed maxKeyframes.
        // When thinning is on, factor 1 is the wanted tolerance that just failed, so doubling
        // starts at 2 and tries 2, 4, ..., 1024 (ten thinnings).
        double failing = wanted.off() ? 0 : 1, fitting = Double.NaN;
        int[] fitKeys = null;
        for (double f = wanted.off() ? 1 : 2; f <= MAX_COARSE_FACTOR; f *= 2) {
            int[] k = thin(frames, wanted.coarser(f));
            if (k.length <= limit) {
                fitting = f;
                fitKeys = k;
                break;
            }
            failing = f;
        }

        if (fitKeys == null) {
            // Nothing fit up to the ceiling: use evenly spaced keys sized to the budget.
            int[] uniform = uniform(frames.size(), limit);
            // This reports the ceiling factor as "used", although the keys are uniform rather than
            // thinned.
            return new Built(assemble(frames, uniform, fov), wanted,
                    wanted.coarser(MAX_COARSE_FACTOR), wantedCount, maxKeyframes);
        }

        // Refine so the track stays as close to the requested look as the budget allows.
        if (failing > 0) {
            // failing is 0 only when OFF fitted at factor 1. There is nothing to bisect then, and
            // sqrt(0 * fitting) would give 0.
            for (int i = 0; i < COARSE_SEARCH_STEPS; i++) {
                // Example: between 4 and 8 this tries sqrt(32) ≈ 5.66. Six steps narrow a ratio of
                // 2 down to 2^(1/64).
                double m = Math.sqrt(failing * fitting); // log-space midpoint: the factor is a ratio
                int[] k = thin(frames, wanted.coarser(m));
                if (k.length <= limit) {
                    // fitting only ever moves down onto factors that fit, so fitKeys is always
                    // within the limit.
                    fitting = m;
                    fitKeys = k;
                } else {
                    failing = m;
                }
            }
        }
        return new Built(assemble(frames, fitKeys, fov),
                wanted, wanted.coarser(fitting), wantedCount, maxKeyframes);
    }

    /** The smallest slider value (0.01 resolution) whose track fits {@code maxKeyframes}. 0 when
     * the path fits without thinning, 1 when even the strongest slider does not fit. */
    public static double smallestFittingSlider(PathFrames frames, int maxKeyframes) {
        // frames.size() is the unthinned keyframe count.
        if (frames.size() <= maxKeyframes) {
            return 0;
        }
        // Slider 1.0 is checked up front, so the bisection can treat high = 100 as fitting.
        if (thin(frames, Simplification.ofSlider(1.0)).length > maxKeyframes) {
            return 1;
        }
        int low = 0;
        int high = 100; // in 0.01 steps
        // high always fits and low is treated as not fitting. About seven thinnings narrow 0..100
        // to adjacent steps.
        while (high - low > 1) {
            int mid = (low + high) / 2;
            if (thin(frames, Simplification.ofSlider(mid / 100.0)).length <= maxKeyframes) {
                high = mid;
            } else {
                low = mid;
            }
        }
        return high / 100.0;
    }

    static int[] thin(PathFrames frames, Simplification tolerance) {
        TrackThinner thinner = new TrackThinner(frames, tolerance);
        return thinner.finish(true);
    }

    /** {@code count} (at least 2, at most {@code n}) evenly spaced indices from 0 to {@code n - 1}. */
    static int[] uniform(int n, int count) {
        // The count is clamped to 2..n. build only calls this with n >= 2.
        int[] keys = new int[Math.min(n, Math.max(2, count))];
        for (int i = 0; i < keys.length; i++) {
            // The endpoints are always 0 and n - 1. Example: n = 11, count 3 gives 0, 5, 10.
            keys[i] = (int) Math.round((double) (i * (n - 1)) / (keys.length - 1));
        }
        return keys;
    }

    static CameraTrack assemble(PathFrames frames, int[] keys, List<FovKeyframe> fov) {
        List<PathKeyframe> camera = new ArrayList<>(keys.length);
        for (int index : keys) {
            camera.add(frames.keyframe(index));
        }
        // The span comes from the frames, not the chosen keys, so it covers the whole path.
        return new CameraTrack(frames.firstTick(), frames.lastTick(), camera, fov);
    }

    /** FOV keyframes: the first pose, every pose whose FOV moved more than
     * {@link #FOV_STEP_DEGREES} from the last emitted value, and the last tick. */
    public static List<FovKeyframe> fovKeys(List<TickPose> poses) {
        List<FovKeyframe> keys = new ArrayList<>();
        // getFirst throws on an empty list, so poses must be non-empty.
        float current = (float) poses.getFirst().fov();
        keys.add(new FovKeyframe(poses.getFirst().tick(), current));
        for (int i = 1; i < poses.size(); i++) {
            float value = (float) poses.get(i).fov();
            // Each FOV is compared with the last emitted value, not the previous pose. A slow
            // drift therefore emits a key once it builds up past 0.05°.
            if (Math.abs(value - current) > FOV_STEP_DEGREES) {
                current = value;
                keys.add(new FovKeyframe(poses.get(i).tick(), current));
            }
        }
        int end = poses.getLast().tick();
        if (keys.getLast().tick() != end) {
            // The closing key repeats the last emitted value, which can differ from the final
            // pose's FOV by up to 0.05°.
            keys.add(new FovKeyframe(end, current));
        }
        return keys;
    }

    /** Whether the track has at least two camera keyframes and a positive span. */
    public boolean usable() {
        return camera.size() >= 2 && endTick > startTick;
    }

    public int durationTicks() {
        return Math.max(0, endTick - startTick);
    }

    public double durationSeconds() {
        // 20 ticks per second, so 10 ticks is 0.5 s.
        return durationTicks() / 20.0; // ticks to seconds: 20 tps
    }
}
