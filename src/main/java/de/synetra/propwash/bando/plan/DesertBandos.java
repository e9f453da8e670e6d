package de.synetra.propwash.bando.plan;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/**
 * Three sandborn landmarks:
 * <ul>
 *   <li>Factory: a hall with an optional shed annex, exterior stack, and interior
 *       catwalk/crane.</li>
 *   <li>Water tower: four-leg lattice shaft under a round tank, with a small pump house.</li>
 *   <li>Refinery: a pipe rack, storage tanks, a distilling tower, and a flare.</li>
 * </ul>
 * All coordinates are site-local.
 */
final class DesertBandos {

    private DesertBandos() {}

    // ---------------------------------------------------------------- factory

    /**
     * A factory hall with an exterior stack, pipe runs to it, and an optional shed annex on the
     * west side.
     */
    static BandoPlan factory(long seed, List<int[]> spots) {
        // Every shape choice comes from this generator in a fixed order, so the same seed rebuilds
        // the same plan. Adding, removing or reordering a draw shifts every later value.
        Random random = new Random(seed);
        // Width is always odd: 15, 17 or 19. Length is whole bays plus one: 21, 26 or 31.
        int w = 15 + 2 * random.nextInt(3);
        int bay = 5;
        int l = bay * (4 + random.nextInt(3)) + 1;
        int h = 7 + random.nextInt(3);
        Hall.Roof roof = random.nextDouble() < 0.65 ? Hall.Roof.SAWTOOTH : Hall.Roof.FLAT;
        int stackHeight = 18 + random.nextInt(9);
        boolean annex = random.nextDouble() < 0.5;
        int g = 1;
        int m = 3;
        int west = annex ? 9 : 0;                            // room for the shed west of the hall
        // Eight columns east of the hall hold the detached stack. The shed's nine columns are
        // added only when annex is set.
        int sx = m + west + w + 8 + m;
        int sz = l + 2 * m;
        // The height covers the trim ring one layer above the stack top. For example, stackHeight
        // 18 gives stackTop 19, the ring at 20 and sy 21.
        int sy = g + Math.max(h + 6, stackHeight + 2);
        BandoPlan p = new BandoPlan(BandoVariant.FACTORY, seed, sx, sy, sz, g);
        Kit k = new Kit(p, random);

        Hall hall = new Hall(m + west, m, w, l, h, bay, roof, g);
        hall.floor(k, Mat.FLOOR);
        hall.clearInside(k);
        hall.frame(k, w >= 17);
        int band = k.range(3, 4);
        hall.cladding(k, band, 0.55);
        hall.endDoors(k, k.odd(5, 7), h - 2, true);
        hall.sideWindows(k, band, 0.6);

        // Patched cladding on both long walls above the band.
        k.patches(hall.x0, g + band + 1, hall.z0 + 1, hall.x0, hall.eave() - 1, hall.z1() - 1,
                Hall.WALLS, k.range(2, 3), 2, 3);
        k.patches(hall.x1(), g + band + 1, hall.z0 + 1, hall.x1(), hall.eave() - 1, hall.z1() - 1,
                Hall.WALLS, k.range(2, 3), 2, 3);

        hall.roof(k);
        hall.roofHoles(k, k.range(3, 5), 3, 4);
        if (k.chance(0.6)) hall.stripBays(k, 1);             // stripped end bay

        // Interior catwalk on one side, with a spot up on it.
        if (k.chance(0.6)) {
            boolean side = k.chance(0.5);
            int cy = g + k.range(4, 5);
            hall.catwalk(k, side, cy, 2);
            int ladderX = side ? hall.x0 + 1 : hall.x1() - 1;
            // The spot is next to the chosen long wall, one layer above the catwalk.
            spots.add(new int[]{ladderX, cy + 1, hall.z1() - 1, side ? 1 : 3});
        }

        if (k.chance(0.5)) hall.crane(k);

        // Detached exterior stack east of the hall.
        int sxT = hall.x1() + 5;
        // This keeps the stack off the hall ends. The shortest hall, l 21, gives 3 to 17.
        int szT = hall.z0 + k.range(3, hall.l - 4);
        int stackTop = g + stackHeight;
        k.disc(sxT, szT, 2.5, g, Mat.FOUNDATION, 0);
        k.underFill(sxT - 3, szT - 3, sxT + 3, szT + 3, Mat.FOUNDATION);
        k.cylinder(sxT, szT, 2.5, g + 1, stackTop, Mat.STACK, true);
        k.ringFree(sxT, szT, 2.5, stackTop + 1, Mat.TRIM, 0);
        k.clear(sxT - 3, g + 1, szT - 1, sxT - 2, g + 3, szT);   // doorway at the base
        // stackTop is at least 19, so this range is never empty.
        int crackY = k.range(g + 7, stackTop - 4);
        int crackSide = k.range(0, 1);                           // crack on one of two faces
        k.clear(sxT + (crackSide == 0 ? 2 : -1), crackY, szT + (crackSide == 0 ? -1 : 2),
                sxT + (crackSide == 0 ? 3 : 0), crackY + 2, szT + (crackSide == 0 ? 0 : 3));
        k.ladder(sxT, szT + 3, g + 1, stackTop - 3, 2);

        // Two elevated pipe runs from the hall to the stack.
        int pipeTop = g + k.range(5, Math.min(h - 1, 7));
        k.beamX(hall.x1() + 1, sxT - 3, pipeTop, szT, Mat.PIPE);
        k.beamX(hall.x1() + 1, sxT - 3, pipeTop + 2, szT, Mat.PIPE);

        // Flat-roofed shed west of the hall.
        if (annex) {
            // Width 7 at x = m fits the nine-column gap. The far end is at most m + 16, within the
            // hall's minimum length of 21.
            Hall shed = new Hall(m, m + k.range(1, 4), 7, k.range(9, 13), 5, 4, Hall.Roof.FLAT, g);
            shed.floor(k, Mat.FLOOR);
            shed.clearInside(k);
            shed.frame(k, false);
            shed.cladding(k, 3, 0.4);
            shed.endDoors(k, 3, 3, true);
            shed.roof(k);
            shed.roofHoles(k, k.range(1, 3), 2, 3);
            if (k.chance(0.5)) shed.collapse(k, shed.z0 + 4, shed.z1(), 0.5);
            spots.add(new int[]{shed.x0 + 1, g + 1, shed.z0 + 1, 1});
            k.scatter(shed.x0 + 1, shed.z0 + 1, shed.x1() - 1, shed.z1() - 1, g + 1, k.range(1, 3), Mat.CARGO);
        }

        // Yard clutter so the ground reads as a workplace.
        k.scatter(hall.x0 + 1, hall.z0 + 1, hall.x1() - 1, hall.z1() - 1, g + 1, k.range(3, 6), Mat.CARGO);
        k.scatter(0, 0, sx - 1, sz - 1, g + 1, k.range(2, 4), Mat.CARGO);
        hall.debris(k, k.range(4, 8));
        k.decay(hall.x0, g + 1, hall.z0, hall.x1(), hall.top(), hall.z1(),
                EnumSet.of(Mat.WALL, Mat.WALL_ALT, Mat.ROOF_STEP), 0.08);

        spots.add(new int[]{hall.x0 + 1, g + 1, hall.z1() - 1, 1});
        spots.add(new int[]{hall.x1() - 1, g + 1, hall.z0 + 1, 3});
        return p;
    }

    // ------------------------------------------------------------ water tower

    static BandoPlan waterTower(long seed, List<int[]> spots) {
        Random random = new Random(seed);
        int span = random.nextBoolean() ? 5 : 7;
        int legH = 10 + random.nextInt(5);
        double r = span == 5 ? 3.0 : 4.0;
        int tankH = 4 + random.nextInt(3);
        int g = 1;
        int m = 4;

        // This is the tank diameter plus 5: 11 for r 3.0 and 13 for r 4.0. The catwalk radius r +
        // 1.5 fits inside it.
        int shaftFoot = (int) Math.ceil(2.0 * r) + 5;        // tower footprint
        int sx = m + shaftFoot + 8 + m;
        int sz = m + shaftFoot + m;
        // The breach cut tops out at g + legH + tankH + r + 3, so it stays inside this height.
        int sy = g + legH + tankH + (int) r + 5;
        BandoPlan p = new BandoPlan(BandoVariant.WATER_TOWER, seed, sx, sy, sz, g);
        Kit k = new Kit(p, random);

        // Integer division makes czT match cxT. For example, m 4 and foot 11 give cxT 9 and czT 19
        // / 2 = 9.
        int cxT = m + shaftFoot / 2;                             // shaft centre
        int czT = sz / 2;
        int half = span / 2;
        int deck = g + legH + 1;

        // Four legs on footings, beams ringing the shaft every four blocks, and now and then a
        // diagonal brace on a random face.
        for (int dx = -1; dx <= 1; dx += 2) {
            for (int dz = -1; dz <= 1; dz += 2) {
                k.column(cxT + dx * half, czT + dz * half, g + 1, deck - 1, Mat.COLUMN);
                k.box(cxT + dx * half, g, czT + dz * half, cxT + dx * half, g, czT + dz * half, Mat.FOUNDATION);
                k.underFill(cxT + dx * half, czT + dz * half, cxT + dx * half, czT + dz * half, Mat.FOUNDATION);
            }
        }
        for (int y = g + 4; y < deck - 1; y += 4) {
            k.beamX(cxT - half + 1, cxT + half - 1, y, czT - half, Mat.BEAM);   // north
            k.beamX(cxT - half + 1, cxT + half - 1, y, czT + half, Mat.BEAM);   // south
            k.beamZ(cxT - half, y, czT - half + 1, czT + half - 1, Mat.BEAM);   // west
            k.beamZ(cxT + half, y, czT - half + 1, czT + half - 1, Mat.BEAM);   // east
            // A brace goes in only when another beam level fits above, so its rise from y + 1 to y
            // + 3 ends below the next beam ring.
            if (y + 4 < deck - 1 && k.chance(0.6)) {
                int face = k.range(0, 3);
                // Faces follow the beam comments: 0 north, 1 east, 2 south and 3 west. The
                // coordinate for the unused axis stays 0 and is not read.
                int x0 = face == 1 ? cxT + half : (face == 3 ? cxT - half : 0);
                int z0 = face == 0 ? czT - half : (face == 2 ? czT + half : 0);
                if (face != 0 && face != 2)
                    k.line(x0, y + 1, czT - half + 1, x0, y + 3, czT + half - 1, Mat.BRACE, 0);
                else
                    k.line(cxT - half + 1, y + 1, z0, cxT + half - 1, y + 3, z0, Mat.BRACE, 0);
            }
        }

        // Catwalk ring with a decayed railing around the tank.
        k.disc(cxT, czT, r + 1.5, deck, Mat.CATWALK, 0);
        k.ringFree(cxT, czT, r + 1.5, deck + 1, Mat.RAIL, 0);
        k.decay(cxT - (int) r - 3, deck + 1, czT - (int) r - 3,
                cxT + (int) r + 3, deck + 1, czT + (int) r + 3, EnumSet.of(Mat.RAIL), 0.35);

        // The tank: a disc floor, a cylinder wall, and a stepped dome.
        k.disc(cxT, czT, r, deck, Mat.TANK, 0);
        k.cylinder(cxT, czT, r, deck + 1, deck + tankH, Mat.TANK, true);
        int dome = deck + tankH + 1;
        int ring = 0;
        // Each dome layer shrinks the radius by 1.2 and stops at 0.5 or less. r 3.0 gives 3.0,
        // 1.8, 0.6 and r 4.0 gives 4.0, 2.8, 1.6, so there are always three layers.
        while (r - ring * 1.2 > 0.5) {
            k.ringFree(cxT, czT, r - ring * 1.2, dome + ring, Mat.ROOF, 0);
            k.disc(cxT, czT, r - ring * 1.2, dome + ring, Mat.ROOF, 0);
            ring++;
        }
        // Holes punched in the tank wall.
        int vents = k.range(1, 2);
        for (int i = 0; i < vents; i++) {
            int face = k.range(0, 3);
            int vx = cxT + Meta.dx(face) * (int) r;
            int vz = czT + Meta.dz(face) * (int) r;
            // tankH is 4 to 6, so the three-high cut never reaches above the tank wall. For
            // example, tankH 4 gives vy deck + 1 or deck + 2.
            int vy = deck + 1 + k.range(0, Math.max(0, tankH - 3));
            if (Meta.dx(face) != 0) k.clear(vx, vy, vz - 1, vx, vy + 2, vz);
            else k.clear(vx - 1, vy, vz, vx, vy + 2, vz);
        }
        // Breach in the dome.
        if (k.chance(0.7)) {
            int hx = cxT + k.range(-1, 0);
            int hz = czT + k.range(-1, 0);
            // Clearing r + 1 layers above the dome base reaches past the last dome layer. The
            // offsets are -1 or 0, so the 2x2 cut always covers the centre column.
            k.clear(hx, dome, hz, hx + 1, dome + (int) r + 1, hz + 1);
        }
        if (k.chance(0.4)) k.clear(cxT - 1, deck, czT - 1, cxT, deck, czT);   // hole in the tank floor

        // Ladder up a corner leg to the deck.
        k.ladder(cxT - half - 1, czT - half, g + 1, deck - 1, 3);

        // The pump house beside the tower, with a pipe run to the shaft.
        int phx0 = m + shaftFoot + 1;
        int phz0 = czT - 3;
        k.box(phx0, g, phz0, phx0 + 5, g, phz0 + 5, Mat.FLOOR);
        k.underFill(phx0, phz0, phx0 + 5, phz0 + 5, Mat.FOUNDATION);
        k.box(phx0, g + 1, phz0, phx0 + 5, g + 3, phz0 + 5, Mat.WALL);
        k.clear(phx0 + 1, g + 1, phz0 + 1, phx0 + 4, g + 3, phz0 + 4);
        k.clear(phx0, g + 1, phz0 + 2, phx0, g + 2, phz0 + 3);          // door, west face
        k.clear(phx0 + 5, g + 2, phz0 + 2, phx0 + 5, g + 3, phz0 + 3);  // broken east window
        k.box(phx0, g + 4, phz0, phx0 + 5, g + 4, phz0 + 5, Mat.ROOF);
        k.patches(phx0, g + 4, phz0, phx0 + 5, g + 4, phz0 + 5,
                Hall.ROOFING, 1, 2, 3);
        k.decay(phx0, g + 1, phz0, phx0 + 5, g + 3, phz0 + 5, EnumSet.of(Mat.WALL), 0.1);
        k.beamX(cxT + half + 1, phx0 - 1, g + 1, czT, Mat.PIPE);       // feed line to the shaft leg

        spots.add(new int[]{phx0 + 4, g + 1, phz0 + 4, 0});
        // Offset r + 1 puts the spot between the tank wall at r and the railing at r + 1.5.
        spots.add(new int[]{cxT + (int) r + 1, deck + 1, czT, 3});     // up on the deck

        k.scatter(0, 0, sx - 1, sz - 1, g + 1, k.range(2, 5), Mat.CARGO);
        k.scatter(0, 0, sx - 1, sz - 1, g + 1, k.range(2, 4), Mat.DEBRIS_LOW);
        return p;
    }

    // -------------------------------------------------------------- refinery

    static BandoPlan refinery(long seed, List<int[]> spots) {
        Random random = new Random(seed);
        int g = 1;
        int sx = 34 + random.nextInt(5);
        int sz = 30 + random.nextInt(5);
        int towerH = 18 + random.nextInt(7);
        int flareH = 20 + random.nextInt(9);
        // The flare cap is one above flareH. For example, flareH 28 puts the cap at g + 29, and sy
        // is g + 32.
        int sy = g + Math.max(towerH, flareH) + 4;
        BandoPlan p = new BandoPlan(BandoVariant.REFINERY, seed, sx, sy, sz, g);
        Kit k = new Kit(p, random);

        // Storage tanks along the south edge: two or three squat cisterns in a row, each with a
        // ground hatch and an outside ladder.
        int tanks = 2 + random.nextInt(2);
        int tx = 3;
        // The loop stops before a tank would start within eight columns of the east edge, so fewer
        // than tanks may be built.
        for (int i = 0; i < tanks && tx < sx - 8; i++) {
            double r = 3.5 + random.nextInt(3) * 0.5;         // 3.5..4.5
            int th = 5 + random.nextInt(4);
            // ceil(r) puts the disc's west edge on tx, and the next start leaves about three
            // blocks of gap. For example, r 3.5 and tx 3 give cx2 7 and a next tx of 14.
            int cx2 = tx + (int) Math.ceil(r);
            if (cx2 + (int) r + 1 > sx - 1) break;           // tank and footing must fit the site
            int cz2 = sz - 3 - (int) Math.ceil(r);
            k.disc(cx2, cz2, r, g, Mat.FLOOR, 0);
            k.underFill(cx2 - (int) r - 1, cz2 - (int) r - 1, cx2 + (int) r + 1, cz2 + (int) r + 1, Mat.FOUNDATION);
            k.cylinder(cx2, cz2, r, g + 1, g + th, Mat.TANK, true);
            if (k.chance(0.6)) {
                k.disc(cx2, cz2, r, g + th + 1, Mat.ROOF, 0);     // lid
                k.patches(cx2 - (int) r, g + th + 1, cz2 - (int) r,
                        cx2 + (int) r, g + th + 1, cz2 + (int) r, Hall.ROOFING, k.range(1, 2), 3, 4);
            }
            int side = k.range(0, 3);                         // access hatch at the ground
            int hx = cx2 + Meta.dx(side) * (int) r;
            int hz = cz2 + Meta.dz(side) * (int) r;
            if (Meta.dx(side) != 0) k.clear(hx, g + 1, hz - 1, hx, g + 3, hz + 1);
            else k.clear(hx - 1, g + 1, hz, hx + 1, g + 3, hz);
            k.ladder(cx2, cz2 - (int) r - 1, g + 1, g + th, 0);   // outside the tank wall
            tx = cx2 + (int) Math.ceil(r) + 3;
            // Only the first tank adds a spot, on the ground at its centre.
            if (i == 0) spots.add(new int[]{cx2, g + 1, cz2, 0});
        }
        // Pipe rack along the north side.
        int gzRow = 6;
        int gx0 = 3;
        int gx1 = sx - 10;
        for (int x = gx0; x <= gx1; x += 4) {
            k.column(x, gzRow, g + 1, g + 8, Mat.COLUMN);
            k.column(x, gzRow + 4, g + 1, g + 8, Mat.COLUMN);
            k.beamZ(x, g + 5, gzRow + 1, gzRow + 3, Mat.BEAM);
            k.beamZ(x, g + 8, gzRow + 1, gzRow + 3, Mat.BEAM);
            // Footings under each column.
            k.box(x, g, gzRow, x, g, gzRow, Mat.FOUNDATION);
            k.box(x, g, gzRow + 4, x, g, gzRow + 4, Mat.FOUNDATION);
        }
        // Pipes run the full gx0 to gx1 even when the last column falls short. For example, sx 34
        // gives gx1 24 with the last column at 23.
        k.beamX(gx0, gx1, g + 6, gzRow + 1, Mat.PIPE);       // pipe runs along the beams
        k.beamX(gx0, gx1, g + 6, gzRow + 3, Mat.PIPE);
        k.beamX(gx0, gx1, g + 9, gzRow + 2, Mat.PIPE);
        k.decay(gx0, g + 6, gzRow + 1, gx1, g + 9, gzRow + 3, EnumSet.of(Mat.PIPE), 0.05);

        // East: a tall distillation column with a catwalk ring every five blocks.
        int ccx = sx - 6, ccz = gzRow + 2;
        k.disc(ccx, ccz, 3.5, g, Mat.FLOOR, 0);
        k.underFill(ccx - 4, ccz - 4, ccx + 4, ccz + 4, Mat.FOUNDATION);
        k.cylinder(ccx, ccz, 1.5, g + 1, g + towerH, Mat.STACK, false);
        for (int y = g + 5; y <= g + towerH - 2; y += 5) {
            k.ringFree(ccx, ccz, 3.5, y, Mat.CATWALK, 0);
            k.disc(ccx, ccz, 3.0, y, Mat.CATWALK, 0);        // connect ring to column
            // The 3.0 disc just above covers the column's own cells at this height, so the column
            // is redrawn here. Moving this line before the disc would leave catwalk inside the
            // column.
            k.cylinder(ccx, ccz, 1.5, y, y, Mat.STACK, false);
            k.ringFree(ccx, ccz, 3.5, y + 1, Mat.RAIL, 0);
            k.decay(ccx - 4, y + 1, ccz - 4, ccx + 4, y + 1, ccz + 4, EnumSet.of(Mat.RAIL), 0.4);
            k.decay(ccx - 4, y, ccz - 4, ccx + 4, y, ccz + 4, EnumSet.of(Mat.CATWALK), 0.15);
        }
        k.ladder(ccx - 2, ccz, g + 1, g + towerH - 2, 3);
        // Column pipes tie into the rack.
        k.beamX(gx1, ccx - 3, g + 6, ccz, Mat.PIPE);
        // towerH is at least 18, so a ring at g + 5 always exists. Offset (2, 2) lies 2.8 from the
        // axis, on the 3.0 disc.
        spots.add(new int[]{ccx + 2, g + 6, ccz + 2, 2});    // up the tower ladder

        // Flare stack on a small pad in the north-west corner.
        int fx = 2 + random.nextInt(3), fz = 2;
        k.box(fx - 1, g, fz - 1, fx + 1, g, fz + 1, Mat.FOUNDATION);
        k.column(fx, fz, g + 1, g + flareH, Mat.STACK);
        k.box(fx - 1, g + flareH + 1, fz - 1, fx + 1, g + flareH + 1, fz + 1, Mat.TRIM);   // cap ring
        // This must follow the cap box, which fills the centre. Clearing the centre leaves the
        // column top open.
        k.plan().set(fx, g + flareH + 1, fz, Mat.AIR);       // open nozzle
        for (int y = g + 6; y < g + flareH - 2; y += 6) {
            k.box(fx - 1, y, fz, fx + 1, y, fz, Mat.BRACE);
            k.box(fx, y, fz - 1, fx, y, fz + 1, Mat.BRACE);
        }

        // A small "control room" south of the pipe rack.
        int bx0 = sx / 2 - 3, bz0 = gzRow + 7;
        k.box(bx0, g, bz0, bx0 + 6, g, bz0 + 4, Mat.FLOOR);
        k.underFill(bx0, bz0, bx0 + 6, bz0 + 4, Mat.FOUNDATION);
        k.box(bx0, g + 1, bz0, bx0 + 6, g + 3, bz0 + 4, Mat.WALL);
        k.clear(bx0 + 1, g + 1, bz0 + 1, bx0 + 5, g + 3, bz0 + 3);
        k.clear(bx0 + 2, g + 1, bz0, bx0 + 3, g + 2, bz0);    // door, north
        k.clear(bx0 + 6, g + 2, bz0 + 1, bx0 + 6, g + 3, bz0 + 3);   // broken east side
        k.box(bx0, g + 4, bz0, bx0 + 6, g + 4, bz0 + 4, Mat.ROOF);
        k.patches(bx0, g + 4, bz0, bx0 + 6, g + 4, bz0 + 4,
                Hall.ROOFING, 1, 2, 3);

        // Inserted at index 0, so the control room comes ahead of the tank and tower spots and of
        // any entries already in the list.
        spots.add(0, new int[]{bx0 + 5, g + 1, bz0 + 3, 3});  // control room first

        k.scatter(0, 0, sx - 1, sz - 1, g + 1, k.range(4, 8), Mat.CARGO);
        k.scatter(0, 0, sx - 1, sz - 1, g + 1, k.range(3, 6), Mat.DEBRIS_LOW);
        return p;
    }
}
