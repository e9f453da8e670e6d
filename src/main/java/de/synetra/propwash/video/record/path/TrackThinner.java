package de.synetra.propwash.video.record.path;

import java.util.Arrays;

import org.joml.Quaterniond;

/**
 * Incremental keyframe simplification for camera tracks.
 *
 * <p>Callers can append frames and call {@link #advance()} after each batch. The current keyframe
 * count is visible through {@link #keyframes()} while the pass is running, and
 * {@link #finish(boolean)} completes the pass and returns the kept frame indices.
 *
 * <p>Each input sample is first tested against a straight segment from the current anchor to the
 * sample. As soon as that chord would violate the tolerance, or the segment would grow beyond
 * {@link Simplification#span()} samples, the last fitting sample becomes a candidate knot and the
 * sample that broke the chord starts the next candidate segment.</p>
 *
 * <p>Once a candidate segment has a following candidate, it is refined: the
 * {@link FlashbackSpline} segment through the four nearby knots is sampled at every original frame,
 * and the segment is split at the worst interior error.</p>
 */
public final class TrackThinner
{
    /** Safety cap on the final verification loop. */
    public static final int MAX_VERIFY_ROUNDS = 64;

    private final PathFrames frames;
    private final Simplification tolerance;
    /**
     * Candidate knot indices from the chord pass. `kept` holds the refined result, in ascending
     * frame order.
     */
    private final IntArray first = new IntArray();
    private final IntArray kept = new IntArray();
    /**
     * -1 means no frame has been seen yet. keyframes() and finish() test for it to report an empty
     * track.
     */
    private int processed = -1;
    private int anchor;
    private int reach;
    private int nextSegment;
    private boolean finished;

    public TrackThinner(PathFrames frames, Simplification tolerance)
    {
        this.frames = frames;
        this.tolerance = tolerance;
    }

    public Simplification tolerance()
    {
        return tolerance;
    }

    /**
     * Process every frame the provider currently has available; no future lookahead is required.
     */
    public void advance()
    {
        if (finished) return;
        final int n = frames.size();
        while (processed + 1 < n)
        {
            final int j = ++processed;
            // Frame 0 is always both the first candidate and the first kept knot, and it anchors
            // the first chord.
            if (j == 0)
            {
                first.add(0);
                kept.add(0);
                anchor = reach = 0;
                continue;
            }
            step(j);
        }
        // A segment is refined only once the candidate after it exists, because the spline needs
        // that following knot as its fourth control point.
        while (nextSegment + 2 < first.size())
        {
            refine(first.get(nextSegment), first.get(nextSegment + 1), first.get(nextSegment + 2));
            nextSegment++;
        }
    }

    private void step(int j)
    {
        // An adjacent sample has no interior frames, so it always fits. Longer chords must also
        // stay within span() samples.
        if (j == anchor + 1 || (j - anchor <= tolerance.span() && fits(anchor, j)))
        {
            reach = j;
            return;
        }
        // The last sample that fitted becomes a knot and the new anchor. The sample that broke the
        // chord becomes the end of the next open segment.
        first.add(reach);
        anchor = reach;
        reach = j;
    }

    /** Current keyframe count for streamed callers (final only after {@link #finish}). */
    public int keyframes()
    {
        if (processed < 0)
        {
            return 0;
        }
        if (finished)
        {
            return kept.size();
        }
        // These are candidates not yet handed to refine(), plus the open segment's end if it has
        // one. The count can still rise when refinement splits segments.
        final int pending = first.size() - 1 - nextSegment;
        return kept.size() + pending + (reach > anchor ? 1 : 0);
    }

    public int[] finish(boolean verify)
    {
        advance();
        if (finished || processed < 0) return kept.toArray();
        // Closes the open segment so its end becomes a knot too.
        if (reach > anchor)
        {
            first.add(reach);
            anchor = reach;
        }
        while (nextSegment + 1 < first.size())
        {
            final int a = first.get(nextSegment);
            final int b = first.get(nextSegment + 1);
            // The last segment has no following knot, so its own end stands in for it.
            final int q = nextSegment + 2 < first.size() ? first.get(nextSegment + 2) : b;
            refine(a, b, q);
            nextSegment++;
        }
        finished = true;
        if (verify && !tolerance.off()) verify();
        return kept.toArray();
    }

    /** Final convergence pass: repeatedly verifies retained segments against neighbouring knots. */
    private void verify()
    {
        // Each round adds at most one frame per segment. The cap bounds the work when insertions
        // keep producing new errors.
        for (int round = 0; round < MAX_VERIFY_ROUNDS; round++)
        {
            IntArray next = new IntArray();
            boolean inserted = false;
            int n = kept.size();
            for (int i = 0; i + 1 < n; i++)
            {
                int a = kept.get(i);
                int b = kept.get(i + 1);
                // At the track ends the segment's own endpoint repeats as the missing neighbour.
                int p = i > 0 ? kept.get(i - 1) : a;
                int q = i + 2 < n ? kept.get(i + 2) : b;
                next.add(a);
                long age = worst(p, a, b, q);
                if (age >= 0)
                {
                    next.add((int) age);
                    inserted = true;
                }
            }
            // The loop only appends left ends, so the final knot is added here.
            if (n > 0) next.add(kept.get(n - 1));
            // Adopts the storage of `next`, which is not used afterwards.
            kept.replace(next);
            if (!inserted) return;
        }
    }

    private void refine(int a, int b, int q)
    {
        int size = kept.size();
        // On entry `a` is always the last kept knot, so the entry before it is the spline's
        // preceding control point. With only one knot kept, `a` repeats.
        int p = size >= 2 ? kept.get(size - 2) : a;
        long age = worst(p, a, b, q);
        if (age < 0)
        {
            kept.add(b);
            return;
        }
        int m = (int) age;
        // The left half goes first so that kept stays ascending and its last entry equals `a`
        // again for the right half. `m` lies strictly between a and b, so every call shrinks until
        // b - a < 2.
        refine(a, m, b);
        refine(m, b, q);
    }

    private long worst(int p, int a, int b, int q)
    {
        // Fewer than two steps leaves no interior frame to test.
        if (b - a < 2 || tolerance.off()) return -1;
        PathKeyframe kp = frames.keyframe(p);
        PathKeyframe ka = frames.keyframe(a);
        PathKeyframe kb = frames.keyframe(b);
        PathKeyframe kq = frames.keyframe(q);
        // A frame must exceed 1.5 tolerance units to cause a split. Smaller errors keep the
        // segment whole.
        double worst = 1.5;
        int index = -1;
        /* Angle error already present at the two keyframes themselves is tolerated. */
        double angleBudget = Math.max(
                frames.keyframeAngleError(a), frames.keyframeAngleError(b));
        for (int k = a + 1; k < b; k++)
        {
            FlashbackSpline.Pose estimate = FlashbackSpline.segment(kp, ka, kb, kq, frames.tick(k));
            double error = error(frames, k, estimate, tolerance, angleBudget);
            if (error > worst)
            {
                worst = error;
                index = k;
            }
        }
        // Returns -1 when no frame crossed the threshold, otherwise the index of the worst frame.
        return index;
    }

    /** Combined error: distance plus the angle excess over the allowed budget, both normalised. */
    static double error(PathFrames frames, int k, FlashbackSpline.Pose estimate,
                        Simplification tolerance, double angleBudgetDeg)
    {
        TickPose recorded = frames.pose(k);
        double dx = estimate.x() - recorded.x();
        double dy = estimate.y() - recorded.y();
        double dz = estimate.z() - recorded.z();
        // Worked example: position tolerance 0.2 and a distance of 0.3 give 1.5. Angle tolerance
        // 2, a 5° error and a 2° budget also give 1.5.
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double angle = CameraAngles.degreesBetween(
                estimate.angles().rotation(), frames.rotation(k));
        double angleErr = Math.max(0, angle - angleBudgetDeg);
        // The larger of the two normalised errors decides, so a value of 1 means just at tolerance
        // on one axis.
        return Math.max(distance / tolerance.position(), angleErr / tolerance.angle());
    }

    private boolean fits(int a, int b)
    {
        TickPose pa = frames.pose(a);
        TickPose pb = frames.pose(b);
        CameraAngles aa = frames.angles(a);
        CameraAngles ab = frames.angles(b);
        double span = b - a;
        // Compared against squared distances, which avoids a square root per frame.
        double allowance = tolerance.position() * tolerance.position();
        for (int k = a + 1; k < b; k++)
        {
            double t = (k - a) / span;
            TickPose truth = frames.pose(k);
            double dx = pa.x() + (pb.x() - pa.x()) * t - truth.x();
            double dy = pa.y() + (pb.y() - pa.y()) * t - truth.y();
            double dz = pa.z() + (pb.z() - pa.z()) * t - truth.z();
            if (dx * dx + dy * dy + dz * dz > allowance) return false;
            // Orientation is interpolated along the shorter arc, the same way the chord does for
            // position.
            Quaterniond guess = aa.lerpShortest(ab, t).rotation();
            if (CameraAngles.degreesBetween(guess, frames.rotation(k)) > tolerance.angle()) return false;
        }
        return true;
    }

    static final class IntArray
    {
        private int[] values = new int[64];
        private int size;

        void add(int value)
        {
            // Capacity doubles: 64, 128, 256 and so on.
            if (size == values.length) values = java.util.Arrays.copyOf(values, size * 2);
            values[size++] = value;
        }

        int get(int index)
        {
            return values[index];
        }

        int size()
        {
            return size;
        }

        int[] toArray()
        {
            return java.util.Arrays.copyOf(values, size);
        }

        void replace(IntArray other)
        {
            // Shares other's array instead of copying it.
            values = other.values;
            size = other.size;
        }
    }
}
