package de.synetra.propwash.guide.training;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Sucht für eine Lektion eine freie Aufstellung in der Welt.
 *
 * <p>Probiert wird die Startrichtung und danach jede Drehung aus {@link #TURNS}. Gelingt
 * keine, wird der aussagekräftigste Fehlschlag gemeldet.</p>
 */
public final class Placement {

    /** Richtungen der Aufbauproben, in Grad relativ zur Startrichtung. */
    public static final double[] TURNS = {0, 90, -90, 180};
    /** Untergrenze der Luftraumprüfung über der Startebene, lokal. */
    public static final double MIN_PROBE_Y = 0.2;
    /** Suchbereich für den Boden eines Pads über und unter der Startebene. */
    public static final double PAD_SEARCH_UP = 1.0;
    /**
     * Both search distances are in world blocks and are not scaled by the frame; for a start
     * height of 64, a pad's ground is searched from 65 down to 62.5.
     */
    public static final double PAD_SEARCH_DOWN = 1.5;
    /** Zusätzlicher Rand in Blöcken um die geprüften Flächen. */
    public static final double CELL_MARGIN = 0.5;
    /** Ab so vielen blockierten Zellen bricht die Luftraumprüfung ab. */
    public static final int MAX_COUNT = 999;

    public enum Status {
        /** Der Kurs ist aufbaubar; {@link Result#course} ist belegt. */
        OK,
        /** Feste Blöcke liegen im Luftraum oder über einem Pad. */
        BLOCKED,
        /** Für mindestens ein Pad wurde im Suchbereich kein Boden gefunden. */
        NO_GROUND,
        /** Eine benötigte Spalte ist nicht geladen. */
        NOT_LOADED;

        /**
         * Lower-cases independently of the default locale, so NOT_LOADED always becomes
         * "not_loaded".
         */
        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Blockabfragen der Welt.
     */
    public interface Terrain {

        boolean loaded(int x, int z);

        /** Höchster fester Punkt der Zelle, lokal 0..1, oder NaN, wenn nichts fest ist. */
        double solidTop(int x, int y, int z);

        /** Tiefster fester Punkt der Zelle, lokal 0..1, oder NaN, wenn nichts fest ist. */
        double solidBottom(int x, int y, int z);
    }

    /**
     * @param blocked Anzahl der blockierten Zellen
     * @param turn    Grad, um die der Kurs gedreht wurde
     */
    public record Result(
            Status status,
            @Nullable Course course,
            int blocked,
            double turn,
            int blockedX,
            int blockedY,
            int blockedZ
    ) {
        /**
         * OK alone is not enough; a result only counts as placed when it also carries a course.
         */
        public boolean ok() {
            return status == Status.OK && course != null;
        }
    }

    private Placement() {}

    /**
     * Tries the turns in TURNS order and returns the first OK, so the start direction wins
     * whenever it is free. Otherwise it returns the lowest-ranked failure; because the comparison
     * is strict, a tie keeps the earlier turn. Never returns null, since TURNS is not empty.
     */
    public static Result place(Lesson lesson, double x, double y, double z,
                               float startYaw, TrainingScale scale, Terrain terrain) {
        Result best = null;
        for (double turn : TURNS) {
            TrainingFrame frame = new TrainingFrame(x, y, z,
                    TrainingFrame.wrap(startYaw + turn), scale.geometry());
            Result result = check(lesson, frame, scale, terrain, turn);
            if (result.ok()) return result;
            if (best == null || rank(result) < rank(best)) best = result;
        }
        return best;
    }

    /** Abstufung der Fehlgründe: je näher an einem OK, desto aussagekräftiger die Meldung. */
    private static int rank(Result result) {
        // A blocked result ranks by its count, so fewer blocked cells rank better.
        return switch (result.status()) {
            case OK -> -1;
            case BLOCKED -> Math.min(result.blocked(), MAX_COUNT);
            case NO_GROUND -> 1000;
            case NOT_LOADED -> 1001;
        };
    }

    /**
     * Prüft den Parcours in einem festen Rahmen. Pad 0 ist der Startplatz; sein Boden und
     * der Raum darüber werden nicht geprüft.
     */
    public static Result check(Lesson lesson, TrainingFrame frame, TrainingScale scale,
                               Terrain terrain, double turn) {
        // Needs at least one pad, because index 0 is written unconditionally. Pad 0 takes the
        // start height without any ground search.
        double[] padGround = new double[lesson.pads().size()];
        padGround[0] = frame.y();
        for (int i = 1; i < padGround.length; i++) {
            Pad pad = lesson.pads().get(i);
            double wx = frame.worldX(pad.x(), pad.z());
            double wz = frame.worldZ(pad.x(), pad.z());
            int bx = floor(wx);
            int bz = floor(wz);
            if (!terrain.loaded(bx, bz)) {
                return new Result(Status.NOT_LOADED, null, 0, turn, bx, floor(frame.y()), bz);
            }
            // The search window is relative to the start height, so pads far above or below the
            // start report NO_GROUND.
            double surface = surface(terrain, bx, bz,
                    frame.y() + PAD_SEARCH_UP, frame.y() - PAD_SEARCH_DOWN);
            if (!Double.isFinite(surface)) {
                return new Result(Status.NO_GROUND, null, 0, turn, bx, floor(frame.y()), bz);
            }
            padGround[i] = surface;
        }

        // Jede Zelle wird nur einmal gezählt, auch wenn sich Luftraumproben überlappen.
        Set<Long> tested = new HashSet<>();
        int blockedFirstX = 0;
        int blockedFirstY = 0;
        int blockedFirstZ = 0;
        int blocked = 0;
        // Airspace below 0.2 local above the start plane is ignored, so the start ground itself
        // never counts as blocking.
        double minWorldY = frame.worldY(MIN_PROBE_Y);

        for (Lesson.Probe probe : lesson.airspace()) {
            // The half-diagonal of the probe box covers the box at any heading. The square scanned
            // from it is then narrowed cell by cell by inside().
            double footprintLocal = Math.hypot(probe.halfX(), probe.halfZ());
            double blocks = frame.length(footprintLocal) + CELL_MARGIN;
            double centerX = frame.worldX(probe.x(), probe.z());
            double centerZ = frame.worldZ(probe.x(), probe.z());
            double lower = Math.max(frame.worldY(probe.y() - probe.halfY()), minWorldY);
            double upper = frame.worldY(probe.y() + probe.halfY());
            // A probe lying entirely below the minimum height has nothing to check.
            if (upper <= lower) continue;
            for (int bx = floor(centerX - blocks); bx <= floor(centerX + blocks); bx++) {
                for (int bz = floor(centerZ - blocks); bz <= floor(centerZ + blocks); bz++) {
                    // A cell belongs to the probe if its centre, plus the margin, falls inside the
                    // box.
                    if (!inside(probe, frame, bx + 0.5, bz + 0.5)) continue;
                    if (!terrain.loaded(bx, bz)) {
                        return new Result(Status.NOT_LOADED, null, 0, turn, bx, floor(lower), bz);
                    }
                    for (int by = floor(lower); by <= floor(upper); by++) {
                        long key = key(bx, by, bz);
                        double bb = terrain.solidBottom(bx, by, bz);
                        double bt = terrain.solidTop(bx, by, bz);
                        if (!Double.isFinite(bb) || !Double.isFinite(bt)) continue;
                        // The overlap is strict, so solid material that only touches the lower or
                        // upper edge does not block. A cell already counted as blocked by an
                        // earlier probe is not counted again, so overlapping probes count it once.
                        if (by + bt > lower && by + bb < upper && tested.add(key)) {
                            // The reported position is the first blocked cell found, across both
                            // passes.
                            if (blocked == 0) {
                                blockedFirstX = bx;
                                blockedFirstY = by;
                                blockedFirstZ = bz;
                            }
                            blocked++;
                            // Stops early once the cap is reached; the count is then exactly
                            // MAX_COUNT.
                            if (blocked >= MAX_COUNT) {
                                return new Result(Status.BLOCKED, null, blocked,
                                        turn, blockedFirstX, blockedFirstY, blockedFirstZ);
                            }
                        }
                    }
                }
            }
        }

        // Über jedem Pad muss ein Raum von 1,8 (lokal) Höhe frei sein.
        for (int i = 1; i < padGround.length; i++) {
            Pad pad = lesson.pads().get(i);
            double cx = frame.worldX(pad.x(), pad.z());
            double cz = frame.worldZ(pad.x(), pad.z());
            double radius = frame.length(pad.radius());
            // The 0.05 offset keeps the pad's own ground block, whose top equals the ground
            // height, from counting as blocking.
            double floorY = padGround[i] + 0.05;
            double clearTop = padGround[i] + frame.length(1.8);
            for (int bx = floor(cx - radius); bx <= floor(cx + radius); bx++) {
                for (int bz = floor(cz - radius); bz <= floor(cz + radius); bz++) {
                    // The pad is round: only cells whose centre lies within the radius plus
                    // CELL_MARGIN are checked.
                    if (Math.hypot(bx + 0.5 - cx, bz + 0.5 - cz) > radius + CELL_MARGIN) continue;
                    if (!terrain.loaded(bx, bz)) {
                        return new Result(Status.NOT_LOADED, null, 0, turn, bx, floor(floorY), bz);
                    }
                    for (int by = floor(floorY); by <= floor(clearTop); by++) {
                        double bb = terrain.solidBottom(bx, by, bz);
                        double bt = terrain.solidTop(bx, by, bz);
                        if (!Double.isFinite(bb) || !Double.isFinite(bt)) continue;
                        if (by + bt > floorY && by + bb < clearTop) {
                            if (blocked == 0) {
                                blockedFirstX = bx;
                                blockedFirstY = by;
                                blockedFirstZ = bz;
                            }
                            blocked++;
                        }
                    }
                }
            }
        }

        // The count combines blocked cells from the airspace pass and the pad pass.
        if (blocked > 0) {
            return new Result(Status.BLOCKED, null, blocked, turn,
                    blockedFirstX, blockedFirstY, blockedFirstZ);
        }
        return new Result(Status.OK, new Course(lesson, frame, scale, padGround), 0, turn,
                0, 0, 0);
    }

    /**
     * Converts the cell centre to frame-local coordinates, then into the probe box rotated by its
     * heading. The world margin is divided by the scale, so at scale 0.6 the margin of 0.5 blocks
     * becomes about 0.83 local.
     */
    private static boolean inside(Lesson.Probe probe, TrainingFrame frame, double wx, double wz) {
        double lx = frame.localX(wx, wz);
        double lz = frame.localZ(wx, wz);
        double margin = CELL_MARGIN / frame.scale();
        double dx = lx - probe.x();
        double dz = lz - probe.z();
        double heading = Math.toRadians(probe.heading());
        double cos = Math.cos(heading);
        double sin = Math.sin(heading);
        double localX = dx * cos - dz * sin;
        double localZ = dx * sin + dz * cos;
        return Math.abs(localX) <= probe.halfX() + margin
                && Math.abs(localZ) <= probe.halfZ() + margin;
    }

    /**
     * Oberkante des obersten festen Blocks der Spalte zwischen {@code top} und {@code bottom}.
     *
     * @return Höhe der Fläche, oder NaN, wenn nichts fest ist oder die Fläche des obersten
     *         festen Blocks außerhalb des Bereichs liegt
     */
    public static double surface(Terrain terrain, int x, int z, double top, double bottom) {
        // The first solid cell from the top decides the result. If its top lies above top, as
        // under a ceiling, or below bottom, the result is NaN and no lower cell is tried. Example:
        // with top 65 and bottom 62.5, a full block at 65 gives 66 and therefore NaN.
        for (int by = floor(top); by >= floor(bottom); by--) {
            double solidBase = terrain.solidBottom(x, by, z);
            double solidTop = terrain.solidTop(x, by, z);
            if (Double.isFinite(solidBase) && Double.isFinite(solidTop)) {
                double height = by + solidTop;
                // The 1e-6 tolerance accepts surfaces lying exactly on a bound despite rounding.
                if (height <= top + 1e-6 && height >= bottom - 1e-6) {
                    return height;
                }
                return Double.NaN;
            }
        }
        return Double.NaN;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    /**
     * Packs x and z into 26 bits each and y into 12 bits. Keys stay distinct only within spans of
     * 2^26 blocks horizontally and 4096 vertically; negative values keep their low bits.
     */
    private static long key(int x, int y, int z) {
        return (long) (x & 0x3FFFFFF) << 38
                | ((long) (z & 0x3FFFFFF)) << 12
                | (y & 0xFFFL);
    }
}
