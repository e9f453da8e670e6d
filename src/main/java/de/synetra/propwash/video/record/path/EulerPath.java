package de.synetra.propwash.video.record.path;

import java.util.ArrayList;
import java.util.List;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.jspecify.annotations.Nullable;

/**
 * Continuous camera angles for a rotation track. Each key starts from the canonical angles of its
 * rotation; when interpolating into them from the previous key strays more than
 * {@link #GOOD_ENOUGH_DEGREES} from the true rotation, shifted representatives are searched for a
 * cheaper one.
 */
public final class EulerPath {

    /** Worst acceptable interpolated-vs-true angle, degrees. */
    public static final double GOOD_ENOUGH_DEGREES = 0.5;

    /** Shift resolution when searching. */
    public static final double STEP_DEGREES = 0.5;

    /** The largest shift searched. */
    public static final double MAX_SHIFT_DEGREES = 90.0;

    /** How far a candidate's own rotation may be from the target in the first search pass. */
    public static final double KEYFRAME_LIMIT_DEGREES = 2.0;

    /** Above this cost after the first pass, a second pass without the tight limit is run. */
    public static final double TWIST_DEGREES = 45.0;

    /** Interior sample positions along a segment used to gate it. */
    private static final double[] PROBES = {0.25, 0.5, 0.75};

    private EulerPath() {}

    /** The canonical angles everywhere. */
    public static List<CameraAngles> canonical(List<? extends Quaterniondc> rotations) {
        List<CameraAngles> out = new ArrayList<>(rotations.size());
        for (Quaterniondc rotation : rotations) {
            out.add(CameraAngles.of(rotation));
        }
        return out;
    }

    /** Continuous angles for the whole rotation track, each key chosen against its predecessor. */
    public static List<CameraAngles> continuous(List<? extends Quaterniondc> rotations) {
        List<CameraAngles> out = new ArrayList<>(rotations.size());
        CameraAngles previous = null;
        Quaterniondc previousTrue = null;
        for (Quaterniondc rotation : rotations) {
            CameraAngles chosen = next(previous, previousTrue, rotation);
            out.add(chosen);
            previous = chosen;
            previousTrue = rotation;
        }
        return out;
    }

    /** One step of the chain: the choice is path-dependent, so the pass carries it. */
    public static CameraAngles next(
            @Nullable CameraAngles previous,
            @Nullable Quaterniondc previousTrue,
            Quaterniondc rotation
    ) {
        CameraAngles canonical = CameraAngles.of(rotation);
        // The first key, or a step without a predecessor, always takes the canonical angles.
        return previous == null || previousTrue == null ? canonical
                : choose(previous, previousTrue, canonical, rotation);
    }

    private record Choice(CameraAngles angles, double cost) {}

    /** The canonical angles unless a shifted representative interpolates noticeably better. */
    static CameraAngles choose(
            CameraAngles from,
            Quaterniondc fromTrue,
            CameraAngles canonical,
            Quaterniondc target
    ) {
        double canonicalCost = cost(from, fromTrue, canonical, target);
        // The search is skipped whenever the canonical angles are already within 0.5°.
        if (canonicalCost <= GOOD_ENOUGH_DEGREES) {
            return canonical;
        }
        // Two passes: first only candidates close to the target, then, if that is still too
        // costly, any candidate.
        Choice choice = search(from, fromTrue, canonical, target,
                new Choice(canonical, canonicalCost), KEYFRAME_LIMIT_DEGREES);
        // The second pass starts from the first pass's best, so its result is never more costly.
        // Its 180° limit admits candidates far from the target.
        if (choice.cost() > TWIST_DEGREES) {
            choice = search(from, fromTrue, canonical, target, choice, 180.0);
        }
        return choice.angles();
    }

    private static Choice search(
            CameraAngles from,
            Quaterniondc fromTrue,
            CameraAngles canonical,
            Quaterniondc target,
            Choice start,
            double keyframeLimit
    ) {
        // The second shift follows the first one, negated when the canonical pitch is negative.
        double rollSign = canonical.pitch() >= 0.0 ? 1.0 : -1.0;
        Choice best = start;
        // 90 / 0.5 = 180 steps, each tried in both directions: 360 candidates per pass.
        int steps = (int) Math.round(MAX_SHIFT_DEGREES / STEP_DEGREES);
        for (int step = 1; step <= steps; step++) {
            // At each step, -shift is tried before +shift, so on a tie the negative direction
            // wins.
            for (int direction = -1; direction <= 1; direction += 2) {
                double shift = direction * step * STEP_DEGREES;
                CameraAngles candidate = canonical.shifted(shift, rollSign * shift);
                // Skip candidates whose own rotation is too far from the target.
                if (CameraAngles.degreesBetween(candidate.rotation(), target) > keyframeLimit) {
                    continue;
                }
                double c = cost(from, fromTrue, candidate, target);
                // Ties keep the smaller shift.
                if (c < best.cost() - 1e-9) {
                    // Only an improvement greater than 1e-9 replaces the best. Because steps
                    // ascend, the smallest shift wins near-ties.
                    best = new Choice(candidate, c);
                }
            }
        }
        return best;
    }

    /**
     * How far the interpolated segment strays from the true rotations: the endpoint plus
     * interior samples.
     */
    public static double cost(
            CameraAngles from,
            Quaterniondc fromTrue,
            CameraAngles to,
            Quaterniondc target
    ) {
        // The endpoint's own error counts as well, not just the interior of the segment.
        double worst = CameraAngles.degreesBetween(to.rotation(), target);
        // One instance is reused across probes so no allocation happens per sample.
        Quaterniond truth = new Quaterniond();
        for (double t : PROBES) {
            // Truth is a slerp between the true rotations; the candidate is lerped in angle space.
            fromTrue.slerp(target, t, truth);
            worst = Math.max(worst, CameraAngles.degreesBetween(
                    from.lerpShortest(to, t).rotation(), truth));
        }
        return worst;
    }

    /** Worst interpolation error of an emitted angle track, {@code substeps} interior samples per segment. */
    public static double worstInterpolationError(
            List<? extends Quaterniondc> rotations,
            List<CameraAngles> angles,
            int substeps
    ) {
        double worst = 0.0;
        Quaterniond truth = new Quaterniond();
        for (int i = 0; i < angles.size(); i++) {
            // rotations must hold at least as many entries as angles.
            worst = Math.max(worst, CameraAngles.degreesBetween(angles.get(i).rotation(), rotations.get(i)));
            if (i + 1 < angles.size()) {
                // With substeps <= 1 only the keys themselves are checked. Example: substeps = 4
                // samples t = 0.25, 0.5, 0.75.
                for (int s = 1; s < substeps; s++) {
                    double t = (double) s / substeps;
                    rotations.get(i).slerp(rotations.get(i + 1), t, truth);
                    worst = Math.max(worst, CameraAngles.degreesBetween(
                            angles.get(i).lerpShortest(angles.get(i + 1), t).rotation(), truth));
                }
            }
        }
        return worst;
    }
}
