package de.synetra.propwash.guide.layout;

/**
 * Achsparalleles Rechteck, beschrieben durch die Ecken {@code (x0, y0)} und {@code (x1, y1)}.
 */
public record LabelRect(float x0, float y0, float x1, float y1) {

    /** Rechteck aus linker Kante, oberer Kante und Größe. */
    public static LabelRect of(float x, float y, float width, float height) {
        return new LabelRect(x, y, x + width, y + height);
    }

    public float width() {
        return x1 - x0;
    }

    public float height() {
        return y1 - y0;
    }

    public float area() {
        // Each side is clamped, so an inverted rectangle reports 0 rather than a negative area or
        // a product of two negatives.
        return Math.max(0f, width()) * Math.max(0f, height());
    }

    public float centerX() {
        return (x0 + x1) * 0.5f;
    }

    public float centerY() {
        return (y0 + y1) * 0.5f;
    }

    /** Gleich großes Rechteck, verschoben, sodass die Ecke {@code (x0, y0)} in {@code (x, y)} liegt. */
    public LabelRect at(float x, float y) {
        return new LabelRect(x, y, x + width(), y + height());
    }

    /** Allseitig um {@code margin} aufgeblasen (negativ = schrumpfen). */
    public LabelRect grown(float margin) {
        return new LabelRect(x0 - margin, y0 - margin, x1 + margin, y1 + margin);
    }

    /**
     * Echter Flächenüberlapp mit {@code other}, das dafür allseitig um {@code gap} erweitert gilt; bloßes
     * Berühren der Kanten zählt nicht.
     */
    public boolean overlaps(LabelRect other, float gap) {
        // The comparisons are strict, so rectangles that only touch do not count at a gap of 0.
        // The gap widens only other; a negative gap lets slight overlaps pass.
        return x0 < other.x1 + gap && x1 > other.x0 - gap
                && y0 < other.y1 + gap && y1 > other.y0 - gap;
    }

    /** Flächeninhalt der Überschneidung mit {@code other}, null bei Berührung oder Abstand. */
    public float overlap(LabelRect other) {
        float w = Math.min(x1, other.x1) - Math.max(x0, other.x0);
        float h = Math.min(y1, other.y1) - Math.max(y0, other.y0);
        // Width and height are checked separately so that two negative extents cannot multiply
        // into a positive area.
        return w > 0f && h > 0f ? w * h : 0f;
    }

    /** Punkt im Rechteck (mit {@code margin} Luft an jeder Seite, negativ = Rand enger). */
    public boolean contains(float x, float y, float margin) {
        return x >= x0 - margin && x <= x1 + margin && y >= y0 - margin && y <= y1 + margin;
    }

    /** Dieses Rechteck liegt vollständig innerhalb von {@code outer} (mit {@code tolerance} Luft an den Kanten). */
    public boolean within(LabelRect outer, float tolerance) {
        return x0 >= outer.x0 - tolerance && y0 >= outer.y0 - tolerance
                && x1 <= outer.x1 + tolerance && y1 <= outer.y1 + tolerance;
    }

    /** Nächstliegende horizontale Koordinate innerhalb des Rechtecks (außerhalb: die nähere Kante). */
    public float nearestX(float x) {
        // Math.clamp throws IllegalArgumentException when x0 > x1, so this fails on an inverted
        // rectangle.
        return Math.clamp(x, x0, x1);
    }

    /** Nächstliegende vertikale Koordinate innerhalb des Rechtecks (außerhalb: die nähere Kante). */
    public float nearestY(float y) {
        return Math.clamp(y, y0, y1);
    }

    /** Abstand vom Punkt {@code (x, y)} zum Rechteck, null, wenn der Punkt darin liegt. */
    public float distance(float x, float y) {
        float dx = nearestX(x) - x;
        float dy = nearestY(y) - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Trifft die Strecke von {@code (ax, ay)} nach {@code (bx, by)} das Rechteck? Clipping nach
     * Liang-Barsky über die vier Kanten.
     */
    public boolean crosses(float ax, float ay, float bx, float by) {
        float t0 = 0f;
        float t1 = 1f;
        float dx = bx - ax;
        float dy = by - ay;
        // The pairs stand for the left, right, top and bottom edges. For (-1,0.5)→(2,0.5) against
        // the unit square, the left edge gives t0 = 1/3 and the right edge gives t1 = 2/3, so it
        // hits.
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {ax - x0, x1 - ax, ay - y0, y1 - ay};
        for (int i = 0; i < 4; i++) {
            // A zero p means the segment runs parallel to that edge. It misses if it lies outside
            // that edge, and otherwise that edge sets no limit. A zero-length segment becomes an
            // inclusive point test.
            if (p[i] == 0f) {
                if (q[i] < 0f) {
                    return false; // Parallel zur Kante und außerhalb
                }
                continue;
            }
            float r = q[i] / p[i];
            // Entering edges (p < 0) raise t0 and leaving edges lower t1. An empty interval means
            // no hit.
            if (p[i] < 0f) {
                t0 = Math.max(t0, r);
            } else {
                t1 = Math.min(t1, r);
            }
            if (t0 > t1) {
                return false;
            }
        }
        // Boundary contact counts as a hit here, unlike in overlaps.
        return true;
    }
}
