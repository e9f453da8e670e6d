/*
 * Builds four ruin layouts from a seed: a collapsed hall, a multi-storey concrete frame, a flooded
 * warehouse and a mine headframe. Each builder seeds one Random, draws its main dimensions from
 * it, sizes a BandoPlan with a 3-block margin around the footprint and a ground level g, and then
 * hands the same Random to a Kit whose calls make the later random choices. A given seed therefore
 * gives the same plan only while the number and order of draws stay unchanged, so adding, removing
 * or reordering a chance or range call changes everything after it. Each builder also appends
 * spots to the caller's list as {x, y, z, v}, where v is 0, 1 or 3, matching Meta's facing
 * numbers.
 */
package de.synetra.propwash.bando.plan;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/**
 * The ruin variants.
 */
final class RuinBandos {
    private RuinBandos() {
    }

    /** Hall with collapsed bays, roof holes and optional stepped tiers. */
    static BandoPlan collapsedHall(long seed, List<int[]> spots) {
        Random random = new Random(seed);
        // Always odd, 17 to 23; l = bays * 5 + 1 puts a column line at both ends, e.g. 6 bays give
        // l = 31.
        int w = 17 + 2 * random.nextInt(4);
        int bay = 5;
        int bays = 5 + random.nextInt(2);
        int l = bays * bay + 1;
        int h = 8 + random.nextInt(3);
        Hall.Roof roof = random.nextBoolean() ? Hall.Roof.FLAT : Hall.Roof.PITCHED;
        int g = 1;
        int m = 3;
        // The margin m is added on both sides of each footprint; the height keeps 6 rows above the
        // eave, e.g. h 9 gives 1 + 9 + 6 = 16.
        BandoPlan p = new BandoPlan(BandoVariant.COLLAPSED_HALL, seed,
                m * 2 + w, g + h + 6, m * 2 + l, g);
        Kit k = new Kit(p, random);
        Hall H = new Hall(m, m, w, l, h, bay, roof, g);
        H.floor(k, Mat.FLOOR);
        H.clearInside(k);
        // Only the two widest halls, w 21 or 23, pass true here.
        H.frame(k, w >= 21);
        int trim = k.range(3, 4);
        H.cladding(k, trim, 0.5);
        H.endDoors(k, w - k.range(6, 8), h - 2, true);
        H.sideWindows(k, trim, 0.55);
        H.roof(k);
        H.roofHoles(k, k.range(3, 5), 3, 5);
        // stepped tiers along one side, partly broken
        boolean tiers = k.chance(0.6);
        if (tiers) {
            int tx = H.x1() - 1;
            int topY = g + 4;
            // Steps move one cell inward from tx per i and drop one row each, so the ROOF_STEP
            // rows sit at g+4, g+3, g+2 and g+1, each with a TRIM box under it.
            for (int i = 0; i < 4; i++) {
                int y = topY - i - 1;
                k.box(tx - i, g + 1, H.z0 + 2, tx - i, y, H.z1() - 2, Mat.TRIM);
                k.box(tx - i, y + 1, H.z0 + 2, tx - i, y + 1, H.z1() - 2, Mat.ROOF_STEP, 1);
            }
            k.patches(tx - 3, g + 1, H.z0 + 2, tx, topY, H.z1() - 2,
                    EnumSet.of(Mat.TRIM, Mat.ROOF_STEP), k.range(1, 2), 2, 3);
            // Spot on the top step, at g + 5 one row above it, with v 3 (WEST in Meta) looking
            // back across the hall.
            spots.add(new int[]{H.x1() - 1, g + 5, H.z0 + 2, 3});
        }
        // a catwalk along one side
        boolean west = !tiers || k.chance(0.5);
        int catwalkY = g + k.range(5, 6);
        H.catwalk(k, west, catwalkY, 2);
        int cx = west ? H.x0 + 1 : H.x1() - 1;
        // Spot at the far z end of the catwalk, one row above its deck, with v 1 (EAST) on the
        // west side and 3 on the east side, so it faces into the hall.
        spots.add(new int[]{cx, catwalkY + 1, H.z1() - 1, west ? 1 : 3});
        // collapse two or three adjacent bays
        int bayCount = l / bay;
        // Either the second-to-last bay or one drawn from 1 up to bayCount - 3, floored at 1; for
        // 5 bays the first branch gives first = 3 and fallen1 = z0 + 15.
        int first = k.chance(0.5) ? bayCount - 2 : k.range(1, Math.max(1, bayCount - 3));
        int fallen1 = H.z0 + first * bay;
        int fallen2 = H.z0 + (first + k.range(2, 3)) * bay;
        H.collapse(k, fallen1, fallen2, 0.65);
        // rot in the walls
        k.decay(H.x0, g + 1, H.z0, H.x1(), H.eave(), H.z1(), EnumSet.of(Mat.WALL, Mat.WALL_ALT), 0.1);
        H.debris(k, k.range(6, 10));
        k.scatter(H.x0 + 1, H.z0 + 1, H.x1() - 1, H.z1() - 1, g + 1, k.range(2, 4), Mat.DEBRIS);
        spots.add(new int[]{H.x0 + 1, g + 1, H.z0 + 2, 1});
        spots.add(new int[]{H.x1() - 1, g + 1, H.z1() - 1, 3});
        return p;
    }

    /** Multi-storey concrete frame with missing slabs, beams and cut-short columns. */
    static BandoPlan concreteFrame(long seed, List<int[]> spots) {
        Random random = new Random(seed);
        int gx = 3 + random.nextInt(2);
        int gz = 2 + random.nextInt(2);
        int bay = 5 + random.nextInt(2);
        int storeys = 3 + random.nextInt(3);
        int storey = 4;
        int g = 1;
        int m = 3;
        // Columns share cells between bays: gx 3 and bay 5 give w = 16, so columns at offsets 0,
        // 5, 10 and 15 land exactly on x0 and x1; l works the same way along z.
        int w = gx * bay + 1;
        int l = gz * bay + 1;
        BandoPlan p = new BandoPlan(BandoVariant.CONCRETE_FRAME, seed,
                m * 2 + w, g + storeys * storey + 5, m * 2 + l, g);
        Kit k = new Kit(p, random);
        int x0 = m;
        int z0 = m;
        int x1 = x0 + w - 1;
        int z1 = z0 + l - 1;
        // ground slab and cleared volume above
        k.box(x0, g, z0, x1, g, z1, Mat.FLOOR);
        k.underFill(x0, z0, x1, z1, Mat.FOUNDATION);
        k.clear(x0, g + 1, z0, x1, g + storeys * storey + 3, z1);
        // this bay gets no slabs; it holds the stair shaft
        int safeX = random.nextInt(gx);
        int safeZ = random.nextInt(gz);
        // The top storey level, e.g. 3 storeys give 1 + 12 = 13.
        int deck = g + storeys * storey;
        // columns, some cut short, with brace stubs on top
        for (int ix = 0; ix <= gx; ix++) {
            for (int iz = 0; iz <= gz; iz++) {
                int cx = x0 + ix * bay;
                int cz = z0 + iz * bay;
                int ctop = deck;
                // A cut column ends 1 to about storey + 1 below the deck; for full-height columns
                // the brace chance is skipped by ||, so only cut columns spend a draw on it.
                if (k.chance(0.35)) {
                    ctop = deck - k.range(1, storey + 1);
                }
                k.column(cx, cz, g + 1, ctop, Mat.COLUMN);
                if (ctop == deck || k.chance(0.5)) {
                    k.column(cx, cz, ctop + 1, ctop + k.range(1, 2), Mat.BRACE);
                }
            }
        }
        for (int s = 1; s <= storeys; s++) {
            // Storey s sits at g + 4s, e.g. 5, 9 and 13 for three storeys, so the top storey lies
            // on the deck.
            int y = g + s * storey;
            for (int iz = 0; iz <= gz; iz++) {
                int bz = z0 + iz * bay;
                for (int ix = 0; ix < gx; ix++) {
                    // the top storey loses some spans
                    if (s < storeys || k.chance(0.6)) {
                        k.beamX(x0 + ix * bay + 1, x0 + (ix + 1) * bay - 1, y, bz, Mat.BEAM);
                    }
                }
            }
            for (int ix = 0; ix <= gx; ix++) {
                int bx = x0 + ix * bay;
                for (int iz = 0; iz < gz; iz++) {
                    if (s < storeys || k.chance(0.6)) {
                        k.beamZ(bx, y, z0 + iz * bay + 1, z0 + (iz + 1) * bay - 1, Mat.BEAM);
                    }
                }
            }
            // floor slabs in most bays, some with holes
            for (int ix = 0; ix < gx; ix++) {
                for (int iz = 0; iz < gz; iz++) {
                    if (ix == safeX && iz == safeZ) {
                        continue;
                    }
                    // A bay keeps its slab with 0.7 on lower storeys and 0.45 on the top one.
                    if (!k.chance(s == storeys ? 0.45 : 0.7)) {
                        continue;
                    }
                    int bx = x0 + ix * bay;
                    int bz = z0 + iz * bay;
                    k.box(bx + 1, y, bz + 1, bx + bay - 1, y, bz + bay - 1, Mat.FLOOR);
                    if (k.chance(0.35)) {
                        // A 3 by 3 hole whose offset goes up to bay - 4, so its far edge reaches
                        // at most bx + bay - 1, the last interior cell: bx + 4 for bay 5, bx + 5
                        // for bay 6.
                        int hx = bx + 1 + k.range(0, Math.max(0, bay - 4));
                        int hz = bz + 1 + k.range(0, Math.max(0, bay - 4));
                        k.clear(hx, y, hz, hx + 2, y, hz + 2);
                    }
                    // low wall stub on the top storey
                    if (s == storeys && k.chance(0.5)) {
                        // The stub runs along the bay's low-z edge from column to column, bx to bx
                        // + bay, one row above the slab.
                        k.box(bx, y + 1, bz, bx + bay, y + 1, bz, Mat.WALL);
                        k.decay(bx, y + 1, bz, bx + bay, y + 1, bz, EnumSet.of(Mat.WALL), 0.4);
                    }
                }
            }
            // stair treads in the shaft bay
            int sx0 = x0 + safeX * bay + 1;
            int sz0 = z0 + safeZ * bay + 1;
            // Three treads per storey, each one row higher and one cell further in +z: for s = 1,
            // y = 5 gives sy 2, 3 and 4 at sz0, sz0 + 1 and sz0 + 2, ending just under the slab
            // level.
            for (int i = 0; i < storey - 1; i++) {
                if (sz0 + i > z0 + safeZ * bay + bay - 1) {
                    break;
                }
                int sy = y - storey + 1 + i;
                // The value 2 matches Meta.SOUTH, the +z direction the treads climb.
                k.plan().set(sx0, sy, sz0 + i, Mat.ROOF_STEP, 2);
            }
        }
        // ground-floor wall stubs on the front and back
        for (int ix = 0; ix < gx; ix++) {
            // The front stub is three rows high with a two-high opening from bx + 2 to bx + bay -
            // 2, two cells wide for bay 5.
            if (k.chance(0.5)) {
                int by = g + 1;
                int bx = x0 + ix * bay;
                k.box(bx + 1, by, z0, bx + bay - 1, by + storey - 2, z0, Mat.WALL);
                k.clear(bx + 2, by, z0, bx + bay - 2, by + 1, z0);
            }
            // The back stub is two rows high, with only its top row opened from bx + 2 to bx + bay
            // - 3, one cell wide for bay 5.
            if (k.chance(0.5)) {
                int by = g + 1;
                int bx = x0 + ix * bay;
                k.box(bx + 1, by, z1, bx + bay - 1, by + 1, z1, Mat.WALL);
                k.clear(bx + 2, by + 1, z1, bx + bay - 3, by + 1, z1);
            }
        }
        k.decay(x0, g + 1, z0, x1, deck + 2, z1, EnumSet.of(Mat.WALL, Mat.FLOOR), 0.05);
        k.vines(x0 - 1, g + 2, z0 - 1, x1 + 1, deck + 2, z1 + 1, 0.22, 6);
        k.foliage(x0, g + storey, z0, x1, deck + 2, z1, EnumSet.of(Mat.FLOOR, Mat.BEAM), 0.025, 2);
        k.moss(x0, g, z0, x1, deck + 1, z1, EnumSet.of(Mat.FLOOR, Mat.BEAM), 0.25);
        // rubble on the ground floor
        k.scatter(x0 + 1, z0 + 1, x1 - 1, z1 - 1, g + 1, k.range(4, 8), Mat.DEBRIS_LOW);
        k.scatter(x0 + 1, z0 + 1, x1 - 1, z1 - 1, g + 1, k.range(1, 3), Mat.DEBRIS);
        // The lookout goes to the x1 side only when the shaft is in the first bay column; v is 1
        // at x0 + 1 and 3 at x1 - 1, facing inward.
        int cornerX = safeX == 0 ? x1 - 1 : x0 + 1;
        // One row above the first storey level g + storey.
        int lookoutY = g + storey + 1;
        // first-storey corner
        spots.add(new int[]{cornerX, lookoutY, z0 + 1,
                cornerX == x0 + 1 ? 1 : 3});
        // ground-floor corners
        spots.add(new int[]{x0 + 1, g + 1, z1 - 1, 1});
        spots.add(new int[]{x1 - 1, g + 1, z0 + 1, 3});
        return p;
    }

    /** Flat-roofed warehouse with a flooded ground floor. */
    static BandoPlan sunkenWarehouse(long seed, List<int[]> spots) {
        Random random = new Random(seed);
        // w is 13, 15 or 17; 3 to 5 bays give l 16, 21 or 26.
        int w = 13 + 2 * random.nextInt(3);
        int bay = 5;
        int bays = 3 + random.nextInt(3);
        int l = bays * bay + 1;
        int h = 7;
        int g = 1;
        int m = 3;
        BandoPlan p = new BandoPlan(BandoVariant.SUNKEN_WAREHOUSE, seed,
                m * 2 + w, g + h + 4, m * 2 + l, g);
        Kit k = new Kit(p, random);
        Hall H = new Hall(m, m, w, l, h, bay, Hall.Roof.FLAT, g);
        H.floor(k, Mat.FLOOR);
        H.clearInside(k);
        H.frame(k, false);
        H.cladding(k, 4, 0.2);
        H.endDoors(k, w - 6, 4, true);
        H.sideWindows(k, 4, 0.5);
        H.roof(k);
        H.roofHoles(k, k.range(5, 8), 3, 6);
        H.stripBays(k, k.range(1, 2));
        // one collapsed bay
        int holeBay = k.range(0, Math.max(0, bays - 2));
        int holeA = H.z0 + holeBay * bay;
        H.collapse(k, holeA, H.z0 + (holeBay + 1) * bay + k.range(0, bay), 0.4);
        // Decay starts at g + 3, above the two flooded rows.
        k.decay(H.x0, g + 3, H.z0, H.x1(), H.eave(), H.z1(), EnumSet.of(Mat.WALL, Mat.WALL_ALT), 0.2);
        // a catwalk along one side
        boolean gantryWest = k.chance(0.5);
        H.catwalk(k, gantryWest, g + 4, 2);
        int gantryX = gantryWest ? H.x0 + 1 : H.x1() - 1;
        spots.add(new int[]{gantryX, g + 5, H.z1() - 1, gantryWest ? 1 : 3});
        // The second spot sits one cell further inward near the z0 end; both stand one row above
        // the catwalk deck at g + 4.
        spots.add(new int[]{gantryX + (gantryWest ? 1 : -1), g + 5, H.z0 + 3,
                gantryWest ? 1 : 3});
        // water two blocks deep over the floor, with the odd float on top
        for (int x = H.x0 + 1; x < H.x1(); x++) {
            for (int z = H.z0 + 1; z < H.z1(); z++) {
                for (int y = g + 1; y <= g + 2; y++) {
                    Mat at = p.mat(x, y, z);
                    if (at == Mat.AIR || at == Mat.EMPTY) {
                        p.set(x, y, z, Mat.WATER);
                    }
                }
                // A float needs water right under it and plain AIR at g + 3, so nothing lands on
                // blocks that rise above the surface.
                if (p.mat(x, g + 2, z) == Mat.WATER && p.mat(x, g + 3, z) == Mat.AIR
                        && k.chance(0.07)) {
                    p.set(x, g + 3, z, Mat.FLOAT);
                }
            }
        }
        k.vines(H.x0 - 1, g + 4, H.z0 - 1, H.x1() + 1, H.eave(), H.z1() + 1, 0.15, 3);
        k.foliage(H.x0, H.eave(), H.z0, H.x1(), H.top(), H.z1(), EnumSet.of(Mat.BEAM, Mat.ROOF),
                0.02, 1);
        // Like the decay, moss starts at g + 3, above the water.
        k.moss(H.x0, g + 3, H.z0, H.x1(), H.top(), H.z1(),
                EnumSet.of(Mat.WALL, Mat.CATWALK, Mat.ROOF), 0.2);
        return p;
    }

    /** Mine headframe with a wheel, a descending gallery, a house at its foot and an attached hall. */
    static BandoPlan mineHead(long seed, List<int[]> spots) {
        Random random = new Random(seed);
        int towerH = 14 + random.nextInt(5);
        int galleryLen = 12 + random.nextInt(5);
        int depth = 6;
        // g = 7 raises the ground so the 6-deep shaft fits below it.
        int g = depth + 1;
        int m = 3;
        int houseW = 9;
        int houseL = 11 + 2 * random.nextInt(2);
        // galleryLen 12 gives ox = 31 and shaft centre T = 24.
        int ox = m + 6 + galleryLen + 7 + m;
        // houseL 11 or 13 gives 26 or 28.
        int oz = m + Math.max(7, houseL) + 2 + 7 + m;
        // Leaves rows up to platformY + 8 for the posts and the wheel, whose top reaches hubY + 3
        // = platformY + 7.
        int oy = g + towerH + 9;
        BandoPlan p = new BandoPlan(BandoVariant.MINE_HEAD, seed, ox, oy, oz, g);
        Kit k = new Kit(p, random);
        int T = ox - m - 4, C = m + 3;                 // shaft centre
        int platformY = g + towerH;
        // collar around the headframe over an open shaft with a ladder down
        k.box(T - 3, g, C - 3, T + 3, g, C + 3, Mat.FLOOR);
        k.underFill(T - 3, C - 3, T + 3, C + 3, Mat.FOUNDATION);
        k.clear(T - 2, g + 1, C - 2, T + 2, platformY + 8, C + 2);
        // A solid foundation block under the collar, then a 3 by 3 shaft cut from y 1 up through
        // the collar at g, leaving one-cell walls and a floor at y 0; the box must come before the
        // clear.
        k.box(T - 2, 0, C - 2, T + 2, g - 1, C + 2, Mat.FOUNDATION);
        k.clear(T - 1, 1, C - 1, T + 1, g, C + 1);
        k.ladder(T - 1, C + 1, 1, g, 0);
        // four legs with beam rings every 4 blocks and random braces
        for (int cx : new int[]{T - 2, T + 2}) {
            for (int cz : new int[]{C - 2, C + 2}) {
                k.column(cx, cz, g + 1, platformY, Mat.COLUMN);
            }
        }
        // For g 7 and platformY 21 the rings sit at y 11, 15 and 19; the optional braces are
        // diagonal lines climbing three rows on the C - 2 face and the T + 2 face.
        for (int y = g + 4; y < platformY; y += 4) {
            k.beamX(T - 1, T + 1, y, C - 2, Mat.BEAM);
            k.beamX(T - 1, T + 1, y, C + 2, Mat.BEAM);
            k.beamZ(T - 2, y, C - 1, C + 1, Mat.BEAM);
            k.beamZ(T + 2, y, C - 1, C + 1, Mat.BEAM);
            if (k.chance(0.5)) k.line(T - 1, y + 1, C - 2, T + 1, y + 3, C - 2, Mat.BRACE, 0);
            if (k.chance(0.5)) k.line(T + 2, y + 1, C - 1, T + 2, y + 3, C + 1, Mat.BRACE, 0);
        }
        // deck with a hole, railed on two sides
        k.box(T - 2, platformY, C - 2, T + 2, platformY, C + 2, Mat.CATWALK);
        // Cuts a 2 by 2 hole, T-1..T by C-1..C, in the 5 by 5 deck.
        k.clear(T - 1, platformY, C - 1, T, platformY, C);
        k.railX(T - 2, T + 2, platformY + 1, C - 2, 0.3);
        k.railX(T - 2, T + 2, platformY + 1, C + 2, 0.3);
        // wheel rim on two posts
        int hubY = platformY + 4;
        k.box(T - 1, platformY + 1, C, T - 1, hubY, C, Mat.COLUMN, 0);
        k.box(T + 1, platformY + 1, C, T + 1, hubY - 1, C, Mat.COLUMN, 0);
        // 24 rim points at 15 degree steps on a radius 3 circle in the y-z plane at x = T: i = 0
        // gives (hubY, C + 3), i = 6 gives (hubY + 3, C); rounding maps some neighbouring steps to
        // the same cell, which is just set again.
        for (int i = 0; i < 24; i++) {
            double a = Math.PI * 2 * i / 24;
            int by = hubY + (int) Math.round(3 * Math.sin(a));
            int bz = C + (int) Math.round(3 * Math.cos(a));
            k.plan().set(T, by, bz, Mat.TRIM);
        }
        // spokes
        k.line(T, hubY - 2, C, T, hubY + 2, C, Mat.BEAM, 0);
        k.line(T, hubY, C - 2, T, hubY, C + 2, Mat.BEAM, 2);
        // axle
        k.plan().set(T - 1, hubY, C, Mat.BEAM, 1);
        k.plan().set(T + 1, hubY, C, Mat.BEAM, 1);
        k.column(T + 1, C, platformY + 1, hubY - 1, Mat.COLUMN);
        // ladder up the tower
        k.ladder(T - 3, C - 2, g + 1, platformY - 1, 3);
        // Spot on the deck beside the wheel, with v 0 (NORTH).
        spots.add(new int[]{T + 1, platformY + 1, C + 1, 0});
        // gallery descending away from the tower
        int gy = platformY - 6, gx = T - 3, gz = C;
        while (gx > T - 3 - galleryLen && gy > g + 2) {
            k.box(gx, gy, gz - 1, gx, gy, gz + 1, Mat.CATWALK);
            k.plan().set(gx, gy + 1, gz - 1, Mat.RAIL);
            k.plan().set(gx, gy + 1, gz + 1, Mat.RAIL);
            if ((T - 3 - gx) % 3 == 0) {
                k.column(gx, gz - 1, gy + 1, gy + 3, Mat.COLUMN);
                k.column(gx, gz + 1, gy + 1, gy + 3, Mat.COLUMN);
                k.beamZ(gx, gy + 3, gz - 1, gz + 1, Mat.BEAM);
            }
            if ((T - 3 - gx) % 4 == 2) {
                k.column(gx, gz - 1, g + 1, gy - 1, Mat.COLUMN);
                k.column(gx, gz + 1, g + 1, gy - 1, Mat.COLUMN);
            }
            gx--;
            if ((T - 3 - gx) % 2 == 0) gy--;
        }
        // house at the foot of the gallery
        int archEnd = gx, baseY = gy;
        k.box(archEnd - 4, g, C - 2, archEnd, g, C + 2, Mat.FOUNDATION);
        k.underFill(archEnd - 4, C - 2, archEnd, C + 2, Mat.FOUNDATION);
        for (int x : new int[]{archEnd, archEnd - 4}) {
            for (int z : new int[]{C - 2, C + 2}) {
                k.column(x, z, g + 1, baseY + 3, Mat.COLUMN);
            }
        }
        // The box is solid, then hollowed, then opened three wide and three high on the archEnd
        // face where the gallery arrives, so the clears must follow it.
        k.box(archEnd - 4, baseY - 1, C - 2, archEnd, baseY + 3, C + 2, Mat.WALL);
        k.clear(archEnd - 3, baseY - 1, C - 1, archEnd - 1, baseY + 3, C + 1);
        k.clear(archEnd, baseY, C - 1, archEnd, baseY + 2, C + 1);
        k.decay(archEnd - 4, baseY - 1, C - 2, archEnd, baseY + 3, C + 2, EnumSet.of(Mat.WALL), 0.15);
        // gabled hall along the far edge
        int hx = m, hz = oz - m - houseL;
        Hall H = new Hall(hx + 1, hz, houseW, houseL, 5, 4, Hall.Roof.GABLE, g);
        H.floor(k, Mat.FLOOR);
        H.clearInside(k);
        H.frame(k, false);
        H.cladding(k, 4, 0.0);
        H.gableWalls(k, 0.25);
        H.roof(k);
        H.endDoors(k, 3, 4, true);
        H.sideWindows(k, 3, 0.8);
        H.roofHoles(k, k.range(2, 3), 2, 3);
        // chimney
        int cx = H.x1() - 2, cz = H.z0 + 2;
        // A 2 by 2 stack from ground level up to four rows above H.top().
        k.box(cx, g + 1, cz, cx + 1, H.top() + 4, cz + 1, Mat.STACK);
        spots.add(new int[]{H.x0 + 1, g + 1, H.z0 + 1, 1});
        // The scatter covers the whole plan, margins included, at g + 1.
        k.scatter(0, 0, ox - 1, oz - 1, g + 1, k.range(3, 6), Mat.DEBRIS);
        k.scatter(0, 0, ox - 1, oz - 1, g + 1, k.range(2, 4), Mat.CARGO);
        return p;
    }
}
