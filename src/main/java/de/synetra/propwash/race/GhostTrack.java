package de.synetra.propwash.race;

import java.util.Arrays;
import java.util.List;

import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/**
 * Die Geisterspur einer Runde.
 *
 * <p>Wir speichern {@link #INTERVAL_NANOS feste Zeitscheiben}: Index {@code i} ist die Pose bei Rundenzeit {@code i} × Intervall.
 * Positionen werden bei der Wiedergabe per Catmull-Rom geglättet, Quaternionen per {@code slerp} interpoliert. Die Spur
 * bringt ihr Bezugssystem ({@link #frame}) und ihr Layout ({@link #layout}) mit.
 */
public final class GhostTrack {

    /** Abtastintervall der Spur. */
    public static final long INTERVAL_NANOS = 50_000_000L;
    /** Maximal gespeicherte Stützstellen (10 Minuten + Endpunkt). */
    public static final int MAX_SAMPLES = 240 * 50 + 1;
    /** Obergrenze der aufgezeichneten Dauer — längere Runden werden hinten abgeschnitten. */
    public static final long MAX_DURATION_NANOS = 10L * 60 * 1000 * 1000 * 1000;

    private final long intervalNanos;
    private final int count;
    private final double[] positions;
    private final float[] rotations;
    private final long lapNanos;
    private final String frame;
    private final int layout;
    /** Das Erscheinungsbild der Geisterdrohne — {@code null}, wenn keins gesetzt ist. */
    private final @Nullable GhostLook look;

    /**
     * pose() reuses this quaternion instead of allocating one per call, so pose() calls on the
     * same instance must not run at the same time.
     */
    private final Quaternionf scratch = new Quaternionf();

    public GhostTrack(long intervalNanos, double[] positions, float[] rotations, long lapNanos,
                      String frame, int layout) {
        this(intervalNanos, positions, rotations, lapNanos, frame, layout, null);
    }

    public GhostTrack(long intervalNanos, double[] positions, float[] rotations, long lapNanos,
                      String frame, int layout, @Nullable GhostLook look) {
        // Three position and four rotation components per sample, so 10 samples need 30 doubles
        // and 40 floats.
        if (intervalNanos <= 0 || positions.length % 3 != 0 || rotations.length != positions.length / 3 * 4)
            throw new IllegalArgumentException("Ungültige Geisterspur");
        int samples = positions.length / 3;
        // The upper bound matches MAX_SAMPLES: 600 s at 50 ms is 12000 intervals plus the end
        // point, 12001 samples.
        if (samples < 2 || samples > MAX_SAMPLES)
            throw new IllegalArgumentException("Geisterspur mit " + samples + " Punkten");
        this.intervalNanos = intervalNanos;
        this.count = samples;
        // Copies, so later changes to the caller's arrays do not reach the track.
        this.positions = positions.clone();
        this.rotations = rotations.clone();
        this.lapNanos = lapNanos;
        // A null frame is stored as an empty string, so frame() never returns null.
        this.frame = frame == null ? "" : frame;
        this.layout = layout;
        this.look = look;
    }

    /**
     * Tastet einen rohen Puffer mit Zeitstempeln auf das feste Raster von {@link #INTERVAL_NANOS} neu ab.
     * {@code null}, falls der Puffer nicht reicht.
     */
    public static @Nullable GhostTrack resample(long[] times, double[] positions, float[] rotations, int rawCount,
                                                long startNanos, long endNanos, long lapNanos,
                                                String frame, int layout) {
        if (rawCount < 1 || endNanos <= startNanos) return null;
        // Longer spans are cut at the end, never compressed.
        long wanted = Math.min(endNanos - startNanos, MAX_DURATION_NANOS);
        int samples = (int) (wanted / INTERVAL_NANOS) + 1;
        // A remainder adds one sample for the exact end. For example, 120 ms gives 120/50 = 2,
        // plus 1, so samples at 0, 50 and 100 ms, then a fourth clamped to 120 ms.
        if (wanted % INTERVAL_NANOS != 0 && samples < MAX_SAMPLES) samples++; // Endpunkt ohne Ganzzahl-Rand
        if (samples < 2) return null;

        double[] outPos = new double[samples * 3];
        float[] outRot = new float[samples * 4];
        Quaternionf qa = new Quaternionf();
        Quaternionf qb = new Quaternionf();
        int cursor = 0;
        for (int i = 0; i < samples; i++) {
            // Clamped so the last sample lands on the end time, not past it.
            long t = Math.min(startNanos + (long) i * INTERVAL_NANOS, startNanos + wanted);
            // fortschreitend über den Puffer gehen (Abtastzeiten wachsen monoton)
            while (cursor + 1 < rawCount && times[cursor + 1] <= t) cursor++;
            int lo = cursor;
            // Past the last raw sample lo equals hi, so the last pose is held.
            int hi = Math.min(cursor + 1, rawCount - 1);
            double u = 0;
            // Equal timestamps would divide by zero, so u stays 0 for them.
            if (hi != lo && times[hi] > times[lo] && t > times[lo])
                u = Math.min(1.0, (double) (t - times[lo]) / (times[hi] - times[lo]));
            for (int k = 0; k < 3; k++) {
                double a = positions[lo * 3 + k], b = positions[hi * 3 + k];
                outPos[i * 3 + k] = a + (b - a) * u;
            }
            qa.set(rotations[lo * 4], rotations[lo * 4 + 1], rotations[lo * 4 + 2], rotations[lo * 4 + 3]);
            qb.set(rotations[hi * 4], rotations[hi * 4 + 1], rotations[hi * 4 + 2], rotations[hi * 4 + 3]);
            // The result replaces qa, which is read out below.
            qa.slerp(qb, (float) u);
            outRot[i * 4] = qa.x;
            outRot[i * 4 + 1] = qa.y;
            outRot[i * 4 + 2] = qa.z;
            outRot[i * 4 + 3] = qa.w;
        }
        // Resampled tracks carry no look.
        return new GhostTrack(INTERVAL_NANOS, outPos, outRot, lapNanos, frame, layout);
    }

    public long intervalNanos() {
        return intervalNanos;
    }

    public int samples() {
        return count;
    }

    public long durationNanos() {
        // Two samples at 50 ms give 50 ms, and 12001 samples give 600 s.
        return (count - 1) * intervalNanos;
    }

    public long lapNanos() {
        return lapNanos;
    }

    public String frame() {
        return frame;
    }

    public int layout() {
        return layout;
    }

    public @Nullable GhostLook look() {
        return look;
    }

    public double x(int sample) {
        return positions[sample * 3];
    }

    public double y(int sample) {
        return positions[sample * 3 + 1];
    }

    public double z(int sample) {
        return positions[sample * 3 + 2];
    }

    /** Komponente {@code component} (0..3) der Ausrichtung an Stützstelle {@code sample}. */
    public float rotation(int sample, int component) {
        return rotations[sample * 4 + component];
    }

    double[] positions() {
        return positions;
    }

    float[] rotations() {
        return rotations;
    }

    /** Dieselbe Spur mit anderer Rundenzeit, anderem Bezugssystem und Layout. */
    public GhostTrack withLap(long lapNanos, String frame, int layout) {
        return new GhostTrack(intervalNanos, positions, rotations, lapNanos, frame, layout, look);
    }

    /** Dieselbe Spur mit (neuem) Erscheinungsbild; Rundenzeit, Positionen und Ausrichtungen bleiben unberührt. */
    public GhostTrack withLook(@Nullable GhostLook look) {
        return new GhostTrack(intervalNanos, positions, rotations, lapNanos, frame, layout, look);
    }

    /** Position/Ausrichtung bei Rundenzeit {@code lapTime} — Position geglättet über vier Stützstellen (Catmull-Rom),
     *  Ausrichtung per {@code slerp}. {@code false}, wenn die Zeit außerhalb der Spur liegt. */
    public boolean pose(long lapTime, double[] position, Quaternionf rotation) {
        // Outside [0, duration] the output arguments are left untouched.
        if (lapTime < 0 || lapTime > durationNanos()) return false;
        // At exactly durationNanos i is the last sample, j equals i and u is 0.
        int i = (int) Math.min(count - 1, lapTime / intervalNanos);
        int j = Math.min(count - 1, i + 1);
        double u = j == i ? 0 : (double) (lapTime - i * intervalNanos) / intervalNanos;
        // At both ends the missing neighbour is replaced by the end sample itself.
        int p = Math.max(0, i - 1);
        int n = Math.min(count - 1, j + 1);
        for (int k = 0; k < 3; k++)
            position[k] = catmullRom(positions[p * 3 + k], positions[i * 3 + k], positions[j * 3 + k], positions[n * 3 + k], u);
        rotation.set(rotations[i * 4], rotations[i * 4 + 1], rotations[i * 4 + 2], rotations[i * 4 + 3]);
        if (j != i) rotation.slerp(scratch.set(rotations[j * 4], rotations[j * 4 + 1],
                rotations[j * 4 + 2], rotations[j * 4 + 3]), (float) u);
        return true;
    }

    /** Catmull-Rom durch {@code p1}/{@code p2}. */
    private static double catmullRom(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t;
        double t3 = t2 * t;
        // Gives p1 at t = 0 and p2 at t = 1, so the curve passes through every sample. Between
        // samples it may overshoot.
        return 0.5 * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2
                + (3 * p1 - p0 - 3 * p2 + p3) * t3);
    }

    /**
     * Zwischenzeiten dieser Spur an den Kursorten — gewonnen durch Segment-Durchgänge auf den Stützstellen.
     * Index 0 = Rundenzeit, sonst Zeitpunkt des Durchgangs ab Spurbeginn. {@code -1} = Ort wurde nicht passiert;
     * {@link #completeSplits} prüft die Vollständigkeit.
     */
    public long[] splits(List<GateGeometry> gates) {
        long[] splits = new long[gates.size()];
        Arrays.fill(splits, -1);
        if (gates.isEmpty()) return splits;
        // Gate 0 is the start/finish and gets the lap time below. Scanning starts at gate 1. With
        // one gate nothing is scanned.
        int gate = gates.size() > 1 ? 1 : 0;
        int stage = 0;
        // The scan ends once the last gate is passed and the index wraps back to 0.
        for (int i = 1; i < count && gate > 0; i++) {
            double from = 0;
            while (gate > 0) {
                GateGeometry geometry = gates.get(gate);
                // A negative result means no crossing in the rest of this segment.
                double t = crossingAfter(geometry, stage, i, from);
                if (t < 0) break;
                // Later stages and gates are only searched after the previous crossing, which
                // keeps them in order within one segment.
                from = t;
                stage++;
                if (stage >= geometry.kind().stages()) {
                    // Segment i runs from sample i-1 to i. For example, i = 5 and t = 0.4 gives
                    // 4.4 × 50 ms = 220 ms.
                    splits[gate] = Math.round(((i - 1) + t) * intervalNanos);
                    gate = (gate + 1) % gates.size();
                    stage = 0;
                }
                // Applies to the geometry just handled, even after the gate index has moved on.
                if (geometry.gate()) break; // bei Toren nur ein Durchgang je Segment
            }
        }
        splits[0] = lapNanos;
        return splits;
    }

    /** Frühester Durchgang durch {@code stage} von {@code geometry} auf dem Segment {@code i-1}→{@code i},
     *  ab Segment-Bruchteil {@code from}; negativ, wenn es keinen gibt. */
    private double crossingAfter(GateGeometry geometry, int stage, int i, double from) {
        double x0 = x(i - 1), y0 = y(i - 1), z0 = z(i - 1);
        double x1 = x(i), y1 = y(i), z1 = z(i);
        if (from > 0) {
            x0 += (x1 - x0) * from;
            y0 += (y1 - y0) * from;
            z0 += (z1 - z0) * from;
            double u = geometry.stageCrossing(stage, x0, y0, z0, x1, y1, z1);
            // Maps the fraction of the shortened segment back to the whole one. From 0.5 and u 0.5
            // gives 0.75.
            return u < 0 ? u : from + (1 - from) * u;
        }
        return geometry.stageCrossing(stage, x0, y0, z0, x1, y1, z1);
    }

    /** Ob es Zwischenzeiten gibt und alle bestimmt sind (keine ist negativ). */
    public static boolean completeSplits(long[] splits) {
        for (long split : splits) {
            if (split < 0) return false;
        }
        // An empty array counts as incomplete.
        return splits.length > 0;
    }
}
