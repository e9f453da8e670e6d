/*
 * Builds two seeded ruin layouts, a barn and a warehouse, as BandoPlans. Each method draws its
 * dimensions from a Random seeded with the given seed, sizes the plan to enclose everything it
 * will place, and wraps plan and Random in a Kit. It then drives a Hall shell through floor,
 * interior clearing, frame, cladding and roof, in that order. After that it applies damage,
 * optional fittings and contents. Both methods append int[4] spots to the caller's list, as x, y,
 * z plus a code whose 1 and 3 match the west and east ladder facings Hall.catwalk uses.
 */
package de.synetra.propwash.bando.plan;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/** Field variants: the barn and the warehouse. */
final class FieldBandos {

    /**
     * Holds only static builders, so it is never instantiated.
     */
    private FieldBandos() {}

    /** Gable-roofed barn with an optional loft and an optional detached silo. */
    static BandoPlan barn(final long seed, final List<int[]> spots) {
        final Random random = new Random(seed);
        // The dimensions are the first draws from the seeded Random, so adding a draw before them
        // changes the layout of every seed.
        final int w = 9 + 2 * random.nextInt(3);                    // 9..13
        // Lengths are 4n+1, so bay-4 lines fall exactly on both end walls.
        final int l = 4 * (3 + random.nextInt(3)) + 1;              // 13, 17 or 21
        final int h = 4 + random.nextInt(2);                        // 4..5
        final boolean silo = random.nextDouble() < 0.5;
        final int siloHeight = h + 7 + random.nextInt(5);
        final int g = 1;
        final int m = 3;
        final int sx = w + 2 * m + (silo ? 9 : 0);
        final int sz = l + 2 * m;
        // Covers the taller of gable ridge and silo: with h=4, w=11 the ridge needs 13, while
        // siloHeight 11..15 needs 15..19.
        final int sy = Math.max(g + h + (w + 1) / 2 + 2, g + siloHeight + 3);
        final BandoPlan p = new BandoPlan(BandoVariant.BARN, seed, sx, sy, sz, g);
        final Kit k = new Kit(p, random);
        // Sits at (3,3) inside a 3-block margin; with w=11, x1() is 13.
        final Hall hall = new Hall(m, m, w, l, h, 4, Hall.Roof.GABLE, g);

        hall.floor(k, Mat.FLOOR);
        // Clears before framing, so the clearing does not remove frame blocks.
        hall.clearInside(k);
        hall.frame(k, false);
        // Mid-height beams along both long walls.
        for (int side = 0; side < 2; side++) {
            final int x = side == 0 ? hall.x0 : hall.x1();
            k.beamZ(x, g + 2, hall.z0, hall.z1(), Mat.BEAM);
        }
        hall.cladding(k, hall.h - 1, 0.0);
        // Does nothing unless the roof is GABLE, which it always is here.
        hall.gableWalls(k, 0.2);
        hall.roof(k);

        // Doors in both end walls plus a hatch in the front gable above them.
        final int door = k.odd(3, 5);
        hall.endDoors(k, door, hall.h - 1, true);
        final int cx = hall.x0 + hall.w / 2;
        // Two-wide, two-tall hatch in the front gable, one and two blocks above the eave.
        k.clear(cx - 1, hall.eave() + 1, hall.z0, cx, hall.eave() + 2, hall.z0);
        hall.sideWindows(k, 2, 0.7);

        // The range is limited to the west wall plane and inset one block from each end wall.
        k.patches(hall.x0, g + 1, hall.z0 + 1, hall.x0, hall.eave() - 1, hall.z1() - 1,
                Hall.WALLS, k.range(3, 5), 2, 3);
        k.patches(hall.x1(), g + 1, hall.z0 + 1, hall.x1(), hall.eave() - 1, hall.z1() - 1,
                Hall.WALLS, k.range(3, 5), 2, 3);
        k.decay(hall.x0, g + 1, hall.z0, hall.x1(), hall.top(), hall.z1(),
                EnumSet.of(Mat.WALL), 0.12);

        // Optional loft over the front third of the nave; its far corner is recorded as a spot.
        final boolean loft = k.chance(0.7);
        // With l=13 the loft runs 4 blocks deep, and with l=21 it runs 7.
        final int loftEnd = hall.z0 + Math.max(4, hall.l / 3);
        if (loft) {
            final int deck = g + 3;
            k.box(hall.x0 + 1, deck, hall.z0 + 1, hall.x1() - 1, deck, loftEnd, Mat.FLOOR);
            k.decay(hall.x0 + 1, deck, hall.z0 + 1, hall.x1() - 1, deck, loftEnd,
                    EnumSet.of(Mat.FLOOR), 0.1);
            k.scatter(hall.x0 + 1, hall.z0 + 1, hall.x1() - 1, loftEnd - 1, deck + 1,
                    k.range(2, 4), Mat.CARGO);
            // Stands one block past the deck edge and reaches up to the deck.
            k.ladder(hall.x0 + 1, loftEnd + 1, g + 1, deck, 1);
            spots.add(new int[] {hall.x1() - 1, deck + 1, hall.z0 + 1, 3});
        }

        // Ruin weathering.
        hall.roofHoles(k, k.range(3, 5), 2, 4);
        if (k.chance(0.5)) {
            // Picks a bay line: for l=13 the range collapses to 1, giving z0+4; for l=21 it gives
            // z0+4, z0+8 or z0+12.
            final int z = hall.z0 + 4 * k.range(1, Math.max(1, hall.l / 4 - 2));
            hall.collapse(k, z, z + 3, 0.2);
        }

        // Detached silo east of the hall.
        if (silo) {
            // Five blocks east of the wall; with x1()=13 the silo pad spans 15..21, inside sx=26.
            final int scx = hall.x1() + 5;
            final int scz = hall.z0 + hall.l / 2;
            final int top = g + siloHeight;
            k.disc(scx, scz, 2.5, g, Mat.FLOOR, 0);
            k.underFill(scx - 3, scz - 3, scx + 3, scz + 3, Mat.FOUNDATION);
            k.cylinder(scx, scz, 2.5, g + 1, top, Mat.STACK, true);
            // A door near the base and a hole higher up in the shell.
            k.clear(scx - 3, g + 1, scz - 1, scx - 2, g + 3, scz);
            // top is at least g+11=12, so the range 6..9 is never empty.
            final int hole = k.range(g + 5, top - 3);
            k.clear(scx + 2, hole, scz - 1, scx + 3, hole + 2, scz);
            k.ringFree(scx, scz, 2.5, top + 1, Mat.TRIM, 0);
            k.decay(scx - 3, top - 1, scz - 3, scx + 3, top + 1, scz + 3,
                    EnumSet.of(Mat.STACK, Mat.TRIM), 0.3);
            k.ladder(scx, scz - 3, g + 1, top - 2, 0);
        } else if (k.chance(0.6)) {
            // Otherwise a fenced yard east of the hall.
            final int fx0 = hall.x1() + 2;
            // Without a silo the plot ends three past the hall: with w=11 this gives fx0=15 and
            // fx1=16.
            final int fx1 = p.sizeX() - 1;
            k.railZ(fx1, g + 1, hall.z0, hall.z1(), 0.35);
            k.railX(fx0, fx1, g + 1, hall.z0, 0.35);
            k.railX(fx0, fx1, g + 1, hall.z1(), 0.35);
        }

        // Contents: cargo scattered over the whole plot plus debris in the hall.
        k.scatter(0, 0, p.sizeX() - 1, p.sizeZ() - 1, g + 1, k.range(3, 6), Mat.CARGO);
        // Runs after all roof damage.
        hall.debris(k, k.range(3, 6));
        k.vines(hall.x0 - 1, g + 1, hall.z0 - 1, hall.x1() + 1, hall.eave(), hall.z1() + 1, 0.03, 3);

        spots.add(new int[] {hall.x0 + 1, g + 1, hall.z1() - 1, 1});
        spots.add(new int[] {hall.x1() - 1, g + 1, hall.z0 + 1, 3});
        return p;
    }

    /** Storage hall with a forecourt in front of it. */
    static BandoPlan warehouse(final long seed, final List<int[]> spots) {
        final Random random = new Random(seed);
        final int w = 15 + 2 * random.nextInt(4);                   // 15..21
        final int bay = 5 + random.nextInt(2);                      // 5..6
        // l is a whole number of bays plus one: 21..37.
        final int l = bay * (4 + random.nextInt(3)) + 1;            // 21..37
        final int h = 7 + random.nextInt(2);                        // 7..8
        // FLAT reaches eave+1, and PITCHED at most eave+4 for w=21, within the g+h+6 height.
        final Hall.Roof roof = random.nextBoolean() ? Hall.Roof.FLAT : Hall.Roof.PITCHED;
        final int g = 1;
        final int m = 3;
        final BandoPlan p = new BandoPlan(BandoVariant.WAREHOUSE, seed,
                w + 2 * m, g + h + 6, l + 2 * m + 3, g);
        final Kit k = new Kit(p, random);
        // Shifting z0 to m+3 leaves rows m..z0-1 for the apron laid next.
        final Hall hall = new Hall(m, m + 3, w, l, h, bay, roof, g);   // offset leaves room for a forecourt

        hall.floor(k, Mat.FLOOR);
        k.box(hall.x0, g, m, hall.x1(), g, hall.z0 - 1, Mat.FLOOR);   // forecourt apron
        k.underFill(hall.x0, m, hall.x1(), hall.z0 - 1, Mat.FOUNDATION);
        hall.clearInside(k);
        // Adds a middle column row only for w of 19 or 21.
        hall.frame(k, hall.w >= 19);
        // The same band height feeds cladding and windows, and the window slits start at band-1,
        // cutting into the top of the wall.
        final int band = k.range(2, 3);
        hall.cladding(k, band, 0.35);
        // The door width is w minus 4..6, e.g. 9..11 for w=15.
        hall.endDoors(k, hall.w - k.range(4, 6), hall.h - 2, true);
        hall.sideWindows(k, band, 0.5);
        hall.roof(k);

        hall.roofHoles(k, k.range(4, 7), 3, 5);
        // Roof holes come first, then whole bays are stripped.
        hall.stripBays(k, k.range(1, 2));
        k.decay(hall.x0, g + 1, hall.z0, hall.x1(), hall.eave(), hall.z1(),
                EnumSet.of(Mat.WALL, Mat.WALL_ALT), 0.10);

        // Catwalk along one long side with its access ladder.
        if (k.chance(0.7)) {
            final boolean west = k.chance(0.5);
            // The deck sits 4 or 5 above the floor, so the spot is one block above it.
            final int level = g + k.range(4, 5);
            hall.catwalk(k, west, level, 2);
            spots.add(new int[] {west ? hall.x0 + 1 : hall.x1() - 1, level + 1, hall.z1() - 1,
                    west ? 1 : 3});
        }

        // Crane bay: runway beams and a chain with a crate on the hook.
        if (k.chance(0.5)) {
            hall.crane(k);
        }

        // Raised office on columns in a rear corner of the hall.
        if (k.chance(0.45)) {
            // The office is a 5x5 block in the rear west corner, one block in from the walls.
            final int ox0 = hall.x0 + 1;
            final int oz1 = hall.z1() - 1;
            final int ox1 = ox0 + 4;
            final int oz0 = oz1 - 4;
            final int floor = g + 3;
            // Columns go only under the free east edge.
            k.column(ox1, oz0, g + 1, floor - 1, Mat.COLUMN);
            k.column(ox1, oz1, g + 1, floor - 1, Mat.COLUMN);
            k.box(ox0, floor, oz0, ox1, floor, oz1, Mat.CATWALK);
            // Walls stand only on the faces toward the hall front and the east side.
            k.box(ox0, floor + 1, oz0, ox1, floor + 2, oz0, Mat.WALL_ALT);
            k.box(ox1, floor + 1, oz0, ox1, floor + 2, oz1, Mat.WALL_ALT);
            // Two-wide, two-tall doorway in the front wall.
            k.clear(ox0 + 1, floor + 1, oz0, ox0 + 2, floor + 2, oz0);
            // Slit one block high along the east wall, leaving the corner blocks in place.
            k.clear(ox1, floor + 2, oz0 + 1, ox1, floor + 2, oz1 - 1);
            k.box(ox0, floor + 3, oz0, ox1, floor + 3, oz1, Mat.ROOF);
            k.patches(ox0, floor + 3, oz0, ox1, floor + 3, oz1, Hall.ROOFING, 1, 2, 2);
            // The ladder stands outside the east wall, opposite the doorway side.
            k.ladder(ox1 + 1, oz0 + 2, g + 1, floor, 1);
            spots.add(new int[] {ox0 + 1, floor + 1, oz1, 0});
        }

        if (k.chance(0.35)) {
            final int z = hall.z0 + bay * k.range(1, Math.max(1, hall.l / bay - 1));
            hall.collapse(k, z, z + bay, 0.3);
        }

        k.scatter(hall.x0 + 1, hall.z0 + 1, hall.x1() - 1, hall.z1() - 1, g + 1, k.range(3, 7), Mat.CARGO);
        // Scatters on the forecourt apron between z=m and the front wall.
        k.scatter(hall.x0, m, hall.x1(), hall.z0 - 1, g + 1, k.range(1, 3), Mat.CARGO);
        hall.debris(k, k.range(4, 8));
        k.vines(hall.x0 - 1, g + 1, hall.z0 - 1, hall.x1() + 1, hall.eave(), hall.z1() + 1, 0.04, 4);

        spots.add(new int[] {hall.x0 + 1, g + 1, hall.z0 + 2, 1});
        spots.add(new int[] {hall.x1() - 1, g + 1, hall.z1() - 2, 3});
        return p;
    }
}
