package de.synetra.propwash.guide.training;

import de.synetra.propwash.race.GateGeometry;
import de.synetra.propwash.race.GateMount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Eine in die Welt gesetzte {@link Lesson}: loest die lokalen Koordinaten und Laengen der Lektion
 * ueber den {@link TrainingFrame} in Welt-Koordinaten auf und haelt die Ringe als
 * {@link GateGeometry} sowie die Hoehen der Landeplaetze.
 */
public final class Course {

    /**
     * Toleranz in Welt-Bloecken ueber die Lektionsgrenzen hinaus, bevor der Kurs als verlassen gilt.
     */
    public static final double LEAVE_MARGIN = 24.0;

    private final Lesson lesson;
    private final TrainingFrame frame;
    private final TrainingScale scale;
    private final List<GateGeometry> rings;
    private final double[] padHeights;

    /**
     * The pad height array is always sized to the lesson's pads. A null or shorter argument, or
     * any NaN or infinite entry, falls back to the frame height, and extra entries are ignored.
     */
    public Course(Lesson lesson, TrainingFrame frame, TrainingScale scale, double[] padHeights) {
        this.lesson = lesson;
        this.frame = frame;
        this.scale = scale;
        this.padHeights = new double[lesson.pads().size()];
        for (int i = 0; i < this.padHeights.length; i++) {
            this.padHeights[i] = ((padHeights == null) || (i >= padHeights.length) || !Double.isFinite(padHeights[i]))
                    ? frame.y()
                    : padHeights[i];
        }
        var world = new ArrayList<GateGeometry>();
        for (var ring : lesson.rings()) {
            world.add(geometry(ring, frame));
        }
        this.rings = List.copyOf(world);
    }

    /**
     * Ein Kurs, dessen Landeplaetze alle auf Rahmenhoehe liegen.
     */
    public static Course flat(Lesson lesson, TrainingFrame frame, TrainingScale scale) {
        // This gives the same heights as passing null to the constructor.
        var heights = new double[lesson.pads().size()];
        Arrays.fill(heights, frame.y());
        return new Course(lesson, frame, scale, heights);
    }

    /**
     * Faltet einen Lektions-Ring in eine {@link GateGeometry} in Welt-Einheiten.
     *
     * <p>Stehende Ringe werden an ihrer Unterkante verankert, liegende
     * ({@link GateMount#FLOOR_FLAT}) um die halbe Hoehe gegen die Blickrichtung versetzt.</p>
     */
    public static GateGeometry geometry(Ring ring, TrainingFrame frame) {
        double s = frame.scale();
        double w = ring.width() * s;
        double h = ring.height() * s;
        double depth = 0.25 * s;
        double tube = 0.25 * s;
        float yaw = frame.worldYaw(ring.heading());
        double cx = frame.worldX(ring.x(), ring.z());
        double cy = frame.worldY(ring.y());
        double cz = frame.worldZ(ring.x(), ring.z());
        if (!ring.flat()) {
            // The lesson y is the ring's centre, but GateGeometry takes the lower edge. So at
            // scale 1 a ring 4 high is pushed down by 2 blocks.
            return new GateGeometry(cx, cy - h * 0.5, cz, yaw, w, h, depth, tube, GateMount.STANDING, false);
        }
        // Liegender Ring: Mitte um die halbe Hoehe entlang der Blickrichtung zurueckversetzen.
        var rad = Math.toRadians(yaw);
        // This is the forward unit vector of the yaw: yaw 0 gives (0, 1) and yaw 90 gives (-1, 0).
        // With h 4 at yaw 0, the centre moves 2 blocks toward -z.
        double ux = -Math.sin(rad);
        double uz = Math.cos(rad);
        return new GateGeometry(cx - ux * h * 0.5, cy, cz - uz * h * 0.5, yaw, w, h, depth, tube,
                GateMount.FLOOR_FLAT, false);
    }

    public Lesson lesson() {
        return lesson;
    }

    public TrainingFrame frame() {
        return frame;
    }

    public TrainingScale scale() {
        return scale;
    }

    /** Alle Ringe in Flugreihenfolge, bereits in Welt-Einheiten. */
    public List<GateGeometry> rings() {
        return rings;
    }

    /** Der Abschnitt {@code [from, to)}, auf die Grenzen der Ringliste geklemmt. */
    public List<GateGeometry> rings(int from, int to) {
        // Clamping tolerates out-of-range ends, but from must still not exceed the clamped end or
        // subList throws. The result is a read-only view of the immutable list.
        return rings.subList(Math.max(0, from), Math.min(rings.size(), to));
    }

    /** Die Hoehe des Landeplatzes in Welt-Bloecken; ausserhalb des Bereichs die Rahmenhoehe. */
    public double padHeight(int pad) {
        return ((pad >= 0) && (pad < padHeights.length)) ? padHeights[pad] : frame.y();
    }

    public double[] padHeights() {
        return padHeights.clone();
    }

    /**
     * Unlike padHeight, these pad accessors throw for an index outside the lesson's pads.
     */
    public double padX(int pad) {
        var p = lesson.pads().get(pad);
        return frame.worldX(p.x(), p.z());
    }

    public double padZ(int pad) {
        var p = lesson.pads().get(pad);
        return frame.worldZ(p.x(), p.z());
    }

    public double padRadius(int pad) {
        return frame.length(lesson.pads().get(pad).radius());
    }

    public double padDistance(int pad, double x, double z) {
        return Math.hypot(x - padX(pad), z - padZ(pad));
    }

    /** Ob die Position in der bezeichneten Lektions-Zone liegt. */
    public boolean inZone(int zone, double x, double y, double z) {
        var box = lesson.zones().get(zone);
        return box.contains(frame.localX(x, z), frame.localY(y), frame.localZ(x, z));
    }

    public double zoneCenterX(int zone) {
        var box = lesson.zones().get(zone);
        return frame.worldX(box.centerX(), box.centerZ());
    }

    public double zoneCenterY(int zone) {
        return frame.worldY(lesson.zones().get(zone).centerY());
    }

    public double zoneCenterZ(int zone) {
        var box = lesson.zones().get(zone);
        return frame.worldZ(box.centerX(), box.centerZ());
    }

    public double markerX(int marker) {
        var m = lesson.markers().get(marker);
        return frame.worldX(m.x(), m.z());
    }

    public double markerZ(int marker) {
        var m = lesson.markers().get(marker);
        return frame.worldZ(m.x(), m.z());
    }

    public double markerHeight(int marker) {
        return frame.length(lesson.markers().get(marker).height());
    }

    public double pylonX(int pylon) {
        var p = lesson.pylons().get(pylon);
        return frame.worldX(p.x(), p.z());
    }

    public double pylonZ(int pylon) {
        var p = lesson.pylons().get(pylon);
        return frame.worldZ(p.x(), p.z());
    }

    public double pylonHeight(int pylon) {
        return frame.length(lesson.pylons().get(pylon).height());
    }

    /**
     * Ob die Position mehr als {@link #LEAVE_MARGIN} Bloecke ausserhalb der
     * {@link Lesson#bounds() Lektionsgrenzen} liegt.
     */
    public boolean outside(double x, double y, double z) {
        double[] b = lesson.bounds();
        double margin = LEAVE_MARGIN;
        // Local offsets are multiplied by the scale, so the margin stays a fixed 24 world blocks
        // whatever the scale. Bounds hold minimum x, y, z at 0 to 2 and maximum at 3 to 5. With
        // scale 2 and maximum x 10, the limit is a scaled offset of 44.
        double lx = frame.localX(x, z) * frame.scale();
        double ly = frame.localY(y) * frame.scale();
        double lz = frame.localZ(x, z) * frame.scale();
        double s = frame.scale();
        return lx < b[0] * s - margin
                || lx > b[3] * s + margin
                || ly > b[4] * s + margin
                || ly < b[1] * s - margin
                || lz < b[2] * s - margin
                || lz > b[5] * s + margin;
    }

    /**
     * Ob ein Koerper mit {@code radius} den Rahmen des Rings beruehrt, statt sauber durch die
     * Oeffnung zu fliegen.
     */
    public static boolean touches(GateGeometry ring, double x, double y, double z, double radius) {
        // Bodies outside the ring's depth slab or its outer rectangle are rejected first. upOff
        // runs from the lower edge at 0 to the top at height.
        double toward = ring.signedDistance(x, y, z);
        if (Math.abs(toward) > ring.depth() * 0.5 + radius) {
            return false;
        }
        double sideOff = ring.localSide(x, y, z);
        double upOff = ring.localUp(x, y, z);
        double halfWidth = ring.width() * 0.5;
        if ((Math.abs(sideOff) > halfWidth + radius)
                || (upOff < -radius)
                || (upOff > ring.height() + radius)
        ) {
            return false;
        }
        // The opening shrinks by the frame thickness and by the body radius. Width 4, frame 0.25
        // and radius 0.3 leave a clear half width of 1.45.
        double insideHalf = halfWidth - ring.frame();
        boolean clearlyInside = (Math.abs(sideOff) < insideHalf - radius)
                && (upOff > ring.frame() + radius)
                && (upOff < ring.height() - ring.frame() - radius);
        return !clearlyInside;
    }
}
