package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.List;

/**
 * Race-line geometry: a Hermite ribbon from the pilot through the next gates ahead, plus a faded
 * trail over the leg behind.
 *
 * <p>Mid-race the path covers the next shown gates plus part of the leg after them. Before the
 * start it runs from the pilot into the first gate and onward.
 *
 * <p>Pure like the tracker: plain coordinates in, no Minecraft types.
 */
public final class RaceLine {

    /** No lap target: the remaining gate count never runs out. */
    public static final int ENDLESS = Integer.MAX_VALUE;

    // Number of gates shown ahead of the pilot; clampAhead keeps requests in this range.
    public static final int MIN_AHEAD = 1;
    public static final int MAX_AHEAD = 8;
    public static final int DEFAULT_AHEAD = 3;

    /**
     * The trail behind the pilot covers at most this many legs that have already been flown.
     */
    public static final int BEHIND = 1;

    /** Sampling step along the curve, blocks. */
    public static final double SAMPLE_STEP = 0.4;

    /** Per-piece sample cap. */
    public static final int MAX_STEPS = 320;

    /** Tangent scale relative to the chord for gate-to-gate legs. */
    public static final double TANGENT_SCALE = 0.8;

    /** Start tangent of the lead-in from the pilot, as a fraction of the vector to the next
     *  gate. */
    public static final double LEAD_IN_TANGENT = 0.5;

    /** Distance along the lead-in, in blocks, over which it fades in from the pilot. */
    public static final double LEAD_IN_FADE = 3.5;

    /** Fraction of the leg after the last shown gate that is still drawn, fading out. */
    public static final double TAIL = 0.45;

    /** Gate-fraction past the next gate over which the highlight eases out. */
    public static final double HIGHLIGHT_AFTER = 0.2;

    /** Peak alpha of the trail behind the pilot. */
    public static final float BEHIND_ALPHA = 0.3F;

    /** Dim factor reached at the farthest shown gate. */
    public static final float FAR_DIM = 0.35F;

    /** Distance from the gate polyline beyond which no line is drawn. */
    public static final double OFF_COURSE_DISTANCE = 16.0;

    /** Range around the start gate within which the pre-race approach line is shown. */
    public static final double APPROACH_RANGE = 48.0;

    /** Detour between two gates side by side in one plane: maximum offset along the normal that
     *  still counts as one plane, clearance past the wider gate, tangent scale, and minimum
     *  tangent length. */
    public static final double DETOUR_PLANE = 1.0;
    public static final double DETOUR_CLEARANCE = 2.0;
    public static final double DETOUR_TANGENT = 1.6;
    public static final double DETOUR_MIN = 3.0;

    /** Element gates: share of the gate span spent on the legs between the element's waypoints,
     *  and the tangent scale of those inner legs. */
    public static final double INTERNAL_SHARE = 0.5;
    public static final double INTERNAL_TANGENT = 1.15;

    private RaceLine() {}

    /** One line vertex: position, distance along the line, position on the gate axis (negative
     *  before the next gate, integral at a gate), alpha with all fades applied, and highlight
     *  (0..1). */
    public record Sample(double x, double y, double z, double distance, double gate, float alpha,
                         float highlight) {}

    /** The line ahead of and behind the pilot; {@link #EMPTY} when nothing is drawn. */
    public record Path(List<Sample> ahead, List<Sample> behind) {

        public static final Path EMPTY = new Path(List.of(), List.of());

        public boolean isEmpty() {
            return ahead.isEmpty() && behind.isEmpty();
        }
    }

    public static int clampAhead(int ahead) {
        return Math.max(MIN_AHEAD, Math.min(MAX_AHEAD, ahead));
    }

    /** Gates left to fly, including the next one. {@link #ENDLESS} without a lap target, zero
     *  when there is no race to count. */
    public static int remainingGates(int gateCount, int lap, int lapTarget, int nextGate, boolean holeshot) {
        // An empty course, a negative next gate or a lap below 1 leaves nothing to count, so build
        // draws no line.
        if (gateCount <= 0 || nextGate < 0 || lap <= 0) {
            return 0;
        }
        if (lapTarget <= 0) {
            return ENDLESS;
        }
        // These are the laps still to come after the current one, floored at zero once the lap
        // target is passed.
        int laterLaps = Math.max(0, lapTarget - lap);
        if (holeshot) {
            // A holeshot counts one pass of the start gate before the full laps. With 4 gates on
            // lap 1 of 2, this gives 1 + 2 × 4 = 9.
            return 1 + (laterLaps + 1) * gateCount;
        }
        // Next gate 0 means only the lap-closing pass of gate 0 is left this lap. Otherwise the
        // pilot still has nextGate..count-1 plus that pass. With 4 gates and next gate 1, that is
        // 4, so lap 1 of 2 gives 4 + 4 = 8.
        int thisLap = nextGate == 0 ? 1 : gateCount - nextGate + 1;
        return thisLap + laterLaps * gateCount;
    }

    /** Gates already passed, counted from the start. */
    public static int passedGates(int gateCount, int lap, int nextGate, boolean holeshot) {
        if (gateCount <= 0 || nextGate < 0 || lap <= 0 || holeshot) {
            return 0;
        }
        // Next gate 0 counts as a whole lap passed. On 4 gates at lap 2, this gives 4 + 4 = 8,
        // while next gate 3 gives 4 + 3 = 7.
        return (lap - 1) * gateCount + (nextGate == 0 ? gateCount : nextGate);
    }

    /** The next {@code count} gate indices from {@code nextGate}, wrapping around the lap. */
    public static List<Integer> order(int gateCount, int nextGate, int count) {
        // Capacity is floored at zero because a negative initial capacity throws. A count of zero
        // or less gives an empty list.
        List<Integer> order = new ArrayList<>(Math.max(0, count));
        if (gateCount <= 0 || nextGate < 0) {
            return order;
        }
        for (int i = 0; i < count; i++) {
            // floorMod keeps indices in 0..gateCount-1. For example, 5 gates starting from gate 3
            // with count 4 give 3, 4, 0, 1.
            order.add(Math.floorMod(nextGate + i, gateCount));
        }
        return order;
    }

    /** Line for a running race; empty when not racing. */
    public static Path of(LapTracker tracker, int ahead, double px, double py, double pz) {
        if (!tracker.racing()) {
            return Path.EMPTY;
        }
        List<GateGeometry> gates = tracker.gates();
        int count = gates.size();
        int next = tracker.nextGate();
        boolean holeshot = tracker.holeshot();
        int remaining = remainingGates(count, tracker.lap(), tracker.lapTarget(), next, holeshot);
        int passed = passedGates(count, tracker.lap(), next, holeshot);
        return build(gates, next, ahead, remaining, passed, px, py, pz);
    }

    /**
     * Line from the pilot into the start gate and onward before the race: only in phase
     * IDLE or COUNTDOWN and within {@link #APPROACH_RANGE} of the first gate, empty otherwise.
     */
    public static Path approach(LapTracker tracker, int ahead, double px, double py, double pz) {
        LapTracker.Phase phase = tracker.phase();
        if (phase != LapTracker.Phase.IDLE && phase != LapTracker.Phase.COUNTDOWN) {
            return Path.EMPTY;
        }
        List<GateGeometry> gates = tracker.gates();
        if (gates.isEmpty()) {
            return Path.EMPTY;
        }
        GateGeometry start = gates.getFirst();
        if (distance(px, py, pz, start.centerX(), start.centerY(), start.centerZ()) > APPROACH_RANGE) {
            return Path.EMPTY;
        }
        // Before the start, the pilot counts as on lap 1 heading for gate 0 with the holeshot
        // pending. A lap target of 2 on 4 gates leaves 9 gates, and no target leaves ENDLESS.
        int remaining = remainingGates(gates.size(), 1, tracker.lapTarget(), 0, true);
        return build(gates, 0, ahead, remaining, 0, px, py, pz);
    }

    /** Pure core of {@link #of}. */
    public static Path build(List<GateGeometry> gates, int nextGate, int ahead,
                             int remaining, int passed, double px, double py, double pz) {
        int count = gates.size();
        // A next gate outside the list would fail in gates.get below, so it yields no line, as an
        // empty course does.
        if (count == 0 || nextGate < 0 || nextGate >= count || remaining <= 0) {
            return Path.EMPTY;
        }
        // No line when the pilot is too far from the course.
        if (distanceToCourse(gates, px, py, pz) > OFF_COURSE_DISTANCE) {
            return Path.EMPTY;
        }

        // Never show more gates than are left to fly, so on the last lap the line stops at the
        // finish.
        int shown = Math.min(clampAhead(ahead), remaining);
        // The tail needs at least one gate beyond the shown ones and a second gate to lead to.
        boolean tail = remaining > shown && count > 1;

        List<Sample> forward = new ArrayList<>();
        GateGeometry first = gates.get(nextGate);
        // This is a one-element array so segment can carry the running distance across calls. Each
        // sample's distance is measured from the pilot.
        double[] cursor = {0.0};
        // Lead-in from the pilot into the next gate, on the gate axis from -1 to 0.
        if (first.gate()) {
            double chord = distance(px, py, pz, first.centerX(), first.centerY(), first.centerZ());
            // The chord is floored at one block so the arrival tangent along the gate normal keeps
            // some length when the pilot sits in the gate.
            double lead = Math.max(chord, 1.0) * TANGENT_SCALE;
            segment(forward, cursor, new Piece(px, py, pz,
                            (first.centerX() - px) * LEAD_IN_TANGENT, (first.centerY() - py) * LEAD_IN_TANGENT,
                            (first.centerZ() - pz) * LEAD_IN_TANGENT,
                            first.centerX(), first.centerY(), first.centerZ(),
                            first.normalX() * lead, first.normalY() * lead, first.normalZ() * lead,
                            0.0, 1.0),
                    -1.0, 1.0, shown, tail, true);
        } else {
            // Element gate: lead into its first waypoint, then through the rest of its waypoints.
            List<GateGeometry.Waypoint> points = first.waypoints();
            GateGeometry.Waypoint entry = points.getFirst();
            // With several waypoints, the lead-in covers gate axis -1..-0.5 and the inner legs
            // cover -0.5..0. A single waypoint gives all of -1..0 to the lead-in and produces no
            // inner legs.
            double internal = points.size() > 1 ? INTERNAL_SHARE : 0.0;
            double chord = distance(px, py, pz, entry.x(), entry.y(), entry.z());
            double lead = Math.max(chord, 1.0) * TANGENT_SCALE;
            segment(forward, cursor, new Piece(px, py, pz,
                            (entry.x() - px) * LEAD_IN_TANGENT, (entry.y() - py) * LEAD_IN_TANGENT,
                            (entry.z() - pz) * LEAD_IN_TANGENT,
                            entry.x(), entry.y(), entry.z(),
                            entry.dx() * lead, entry.dy() * lead, entry.dz() * lead,
                            0.0, 1.0 - internal),
                    -1.0, 1.0, shown, tail, true);
            for (Piece piece : internalPieces(points, 1.0 - internal, internal)) {
                segment(forward, cursor, piece, -1.0, 1.0, shown, tail, true);
            }
        }

        // Legs between the shown gates; the tail leg is cut at TAIL of its span.
        List<Integer> order = order(count, nextGate, shown + (tail ? 1 : 0));
        // A single-gate course has no legs between gates, so only the lead-in is drawn.
        if (count > 1) {
            for (int k = 0; k + 1 < order.size(); k++) {
                GateGeometry a = gates.get(order.get(k));
                GateGeometry b = gates.get(order.get(k + 1));
                // Leg k spans k..k+1 on the gate axis. Only the extra leg past the last shown gate
                // is cut.
                boolean isTail = tail && k + 1 == order.size() - 1;
                double until = isTail ? TAIL : 1.0;
                // Pieces starting past `until` are skipped, the one crossing it is cut short.
                for (Piece piece : pieces(a, b)) {
                    // local is the fraction of this piece that lies before the cut. For a detour
                    // split into 0..0.5 and 0.5..1 with until 0.45, the first piece is drawn to
                    // 0.9 of its parameter and the second is skipped.
                    double local = (until - piece.from) / piece.span;
                    if (local > 1e-6) {
                        segment(forward, cursor, piece, k, Math.min(1.0, local), shown, tail, false);
                    }
                }
            }
        }

        List<Sample> behind = new ArrayList<>();
        // Trail over up to BEHIND legs already flown, never the first leg of the race.
        int back = count > 1 ? Math.min(BEHIND, Math.max(0, passed - 1)) : 0;
        if (back > 0) {
            double[] behindCursor = {0.0};
            // Oldest leg first, so the samples run toward the pilot.
            for (int j = back; j >= 1; j--) {
                // Leg j back runs from gate nextGate-j-1 to gate nextGate-j, wrapping around the
                // lap. With next gate 0 on 4 gates, leg 1 runs from gate 2 to gate 3.
                GateGeometry a = gates.get(Math.floorMod(nextGate - j - 1, count));
                GateGeometry b = gates.get(Math.floorMod(nextGate - j, count));
                for (Piece piece : pieces(a, b)) {
                    behindSegment(behind, behindCursor, piece, j, back);
                }
            }
        }

        return new Path(List.copyOf(forward), List.copyOf(behind));
    }

    /** One cubic Hermite leg: endpoints, scaled tangents, and its span on the gate axis
     *  ([from, from+span]). */
    record Piece(double x0, double y0, double z0, double m0x, double m0y, double m0z,
                 double x1, double y1, double z1, double m1x, double m1y, double m1z,
                 double from, double span) {

        /** Length of the equivalent Bezier control polygon, an upper bound on the arc length. */
        double polygon() {
            // The Hermite tangents become Bezier control points at p0 + m0/3 and p1 - m1/3.
            return distance(x0, y0, z0, x0 + m0x / 3, y0 + m0y / 3, z0 + m0z / 3)
                    + distance(x0 + m0x / 3, y0 + m0y / 3, z0 + m0z / 3,
                    x1 - m1x / 3, y1 - m1y / 3, z1 - m1z / 3)
                    + distance(x1 - m1x / 3, y1 - m1y / 3, z1 - m1z / 3, x1, y1, z1);
        }

        double[] at(double t) {
            double t2 = t * t;
            double t3 = t2 * t;
            // At t = 0 only h00 is 1, and at t = 1 only h01 is 1, so the curve starts and ends
            // exactly at the endpoints. h10 and h11 weight the tangents.
            double h00 = 2 * t3 - 3 * t2 + 1;
            double h10 = t3 - 2 * t2 + t;
            double h01 = -2 * t3 + 3 * t2;
            double h11 = t3 - t2;
            return new double[]{
                    h00 * x0 + h10 * m0x + h01 * x1 + h11 * m1x,
                    h00 * y0 + h10 * m0y + h01 * y1 + h11 * m1y,
                    h00 * z0 + h10 * m0z + h01 * z1 + h11 * m1z};
        }
    }

    /**
     * True when two gates face roughly the same way and sit side by side in one plane, offset
     * only along gate a's up axis, so a direct leg would run through the gate frames.
     */
    public static boolean needsDetour(GateGeometry a, GateGeometry b) {
        double dot = a.normalX() * b.normalX() + a.normalY() * b.normalY() + a.normalZ() * b.normalZ();
        // Normals more than 60 degrees apart (a cosine below 0.5) never count as side by side.
        if (dot < 0.5) {
            return false;
        }
        double dx = b.centerX() - a.centerX();
        double dy = b.centerY() - a.centerY();
        double dz = b.centerZ() - a.centerZ();
        // For upright gates, the height difference is left out of ahead and side and is taken
        // whole as up.
        double ahead = a.upright() ? dx * a.normalX() + dz * a.normalZ()
                : dx * a.normalX() + dy * a.normalY() + dz * a.normalZ();
        double side = a.upright() ? dx * a.sideX() + dz * a.sideZ()
                : dx * a.sideX() + dy * a.sideY() + dz * a.sideZ();
        double up = a.upright() ? dy : dx * a.upX() + dy * a.upY() + dz * a.upZ();
        // A detour is needed, for example, for two 4-wide gates in one plane with a side offset
        // under 4 and one stacked above the other.
        return Math.abs(ahead) < DETOUR_PLANE && Math.abs(side) < (a.width() + b.width()) * 0.5
                && Math.abs(up) > 1e-6;
    }

    /** The point a detour leg passes: beside the midpoint of both gates, along gate a's side
     *  axis, clear of the wider gate by {@link #DETOUR_CLEARANCE}. */
    public static double[] detourPoint(GateGeometry a, GateGeometry b) {
        // This is half the wider gate plus the clearance. Gates 4 and 6 wide give 3 + 2 = 5 blocks
        // out from the midpoint.
        double reach = Math.max(a.width(), b.width()) * 0.5 + DETOUR_CLEARANCE;
        double mx = (a.centerX() + b.centerX()) * 0.5;
        double my = (a.centerY() + b.centerY()) * 0.5;
        double mz = (a.centerZ() + b.centerZ()) * 0.5;
        // Upright gates keep the detour at mid height and offset it only horizontally.
        if (a.upright()) {
            return new double[]{mx + a.sideX() * reach, my, mz + a.sideZ() * reach};
        }
        return new double[]{mx + a.sideX() * reach, my + a.sideY() * reach, mz + a.sideZ() * reach};
    }

    /**
     * The legs from gate a to gate b: one Hermite, or — when {@link #needsDetour} — two legs
     * through the {@link #detourPoint}. Element gates delegate to {@link #elementPieces}.
     */
    static List<Piece> pieces(GateGeometry a, GateGeometry b) {
        if (!a.gate() || !b.gate()) {
            return elementPieces(a, b);
        }
        double ax = a.centerX();
        double ay = a.centerY();
        double az = a.centerZ();
        double bx = b.centerX();
        double by = b.centerY();
        double bz = b.centerZ();
        double chord = distance(ax, ay, az, bx, by, bz);
        // Gates sharing a center give no leg, so nothing is drawn between them.
        if (chord < 1.0e-6) {
            return List.of();
        }
        if (!needsDetour(a, b)) {
            // Both ends take the gate normals as tangents, scaled to 0.8 of the chord.
            double m = chord * TANGENT_SCALE;
            return List.of(new Piece(ax, ay, az, a.normalX() * m, a.normalY() * m, a.normalZ() * m,
                    bx, by, bz, b.normalX() * m, b.normalY() * m, b.normalZ() * m, 0.0, 1.0));
        }
        double[] v = detourPoint(a, b);
        double first = distance(ax, ay, az, v[0], v[1], v[2]);
        double second = distance(v[0], v[1], v[2], bx, by, bz);
        // Out of gate a along its normal, turning back at the detour point into gate b.
        double m0 = Math.max(first, DETOUR_MIN) * DETOUR_TANGENT;
        // Tangents are floored at DETOUR_MIN, so even a 2-block half gets 3 × 1.6 = 4.8 and still
        // swings out. The detour point is crossed along gate a's reversed normal.
        double m1 = Math.max(second, DETOUR_MIN) * DETOUR_TANGENT;
        double nx = a.normalX();
        double ny = a.normalY();
        double nz = a.normalZ();
        return List.of(
                new Piece(ax, ay, az, nx * m0, ny * m0, nz * m0, v[0], v[1], v[2],
                        -nx * m0, -ny * m0, -nz * m0, 0.0, 0.5),
                new Piece(v[0], v[1], v[2], -nx * m1, -ny * m1, -nz * m1, bx, by, bz,
                        b.normalX() * m1, b.normalY() * m1, b.normalZ() * m1, 0.5, 0.5));
    }

    /**
     * Legs into an element gate: from a's last waypoint to b's first, then through b's
     * waypoints, which take {@link #INTERNAL_SHARE} of the span when there are several.
     */
    static List<Piece> elementPieces(GateGeometry a, GateGeometry b) {
        // Both gates need at least one waypoint, because getLast and getFirst throw on an empty
        // list.
        GateGeometry.Waypoint from = a.waypoints().getLast();
        List<GateGeometry.Waypoint> points = b.waypoints();
        GateGeometry.Waypoint entry = points.getFirst();
        double internal = points.size() > 1 ? INTERNAL_SHARE : 0.0;
        List<Piece> out = new ArrayList<>(points.size());
        // When a's exit coincides with b's entry, the connecting leg is left out and the inner
        // legs alone fill the span.
        if (distance(from.x(), from.y(), from.z(), entry.x(), entry.y(), entry.z()) >= 1.0e-6) {
            out.add(hermite(from, entry, 0.0, 1.0 - internal, TANGENT_SCALE));
        }
        out.addAll(internalPieces(points, 1.0 - internal, internal));
        return out;
    }

    /** Hermite legs between consecutive waypoints, spread evenly over {@code share} of the gate
     *  span from {@code start}, tangents scaled by {@link #INTERNAL_TANGENT}. */
    static List<Piece> internalPieces(List<GateGeometry.Waypoint> points, double start, double share) {
        // There is one leg fewer than waypoints, so a single waypoint gives no legs. Three
        // waypoints from 0.5 with share 0.5 give pieces at 0.5 and 0.75, each 0.25 wide.
        int count = points.size() - 1;
        List<Piece> out = new ArrayList<>(Math.max(0, count));
        for (int j = 0; j < count; j++) {
            out.add(hermite(points.get(j), points.get(j + 1),
                    start + share * j / count, share / count, INTERNAL_TANGENT));
        }
        return out;
    }

    private static Piece hermite(GateGeometry.Waypoint a, GateGeometry.Waypoint b,
                                 double from, double span, double scale) {
        // Tangents follow the waypoint directions, scaled to the chord between the two waypoints.
        double m = distance(a.x(), a.y(), a.z(), b.x(), b.y(), b.z()) * scale;
        return new Piece(a.x(), a.y(), a.z(), a.dx() * m, a.dy() * m, a.dz() * m,
                b.x(), b.y(), b.z(), b.dx() * m, b.dy() * m, b.dz() * m, from, span);
    }

    /**
     * Sampling uses between 2 and MAX_STEPS steps. A 10-block control polygon drawn fully gives
     * ceil(10 / 0.4) = 25 steps, and with until = 0.45 it gives 12.
     */
    private static void segment(List<Sample> out, double[] cursor, Piece piece, double gateOffset,
                                double until, int shown, boolean tail, boolean leadIn) {
        // Samples the piece up to `until` of its parameter, roughly every SAMPLE_STEP blocks.
        int steps = Math.max(2, Math.min(MAX_STEPS, (int) Math.ceil(piece.polygon() * until / SAMPLE_STEP)));
        // Every piece after the first skips its t = 0 sample, which is taken to be the previous
        // piece's last point. Distance then continues from that sample.
        int start = out.isEmpty() ? 0 : 1;
        double lastX = out.isEmpty() ? piece.x0 : out.getLast().x();
        double lastY = out.isEmpty() ? piece.y0 : out.getLast().y();
        double lastZ = out.isEmpty() ? piece.z0 : out.getLast().z();
        for (int i = start; i <= steps; i++) {
            double t = until * i / steps;
            double[] p = piece.at(t);
            cursor[0] += distance(lastX, lastY, lastZ, p[0], p[1], p[2]);
            lastX = p[0];
            lastY = p[1];
            lastZ = p[2];
            double gate = gateOffset + piece.from + piece.span * t;
            // The lead-in fades in over the first LEAD_IN_FADE blocks from the pilot. smooth
            // clamps its input, so later pieces stay at full strength.
            float alpha = leadIn ? (float) smooth(cursor[0] / LEAD_IN_FADE) : 1.0F;
            alpha *= aheadFade(gate, shown, tail);
            out.add(new Sample(p[0], p[1], p[2], cursor[0], gate, alpha, highlight(gate)));
        }
    }

    /** Trail leg {@code j} gates back; alpha rises toward the pilot. */
    private static void behindSegment(List<Sample> out, double[] cursor, Piece piece,
                                      int j, int back) {
        int steps = Math.max(2, Math.min(MAX_STEPS, (int) Math.ceil(piece.polygon() / SAMPLE_STEP)));
        int start = out.isEmpty() ? 0 : 1;
        double lastX = out.isEmpty() ? piece.x0 : out.getLast().x();
        double lastY = out.isEmpty() ? piece.y0 : out.getLast().y();
        double lastZ = out.isEmpty() ? piece.z0 : out.getLast().z();
        for (int i = start; i <= steps; i++) {
            double t = (double) i / steps;
            double[] p = piece.at(t);
            cursor[0] += distance(lastX, lastY, lastZ, p[0], p[1], p[2]);
            lastX = p[0];
            lastY = p[1];
            lastZ = p[2];
            // Leg j spans gate axis -(j+1)..-j, so with BEHIND at 1 the trail runs from -2 to -1.
            double gate = -(j + 1) + piece.from + piece.span * t;
            // This is 0 at the oldest end of the trail and 1 at the gate just passed. With back 1,
            // gate -2 gives 0 and gate -1 gives 1.
            double fromFar = (gate + back + 1.0) / back;
            float alpha = BEHIND_ALPHA * (float) smooth(fromFar);
            out.add(new Sample(p[0], p[1], p[2], cursor[0], gate, alpha, 0.0F));
        }
    }

    /** Alpha over the gate axis: full up to the next gate, dimming by {@link #FAR_DIM} toward
     *  the farthest shown gate, and fading out over the tail. */
    static float aheadFade(double gate, int shown, boolean tail) {
        if (gate <= 0) {
            return 1.0F;
        }
        double span = Math.max(1, shown - 1);
        // Alpha dims linearly to 1 - FAR_DIM at gate = shown - 1. With 3 gates shown, gate 1 gives
        // 1 - 0.35 × 0.5 = 0.825.
        float dim = 1.0F - FAR_DIM * (float) Math.min(1.0, gate / span);
        // The last shown gate sits at shown - 1 because the next gate is 0. Past it, the line
        // fades to zero over TAIL.
        if (tail && gate > shown - 1) {
            dim *= (float) (1.0 - smooth((gate - (shown - 1)) / TAIL));
        }
        return Math.max(0.0F, dim);
    }

    /** Highlight: 1.0 up to the next gate, easing to 0 over {@link #HIGHLIGHT_AFTER}. */
    public static float highlight(double gate) {
        if (gate <= 0) {
            return 1.0F;
        }
        // At gate 0.1, half of HIGHLIGHT_AFTER, this gives 1 - smooth(0.5) = 0.5.
        return (float) (1.0 - smooth(gate / HIGHLIGHT_AFTER));
    }

    /** Shortest distance (blocks) from the point to the closed polyline through the gate
     *  centers. */
    public static double distanceToCourse(List<GateGeometry> gates, double px, double py, double pz) {
        int count = gates.size();
        // An empty list yields positive infinity, which compares as off course.
        double best = Double.POSITIVE_INFINITY;
        for (int i = 0; i < count; i++) {
            GateGeometry a = gates.get(i);
            // Wrapping to gate 0 closes the loop. A single gate gives a zero-length segment, so
            // the distance is measured to its center.
            GateGeometry b = gates.get((i + 1) % count);
            double ax = a.centerX();
            double ay = a.centerY();
            double az = a.centerZ();
            double dx = b.centerX() - ax;
            double dy = b.centerY() - ay;
            double dz = b.centerZ() - az;
            double length = dx * dx + dy * dy + dz * dz;
            // Zero-length segments skip the projection to avoid dividing by zero. t is clamped so
            // the nearest point stays on the segment.
            double t = length < 1.0e-6 ? 0.0
                    : Math.max(0.0, Math.min(1.0, ((px - ax) * dx + (py - ay) * dy + (pz - az) * dz) / length));
            best = Math.min(best, distance(px, py, pz, ax + dx * t, ay + dy * t, az + dz * t));
        }
        return best;
    }

    /** Smoothstep: eased 0→1 with zero slope at both ends, input clamped to 0..1. */
    public static double smooth(double value) {
        double t = Math.max(0.0, Math.min(1.0, value));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double distance(double x0, double y0, double z0, double x1, double y1, double z1) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double dz = z1 - z0;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
