package de.synetra.propwash.drone.client.render;

import java.util.Arrays;

/**
 * Convex-hull reduction of a point cloud to a smaller point set, plus helpers that turn a revolved
 * profile into hull points.
 */
public final class HullMath {
    private HullMath() {
    }

    /// Deduplicates the points and, when more than {@code maxPoints} remain, reduces them to the
    /// support points along {@code directions} evenly spread directions (plus the six axes). Points
    /// are flattened `(x, y, z)` triples.
    public static float[] reduce(float[] points, int maxPoints, int directions) {
        // Duplicates are removed before the size test, so a cloud that only looks large because of
        // repeated points is returned without reduction.
        float[] unique = unique(points);
        if (unique.length / 3 <= maxPoints) {
            return unique;
        }
        return support(unique, directions);
    }

    /// Drops duplicate points (quantized to a 1/50 grid); the result is in sorted key order.
    public static float[] unique(float[] points) {
        int count = points.length / 3;
        long[] keys = new long[count];
        for (int i = 0; i < count; i++) {
            long key = key(points[i * 3]);
            // Each coordinate takes 21 bits, so three fit in 63 bits and the key stays
            // non-negative. Values beyond about ±20971 (2^20 / 50) are clamped, and points past
            // that range can share a key.
            key = (key << 21) | key(points[i * 3 + 1]);
            key = (key << 21) | key(points[i * 3 + 2]);
            keys[i] = key;
        }
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) {
            order[i] = i;
        }
        // The object sort is stable, so among points with equal keys the one with the lowest input
        // index comes first and is the one kept.
        Arrays.sort(order, (a, b) -> Long.compare(keys[a], keys[b]));
        float[] out = new float[points.length];
        int size = 0;
        long last = 0L;
        for (int n = 0; n < count; n++) {
            int i = order[n];
            // The first point is always kept, so the starting value of last can never be mistaken
            // for a real key.
            if (n > 0 && keys[i] == last) {
                continue;
            }
            last = keys[i];
            out[size++] = points[i * 3];
            out[size++] = points[i * 3 + 1];
            out[size++] = points[i * 3 + 2];
        }
        return Arrays.copyOf(out, size);
    }

    private static long key(float value) {
        // Example: 0.013 and 0.017 both give round(0.65) = round(0.85) = 1, so they share a key.
        // The 2^20 offset makes negative coordinates non-negative.
        long q = Math.round(value * 50.0) + (1L << 20);
        return Math.max(0, Math.min((1L << 21) - 1, q));
    }

    /// Support points: for each direction (a golden-angle spiral over the sphere, then the six axes)
    /// the most extreme point along it is kept. A point picked by several directions appears once.
    public static float[] support(float[] points, int directions) {
        int count = points.length / 3;
        if (count == 0) {
            return points;
        }
        boolean[] keep = new boolean[count];
        // This is the golden angle, about 2.39996 rad (137.5°), which spreads the spiral's
        // longitudes evenly.
        double golden = Math.PI * (3.0 - Math.sqrt(5.0));
        int total = directions + 6;
        for (int d = 0; d < total; d++) {
            float dx;
            float dy;
            float dz;
            if (d < directions) {
                // Heights sit at the centres of equal bands from top to bottom. With 4 directions
                // y is 0.75, 0.25, -0.25, -0.75. With 0 directions only the axes are used and this
                // branch never divides.
                double y = 1.0 - 2.0 * (d + 0.5) / directions;
                // Rounding can push 1 - y² slightly below zero, which would make sqrt return NaN.
                double r = Math.sqrt(Math.max(0.0, 1.0 - y * y));
                double a = golden * d;
                dx = (float) (Math.cos(a) * r);
                dy = (float) y;
                dz = (float) (Math.sin(a) * r);
            } else {
                // Offsets 0..5 give +X, -X, +Y, -Y, +Z, -Z.
                int axis = (d - directions) / 2;
                float sign = ((d - directions) % 2) == 0 ? 1.0f : -1.0f;
                dx = axis == 0 ? sign : 0.0f;
                dy = axis == 1 ? sign : 0.0f;
                dz = axis == 2 ? sign : 0.0f;
            }
            int best = 0;
            float bestDot = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < count; i++) {
                float dot = dx * points[i * 3] + dy * points[i * 3 + 1] + dz * points[i * 3 + 2];
                // The comparison is strict, so on a tie the lowest index wins.
                if (dot > bestDot) {
                    bestDot = dot;
                    best = i;
                }
            }
            keep[best] = true;
        }
        // Kept points stay in input order, and there are at most directions + 6 of them.
        float[] out = new float[points.length];
        int size = 0;
        for (int i = 0; i < count; i++) {
            if (!keep[i]) {
                continue;
            }
            out[size++] = points[i * 3];
            out[size++] = points[i * 3 + 1];
            out[size++] = points[i * 3 + 2];
        }
        return Arrays.copyOf(out, size);
    }

    /// Outer silhouette of a revolved part. Input is `(r, y, 0)` triples of the cross-section; the
    /// result keeps the points that are extreme along `directions` directions spread over the half
    /// circle facing outward (from straight down to straight up). Output is `(r, y)` pairs in input
    /// order.
    public static float[] outline(float[] profile, int directions) {
        int count = profile.length / 3;
        if (count == 0) {
            return new float[0];
        }
        boolean[] keep = new boolean[count];
        for (int d = 0; d < directions; d++) {
            // With one direction only straight outward (+r) is used. With 3 directions the angles
            // are -90°, 0° and 90°.
            double angle = directions == 1 ? 0.0 : -Math.PI / 2.0 + Math.PI * d / (directions - 1);
            float dr = (float) Math.cos(angle);
            float dy = (float) Math.sin(angle);
            int best = 0;
            float bestDot = Float.NEGATIVE_INFINITY;
            for (int i = 0; i < count; i++) {
                float dot = dr * profile[i * 3] + dy * profile[i * 3 + 1];
                if (dot > bestDot) {
                    bestDot = dot;
                    best = i;
                }
            }
            keep[best] = true;
        }
        float[] out = new float[2 * count];
        int size = 0;
        for (int i = 0; i < count; i++) {
            if (!keep[i]) {
                continue;
            }
            out[size++] = profile[i * 3];
            out[size++] = profile[i * 3 + 1];
        }
        return Arrays.copyOf(out, size);
    }

    /// Revolves an outline about the y axis into polygonal rings. Each ring's vertices are scaled by
    /// `1 / cos(pi/sides)` so the polygon's edges are tangent to the circle of the outline radius and
    /// the ring encloses that circle. A radius below 0.001 becomes a single point on the axis.
    public static float[] rings(float[] outline, int ringPoints) {
        int count = outline.length / 2;
        // Sized for every point being a full ring. Points on the axis add only one vertex, so the
        // array is trimmed at the end.
        float[] out = new float[count * ringPoints * 3];
        int size = 0;
        // Example: 4 sides give 1/cos(45°) ≈ 1.414 and 8 sides give ≈ 1.082. The factor is
        // positive and finite only for ringPoints ≥ 3.
        double stretch = 1.0 / Math.cos(Math.PI / ringPoints);
        for (int i = 0; i < count; i++) {
            float radius = outline[i * 2];
            float y = outline[i * 2 + 1];
            // A full ring here would only repeat the axis point ringPoints times.
            if (radius < 0.001f) {
                out[size++] = 0.0f;
                out[size++] = y;
                out[size++] = 0.0f;
                continue;
            }
            for (int k = 0; k < ringPoints; k++) {
                double a = 2.0 * Math.PI * k / ringPoints;
                out[size++] = (float) (Math.cos(a) * radius * stretch);
                out[size++] = y;
                out[size++] = (float) (Math.sin(a) * radius * stretch);
            }
        }
        return Arrays.copyOf(out, size);
    }
}
