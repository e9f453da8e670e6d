/*
 * Describes a training exercise as an immutable record that a Builder assembles step by step.
 * Geometry (rings, zones, pads, markers, pylons) is added first, because each goal method looks
 * its ring, zone or pad up by list index right away and appends waypoints to the recommended path.
 * build() checks that there is at least one goal and a positive time limit. It then derives
 * airspace boxes from rings, zones and sampled path segments, and an axis-aligned hull from all
 * geometry. The compact constructor copies everything, so the record does not change when the
 * builder is used further.
 */
package de.synetra.propwash.guide.training;

import de.synetra.propwash.trick.TrickType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Eine Uebung, vollstaendig und unveraenderlich.
 */
public record Lesson(String id, String chapter, int number, String icon,
                     List<Ring> rings, List<Zone> zones, List<Pad> pads,
                     List<Marker> markers, List<Pylon> pylons,
                     List<Goal> goals, double timeLimit, StarRule stars,
                     /** Empfohlene Linie: Liste von {x, y, z}. */
                     List<double[]> path,
                     /** Der von Ringen, Zonen und Linie belegte Luftraum, als Kisten. */
                     List<Probe> airspace,
                     /** Achsparallele Huelle aller Geometrie {minX,minY,minZ,maxX,maxY,maxZ}. */
                     double[] bounds) {

    /**
     * Every translation key is PREFIX + id + a suffix; for example id "hover1" yields
     * "propwash.guide.training.lesson.hover1.title".
     */
    public static final String PREFIX = "propwash.guide.training.lesson.";
    /** Hoehe des ersten Pfadpunkts ueber dem Start-Pad bei (0,0). */
    public static final double START_HEIGHT = 1.5;
    /** Abstand des Anflugpunkts vor einem Ring. */
    public static final double APPROACH = 2.5;
    /** Abstand des Punkts hinter einem Ring. */
    public static final double EXIT = 1.5;

    /** Zuschlag auf die halbe Ringgroesse fuer den Luftraum. */
    public static final double RING_CLEARANCE = 0.5;
    /** Halbe Kantenlaenge der Korridorkisten. */
    public static final double CORRIDOR_HALF = 0.6;
    /** Zwischen zwei Stuetzpunkten darf der Korridor nie weiter luecken als eine Kiste. */
    public static final double CORRIDOR_STEP = 0.75;
    /** Freiraum um ein Pad. */
    public static final double PAD_CLEARANCE = 1.8;

    /** Um {@code heading} gedrehte Kiste um einen Punkt. */
    public record Probe(double x, double y, double z,
                        /** Halbachsen in Blickrichtung {quer, hoch, laengs}. */
                        double halfX, double halfY, double halfZ,
                        double heading) {

        /**
         * Liegt der Punkt in der um {@code heading} gedrehten Kiste?
         */
        public boolean contains(double wx, double wy, double wz) {
            // Moves the point into the box's own frame: offset from the centre, then the x/z
            // offset is rotated by heading degrees while y stays unrotated; with heading 90 (c=0,
            // s=1) an offset dx=1 gives side=0 and along=1, so it is checked against halfZ.
            double dx = wx - x;
            double dz = wz - z;
            double c = Math.cos(Math.toRadians(heading));
            double s = Math.sin(Math.toRadians(heading));
            double side = dx * c - dz * s;
            double along = dx * s + dz * c;
            return Math.abs(side) <= halfX
                    && Math.abs(wy - y) <= halfY
                    && Math.abs(along) <= halfZ;
        }

        /** Umkreisradius der Kiste. */
        public double radius() {
            // Half the space diagonal, i.e. the radius of a sphere enclosing the box; three halves
            // of 0.6 give sqrt(1.08) ≈ 1.04.
            return Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ);
        }
    }

    /**
     * List.copyOf throws NullPointerException on a null list or null element, so every list given
     * here must be non-null and free of nulls.
     */
    public Lesson {
        rings = List.copyOf(rings);
        zones = List.copyOf(zones);
        pads = List.copyOf(pads);
        markers = List.copyOf(markers);
        pylons = List.copyOf(pylons);
        goals = List.copyOf(goals);
        path = List.copyOf(path);
        airspace = List.copyOf(airspace);
        // Cloned so that later writes to the caller's array, such as the builder's working hull,
        // do not reach the record.
        bounds = bounds.clone();
    }

    // SCHLUESSEL --------------------------------------------------------------

    public String titleKey()       { return PREFIX + id + ".title"; }
    public String descriptionKey() { return PREFIX + id + ".description"; }
    /** Schluessel des Tipps. */
    public String tipKey()         { return PREFIX + id + ".tip"; }

    /**
     * Schluessel der Maus-Variante des Tipps; bei `invertPitch` zuerst die
     * invertierte Variante, dann die normale.
     */
    public List<String> mouseTipKeys(boolean invertPitch) {
        // For an id "x" the base is "propwash.guide.training.lesson.x.tip_mouse"; the order lets a
        // caller try the inverted variant first and fall back to the plain one.
        String base = tipKey() + "_mouse";
        return invertPitch ? List.of(base + "_inverted", base) : List.of(base);
    }

    /** Lesbare Nummer, z.B. `3.2`. */
    public String code() {
        // The chapter part comes from Curriculum.chapterNumber; only the in-chapter number is
        // stored here.
        return Curriculum.chapterNumber(chapter) + "." + number;
    }

    /** Alle Uebersetzungsschluessel der Lektion. */
    public List<String> translationKeys() {
        return List.of(titleKey(), descriptionKey(), tipKey());
    }

    /** Verlangt die Uebung Tricks? */
    public boolean usesTricks() {
        // Stops at the first Tricks or Combo goal; every other goal kind, and an empty list, gives
        // false.
        for (var g : goals) {
            if (g instanceof Goal.Tricks || g instanceof Goal.Combo) {
                return true;
            }
        }
        return false;
    }

    /** Huelle aller Uebungsgeometrie. */
    public double[] bounds() {
        // Overrides the generated accessor so callers get a copy and cannot change the stored
        // hull.
        return bounds.clone();
    }

    public static Builder builder(String id, String chapter, int number, String icon) {
        return new Builder(id, chapter, number, icon);
    }

    // -------------------------------------------------------------------------

    public static final class Builder {
        private final String id;
        private final String chapter;
        private final int number;
        private final String icon;
        /**
         * Kept in call order; the int indices passed to hover, rings, land and the other goal
         * methods are positions in these lists.
         */
        private final List<Ring> rings = new ArrayList<>();
        private final List<Zone> zones = new ArrayList<>();
        private final List<Pad> pads = new ArrayList<>();
        private final List<Marker> markers = new ArrayList<>();
        private final List<Pylon> pylons = new ArrayList<>();
        private final List<Goal> goals = new ArrayList<>();
        private final List<double[]> path = new ArrayList<>();

        /**
         * Defaults used when limit() or stars() is never called.
         */
        private double timeLimit = 120;
        private StarRule stars = StarRule.time(10, 20);

        private Builder(String id, String chapter, int number, String icon) {
            this.id = id;
            this.chapter = chapter;
            this.number = number;
            this.icon = icon;
            // The start pad always takes index 0, so land(0) targets the start and pads added
            // through pad() begin at index 1.
            pads.add(new Pad(0, 0, 1.2));                  // das Start-Pad
            // Every path begins at this point, so goals that add no waypoint (Arm) still leave a
            // path with one point.
            path.add(new double[]{0, START_HEIGHT, 0});    // der Pfad beginnt am Start
        }

        public Builder ring(Ring ring)             { rings.add(ring); return this; }
        public Builder rings(List<Ring> more)      { rings.addAll(more); return this; }
        public Builder zone(Zone zone)             { zones.add(zone); return this; }
        public Builder pad(double x, double z, double r) { pads.add(new Pad(x, z, r)); return this; }
        public Builder marker(double x, double z, double y) { markers.add(new Marker(x, z, y)); return this; }
        public Builder pylon(double x, double z, double h)  { pylons.add(new Pylon(x, z, h)); return this; }

        public Builder arm(double seconds) {
            goals.add(new Goal.Arm(seconds));
            return this;
        }

        public Builder hover(int zone, double seconds) {
            goals.add(new Goal.Hover(zone, seconds));
            // zones.get throws IndexOutOfBoundsException if the zone has not been added yet; the
            // waypoint is the zone centre.
            var z = zones.get(zone);
            return waypoint(z.centerX(), z.centerY(), z.centerZ());
        }

        public Builder heading(int zone, List<Integer> markers, double hold, double tolerance) {
            goals.add(new Goal.Heading(zone, markers, hold, tolerance));
            var z = zones.get(zone);
            return waypoint(z.centerX(), z.centerY(), z.centerZ());
        }

        /**
         * Each ring in [from, to) adds three waypoints; with from == to the goal is recorded but
         * the path gets nothing.
         */
        public Builder rings(int from, int to, boolean strict) {
            goals.add(new Goal.Rings(from, to, strict));
            for (int i = from; i < to; i++) {
                through(rings.get(i));
            }
            return this;
        }

        /**
         * `laps` geschlossene Runden: die Linie fuehrt durch die Ringe ab `from` bis
         * `to` und danach noch einmal durch `from`.
         */
        public Builder laps(int from, int to, int laps) {
            goals.add(new Goal.Laps(from, to, laps));
            for (int i = from; i < to; i++) {
                through(rings.get(i));
            }
            // The path covers a single lap plus the return through ring from, whatever laps says;
            // from=0, to=3 visits rings 0, 1, 2, 0 and adds 12 waypoints.
            through(rings.get(from)); // ... und die letzte Kurve zurueck zur Startstation
            return this;
        }

        public Builder land(int pad) {
            goals.add(new Goal.Land(pad));
            var p = pads.get(pad);
            // Wegpunkt in Starthoehe ueber der Padmitte.
            return waypoint(p.x(), START_HEIGHT, p.z());
        }

        public Builder tricks(Set<TrickType> types,
                              int count, int zone) {
            // EnumSet.copyOf throws IllegalArgumentException on an empty plain collection because
            // it cannot infer the enum type, hence the separate Set.of() branch for "any trick".
            goals.add(new Goal.Tricks(types.isEmpty()
                    ? Set.of() : EnumSet.copyOf(types), count, zone));
            var z = zones.get(zone);
            return waypoint(z.centerX(), z.centerY(), z.centerZ());
        }

        public Builder combo(int tricks, int zone) {
            goals.add(new Goal.Combo(tricks, zone));
            var z = zones.get(zone);
            return waypoint(z.centerX(), z.centerY(), z.centerZ());
        }

        /** Fuegt einen Stuetzpunkt der empfohlenen Linie an. */
        public Builder waypoint(double x, double y, double z) {
            path.add(new double[]{x, y, z});
            return this;
        }

        public Builder limit(double seconds) {
            this.timeLimit = seconds;
            return this;
        }

        public Builder stars(StarRule rule) {
            this.stars = rule;
            return this;
        }

        /**
         * Legt Anflug, Durchquerung und Ausflug eines Rings entlang seiner Richtung an.
         */
        private void through(Ring ring) {
            // Ring at (0,3,10) with direction (0,0,1) gives waypoints (0,3,7.5), (0,3,10) and
            // (0,3,11.5).
            double dx = ring.directionX(), dy = ring.directionY(), dz = ring.directionZ();
            waypoint(ring.x() - dx * APPROACH,
                     ring.y() - dy * APPROACH,
                     ring.z() - dz * APPROACH);
            waypoint(ring.x(), ring.y(), ring.z());
            waypoint(ring.x() + dx * EXIT,
                     ring.y() + dy * EXIT,
                     ring.z() + dz * EXIT);
        }

        public Lesson build() {
            if (goals.isEmpty()) {
                throw new IllegalStateException("Lektion ohne Ziel: " + id);
            }
            // Written as !(timeLimit > 0) so that NaN is rejected as well as zero and negative
            // values.
            if (!(timeLimit > 0)) {
                throw new IllegalStateException("Lektion ohne Zeitlimit: " + id);
            }

            List<Probe> airspace = new ArrayList<>();
            for (var ring : rings) {
                // A ring 2 wide gets a half width of 1 + 0.5 = 1.5.
                double halfW = ring.width() * 0.5 + RING_CLEARANCE;
                double halfH = ring.height() * 0.5 + RING_CLEARANCE;
                // A flat ring lies horizontally, so its height runs along the along axis and it is
                // 1.0 thick vertically; an upright ring is 1.0 thick along its heading.
                airspace.add(ring.flat()
                        ? new Probe(ring.x(), ring.y(), ring.z(), halfW, 1.0, halfH, ring.heading())
                        : new Probe(ring.x(), ring.y(), ring.z(), halfW, halfH, 1.0, ring.heading()));
            }
            for (var zone : zones) {
                // Zone boxes are unrotated (heading 0) and take half of each extent.
                airspace.add(new Probe(zone.centerX(), zone.centerY(), zone.centerZ(),
                        (zone.maxX() - zone.minX()) * 0.5,
                        (zone.maxY() - zone.minY()) * 0.5,
                        (zone.maxZ() - zone.minZ()) * 0.5, 0));
            }
            // Each segment is sampled every CORRIDOR_STEP at most; length 3 gives steps = 4 and t
            // = 0, 0.25, 0.5, 0.75, 1. Only the first segment samples s = 0, since every later
            // segment starts where the previous one ended; a zero-length segment still adds one
            // box through the max(1, ...).
            for (int i = 0; i + 1 < path.size(); i++) {
                double[] a = path.get(i), b = path.get(i + 1);
                double dx = b[0] - a[0], dy = b[1] - a[1], dz = b[2] - a[2];
                double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
                int steps = Math.max(1, (int) Math.ceil(len / CORRIDOR_STEP));
                for (int s = i == 0 ? 0 : 1; s <= steps; s++) {
                    double t = (double) s / steps;
                    // Clamped to 0.9, so a box bottom (y - 0.6) stays at least 0.3 above y = 0
                    // even for waypoints on the ground.
                    double y = Math.max(a[1] + dy * t, CORRIDOR_HALF + 0.3); // knapp ueberm Boden
                    airspace.add(new Probe(a[0] + dx * t, y, a[2] + dz * t,
                            CORRIDOR_HALF, CORRIDOR_HALF, CORRIDOR_HALF, 0));
                }
            }

            // Layout is {minX, minY, minZ, maxX, maxY, maxZ}; starting from the origin and
            // START_HEIGHT means the hull always contains the start point, and minY never exceeds
            // 0.
            double[] bounds = {0, 0, 0, 0, START_HEIGHT, 0};
            for (var ring : rings) {
                // A cube of half size reach around the ring centre.
                double r = ring.reach();
                grow(bounds, ring.x() - r, ring.y() - r, ring.z() - r);
                grow(bounds, ring.x() + r, ring.y() + r, ring.z() + r);
            }
            for (var zone : zones) {
                grow(bounds, zone.minX(), zone.minY(), zone.minZ());
                grow(bounds, zone.maxX(), zone.maxY(), zone.maxZ());
            }
            for (var pad : pads) {
                // Pads lie at y = 0, so only their x/z circle, taken as a square, widens the hull.
                grow(bounds, pad.x() - pad.radius(), 0, pad.z() - pad.radius());
                grow(bounds, pad.x() + pad.radius(), 0, pad.z() + pad.radius());
            }
            for (var marker : markers) {
                // Markers and pylons only add their top point; their foot at y = 0 is already
                // covered because minY starts at 0.
                grow(bounds, marker.x(), marker.height(), marker.z());
            }
            for (var pylon : pylons) {
                grow(bounds, pylon.x(), pylon.height(), pylon.z());
            }
            for (double[] point : path) {
                grow(bounds, point[0], point[1], point[2]);
            }

            return new Lesson(id, chapter, number, icon, rings, zones, pads, markers, pylons,
                    goals, timeLimit, stars, path, airspace, bounds);
        }

        /**
         * Widens the hull in place so that it also contains (x, y, z).
         */
        private static void grow(double[] bounds, double x, double y, double z) {
            bounds[0] = Math.min(bounds[0], x);
            bounds[1] = Math.min(bounds[1], y);
            bounds[2] = Math.min(bounds[2], z);
            bounds[3] = Math.max(bounds[3], x);
            bounds[4] = Math.max(bounds[4], y);
            bounds[5] = Math.max(bounds[5], z);
        }
    }
}
