package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.List;

/**
 * The gate pole as data: length, color and the seats other poles can be stacked on.
 */
public final class GatePoles {
    private GatePoles() {}

    /** Number of pole colors. */
    public static final int COLORS = 16;

    public static final double THICKNESS = 0.5;

    public static final double DEFAULT_LENGTH = 4.0;
    /**
     * 1.0, two thicknesses.
     */
    public static final double MIN_LENGTH = THICKNESS * 2;
    public static final double MAX_LENGTH = 16.0;

    /** Lengths snap to multiples of this. */
    public static final double LENGTH_STEP = THICKNESS;

    public static final double END = THICKNESS;

    /** Column height at which stacking another pole is refused. */
    public static final int MAX_CHAIN = 4;

    /** Tolerance for seat position comparisons. */
    public static final double EPSILON = 0.001;

    /** Color index 0, white. */
    public static final int WHITE = 0;
    /** Color index 15, black. */
    public static final int BLACK = 15;

    private static final String[] COLOR_KEYS = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    };
    private static final int[] LED_COLORS = {
            0xFFFFFF, 0xFF8A1F, 0xFF3DF0, 0x5AC8FF, 0xFFE81F, 0x9DFF2E, 0xFF8AC8, 0x8A8A8A,
            0xC8C8C8, 0x1FE8E0, 0xA64DFF, 0x3D6BFF, 0xB0682E, 0x33FF66, 0xFF3B30, 0x1A1A1A
    };

    /** The color name of a variant, wrapping around the palette. */
    public static String colorKey(int variant) {
        // floorMod wraps negatives as well: -1 gives index 15, "black"; 16 gives 0, "white".
        return COLOR_KEYS[Math.floorMod(variant, COLORS)];
    }

    /** The RGB light color of a variant, wrapping around the palette. */
    public static int ledColor(int variant) {
        return LED_COLORS[Math.floorMod(variant, COLORS)];
    }

    /** Snap to the length step and clamp into range; a non-finite length gives the default. */
    public static double snapLength(double requested) {
        if (!Double.isFinite(requested)) return DEFAULT_LENGTH;
        // Rounds to the nearest 0.5: 3.3 becomes 3.5, 20 clamps to 16, and 0.2 snaps to 0 and then
        // clamps to 1.0.
        double snapped = Math.round(requested / LENGTH_STEP) * LENGTH_STEP;
        return Math.max(MIN_LENGTH, Math.min(MAX_LENGTH, snapped));
    }

    public static boolean pole(GateGeometry geometry) {
        return geometry.kind() == CourseElement.GATE_POLE;
    }

    /** A pole with standing mount that points straight up. */
    public static boolean standing(GateGeometry geometry) {
        return pole(geometry)
                && geometry.mount() == GateMount.STANDING
                && geometry.upY() > 0.999999999;
    }

    public static GateStacking.Base base(GateMount mount, boolean onTop) {
        // A standing pole uses STACKED when on top of something and BAR otherwise; every other
        // mount uses MOUNTED.
        if (mount == GateMount.STANDING) return onTop ? GateStacking.Base.STACKED : GateStacking.Base.BAR;
        return GateStacking.Base.MOUNTED;
    }

    /**
     * Whether poles can be stacked on this element: standing poles, and upright, non-hanging,
     * non-freeform gates pointing straight up.
     */
    public static boolean carriesPoles(GateGeometry geometry) {
        if (geometry.freeform()) return false;
        if (pole(geometry)) return standing(geometry);
        return geometry.gate()
                && geometry.upright()
                && geometry.mount() != GateMount.HANGING
                && geometry.upY() > 0.999999999;
    }

    /** A point a pole can be planted on, with the yaw and fine turn the pole takes. */
    public record Seat(double x, double y, double z, float yaw, float fine, int corner) {}

    /**
     * The seats of an element: the top end of a standing pole, or the top of each post
     * of a gate.
     */
    public static List<Seat> seats(GateGeometry geometry) {
        if (!carriesPoles(geometry)) return List.of();
        float yaw = GateGeometry.snapYaw(geometry.yawDegrees());
        float fine = geometry.tilt().yaw();
        if (pole(geometry)) {
            // A pole's only seat is its top end.
            return List.of(new Seat(geometry.x(), geometry.y() + geometry.height(), geometry.z(), yaw, fine, 0));
        }
        double offset = geometry.postOffset();
        double rails = geometry.height();
        List<Seat> seats = new ArrayList<>(2);
        // side takes -1 and 1, giving one seat per post; corner records which side.
        for (int side = -1; side <= 1; side += 2) {
            double localX = side * offset;
            seats.add(new Seat(
                    geometry.worldX(localX, rails, 0.0),
                    geometry.worldY(localX, rails, 0.0),
                    geometry.worldZ(localX, rails, 0.0),
                    yaw, fine, side));
        }
        // Returns an unmodifiable list.
        return List.copyOf(seats);
    }

    /** Whether the pole's anchor lies on the seat. */
    public static boolean on(GateGeometry pole, Seat seat) {
        return Math.abs(pole.x() - seat.x()) < EPSILON
                && Math.abs(pole.y() - seat.y()) < EPSILON
                && Math.abs(pole.z() - seat.z()) < EPSILON;
    }

    public static boolean restsOn(GateGeometry pole, GateGeometry support) {
        if (!standing(pole)) return false;
        for (Seat seat : seats(support)) if (on(pole, seat)) return true;
        return false;
    }

    /** Index of the seat horizontally nearest the hit, or -1 when there are no seats. */
    public static int nearest(List<Seat> seats, double hitX, double hitZ) {
        int best = -1;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (int index = 0; index < seats.size(); index++) {
            Seat seat = seats.get(index);
            double dx = seat.x() - hitX;
            double dz = seat.z() - hitZ;
            double distance = dx * dx + dz * dz;
            // The 1e-9 margin makes a near-tie keep the earlier seat, so ties go to the lower
            // index.
            if (distance < bestDistance - 1e-09) { bestDistance = distance; best = index; }
        }
        return best;
    }

    /** A standing pole planted on a seat, at the seat's yaw. */
    public static GateGeometry onSeat(Seat seat, int variant, double length) {
        return GateGeometry.element(
                seat.x(), seat.y(), seat.z(), seat.yaw(),
                CourseElement.GATE_POLE,
                variant,
                GatePoles.END, snapLength(length),
                new de.synetra.propwash.race.GateTilt(seat.fine(), 0f, 0f),
                GateMount.STANDING);
    }

    /** Why a pole cannot be stacked, or NONE. */
    public enum Refusal { NONE, NO_SEAT, TOO_HIGH }

    public static Refusal check(int chain) {
        // Refused once the column below already holds MAX_CHAIN poles.
        return chain >= MAX_CHAIN ? Refusal.TOO_HIGH : Refusal.NONE;
    }

    /**
     * A new pole on the clicked surface: standing on a floor, hanging from a ceiling, or
     * mounted on a wall.
     */
    public static GateGeometry place(GatePlacement.Click click, GatePlacement.Preference preference, int variant, double length) {
        double l = snapLength(length);
        // Quarter turns and fine turn apply only when the floor preference has 4 turns; otherwise
        // both are zero.
        int quarter = preference.floor().turns() == 4 ? preference.floorTurn() : 0;
        float fine = preference.floor().turns() == 4 ? preference.floorFine() : 0f;
        float yaw = GateGeometry.snapYaw(click.playerYaw() + 90f * quarter);
        de.synetra.propwash.race.GateTilt tilt = new de.synetra.propwash.race.GateTilt(fine, 0f, 0f);

        return switch (click.surface()) {
            case FLOOR -> GateGeometry.element(click.floorX(), click.floorY(), click.floorZ(), yaw,
                    CourseElement.GATE_POLE, variant, END, l, tilt, GateMount.STANDING);
            // Hangs so the top end touches the ceiling plane: plane 10 with length 4 puts the
            // anchor at y 6.
            case CEILING -> GateGeometry.element(click.blockX() + 0.5, click.plane() - l, click.blockZ() + 0.5, yaw,
                    CourseElement.GATE_POLE, variant, END, l, tilt, GateMount.HANGING);
            case WALL -> {
                // The wall face decides the axis. The pole is centered on the block along the
                // wall, sits on the face plane across it, and is never tilted.
                boolean onX = click.faceX() != 0;
                double along = (onX ? click.blockZ() : click.blockX()) + 0.5;
                double x = onX ? click.plane() : along;
                double z = onX ? along : click.plane();
                yield GateGeometry.element(x, click.blockY() + 0.5, z,
                        GatePlacement.wallYaw(click.faceX(), click.faceZ()),
                        CourseElement.GATE_POLE, variant, END, l, de.synetra.propwash.race.GateTilt.NONE,
                        GateMount.WALL_DIVE);
            }
        };
    }

    /**
     * The pole turned to a new heading and given a new length, color and mount kept.
     * A hanging pole keeps its top end in place.
     */
    public static GateGeometry edited(GateGeometry pole, float yawDegrees, double length) {
        double l = snapLength(length);
        GateGeometry turned = GatePlacement.turnedTo(pole, yawDegrees);
        // A hanging pole keeps its top end: y 6, height 4, new length 2.5 gives y 7.5, so the top
        // stays at 10.
        double y = pole.mount() == GateMount.HANGING ? pole.y() + pole.height() - l : pole.y();
        return GateGeometry.element(pole.x(), y, pole.z(), turned.yawDegrees(),
                CourseElement.GATE_POLE, pole.variant(), END, l, turned.tilt(), pole.mount());
    }

    /** The pole shifted by the given offsets. */
    public static GateGeometry moved(GateGeometry pole, double alongX, double alongY, double alongZ) {
        return pole.at(pole.x() + alongX, pole.y() + alongY, pole.z() + alongZ);
    }
}
