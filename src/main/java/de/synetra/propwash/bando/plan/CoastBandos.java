package de.synetra.propwash.bando.plan;

import java.util.EnumSet;
import java.util.List;
import java.util.Random;

/** Builders for the coastal pier and the oil drilling platform. */
final class CoastBandos {

    static final int WATER_ROW = 3;
    static final int PIER_LAND = 6;

    private CoastBandos() {}

    /* ---------- PIER ----------
       Length runs along +z. */

    static BandoPlan pier(long seed, List<int[]> spots) {
        Random rng = new Random(seed);
        int width = 5 + 2 * rng.nextInt(2);          // 5 or 7
        int length = 30 + rng.nextInt(13);           // 30..42
        boolean endCrane = rng.nextBoolean();

        int lw = 3;
        int platformTop = lw + 2 + rng.nextInt(2);
        // The counterweight arm reaches x0 - 4 and the boom up to x1 + 8, so the crane needs a
        // margin of at least 8 to stay inside the plan.
        int overhang = endCrane ? 9 : 4;             // side margin wide enough for the crane boom
        int sizeX = width + 2 * overhang;
        int sizeZ = length + 2;
        int sizeY = platformTop + 13;
        BandoPlan plan = new BandoPlan(BandoVariant.PIER, seed, sizeX, sizeY, sizeZ, lw);
        Kit kit = new Kit(plan, rng);

        int x0 = overhang, x1 = overhang + width - 1;
        int zLand = 0, zEnd = length - 1;

        // Walkway plank deck over the full length
        kit.box(x0, platformTop, zLand, x1, platformTop, zEnd, Mat.FLOOR);
        kit.underFill(x0, 0, x1, 5, Mat.FOUNDATION);           // land portion, solid ground

        // Solid shore block under the first six rows, stringers along both edges beyond it.
        kit.box(x0, 0, 0, x1, platformTop - 1, 5, Mat.FOUNDATION);
        // This clears four rows above the deck, one column past each edge. It runs before rails,
        // bollards, crane and cargo, so it only removes the earlier geometry.
        kit.clear(x0 - 1, platformTop + 1, zLand, x1 + 1, platformTop + 4, zEnd);
        kit.beamZ(x0, platformTop - 1, 6, zEnd, Mat.BEAM);
        kit.beamZ(x1, platformTop - 1, 6, zEnd, Mat.BEAM);

        // Steel piles + open timber trestle framing every 4 blocks
        int bent = 0;
        for (int z = 6; z <= zEnd; z += 4) {
            kit.column(x0, z, 0, platformTop - 1, Mat.COLUMN);
            kit.column(x1, z, 0, platformTop - 1, Mat.COLUMN);
            kit.underFill(x0, z, x0, z, Mat.COLUMN);
            kit.underFill(x1, z, x1, z, Mat.COLUMN);
            // Every second bent, starting with the one at z = 10, gets a cross stringer at lw + 1.
            if (bent % 2 == 1) {
                kit.beamX(x0 + 1, x1 - 1, lw + 1, z, Mat.BEAM);      // transverse stringer
            }
            bent++;
        }
        // The loop only reaches z = 6 + 4k, so the seaward end gets its own piles whenever zEnd -
        // 6 is not a multiple of 4.
        kit.column(x0, zEnd, 0, platformTop - 1, Mat.COLUMN);
        kit.column(x1, zEnd, 0, platformTop - 1, Mat.COLUMN);
        kit.underFill(x0, zEnd, x0, zEnd, Mat.COLUMN);
        kit.underFill(x1, zEnd, x1, zEnd, Mat.COLUMN);

        // Walkway gap: a missing span just past a pile bent, plus random rot in the decking.
        int wall = 6 + 4 * kit.range(2, Math.max(2, (length - 6) / 4 - 3)) + 1;
        // The gap starts one row past a pile bent, because bents sit at z = 6 + 4k. For example, k
        // = 2 gives wall = 15, just past the bent at 14. Math.max keeps the upper bound at least 2
        // on short piers; length 30 gives 24 / 4 - 3 = 3.
        int gapLen = kit.range(3, 3);
        // Starting at platformTop - 1 removes the edge stringers along with the planks, so the
        // span is missing rather than just unplanked.
        kit.clear(x0, platformTop - 1, wall, x1, platformTop, wall + gapLen - 1);
        kit.decay(x0, platformTop, 6, x1, platformTop, zEnd, EnumSet.of(Mat.FLOOR), 0.10);

        // Guardrails along both edges
        kit.railZ(x0, platformTop + 1, 1, zEnd, 0.35);
        kit.railZ(x1, platformTop + 1, 1, zEnd, 0.35);
        for (int z = 8; z < zEnd - 4; z += 8) {
            // This runs after the gap and the decay, so a bollard is placed only where planking
            // survived and never hangs over a hole.
            if (plan.mat(x0, platformTop, z) == Mat.FLOOR) {
                kit.column(x0, z, platformTop + 1, platformTop + 3, Mat.RAIL);
                plan.set(x0, platformTop + 4, z, Mat.TRIM);                 // mooring bollard
            }
        }

        if (endCrane) {
            // Harbour crane: steel mast near the seaward end, boom over the side, counterweight arm.
            int cx = x1 - 1, cz = zEnd - 3;                                  // mast footing on the deck
            int mastTop = platformTop + 9;
            for (int dx = 0; dx <= 2; dx += 2) {
                for (int dz = 0; dz <= 2; dz += 2) {
                    kit.column(cx - 1 + dx, cz - 1 + dz, platformTop + 1, mastTop, Mat.COLUMN);
                }
            }
            for (int y = platformTop + 3; y <= mastTop; y += 3) {
                kit.box(cx - 1, y, cz - 1, cx + 1, y, cz + 1, Mat.BEAM, 1);   // lattice crossbeams
                // Opening the centre of each crossbeam layer keeps the mast interior a vertical
                // shaft.
                kit.clear(cx, y, cz, cx, y, cz);                              // open a central climb chimney
            }
            int boomY = mastTop;
            kit.beamX(cx + 2, Math.min(sizeX - 1, cx + 2 + kit.range(5, 7)), boomY, cz, Mat.BEAM);  // main boom
            int hookX = Math.min(sizeX - 1, cx + 2 + kit.range(3, 5));
            kit.chain(hookX, cz, boomY - kit.range(2, 4), boomY - 1);         // loading hook
            kit.beamX(x0 - 1 - kit.range(0, 3), cx - 2, boomY, cz, Mat.BEAM); // counterweight arm
            spots.add(new int[]{x0 + 1, platformTop + 1, zEnd - 1, 0});
        } else {
            // Seaward warehouse shed across the extra width on the deck
            int hx0 = x0 - 2, hx1 = x1 + 2;
            kit.box(hx0, platformTop, zEnd - 6, hx1, platformTop, zEnd, Mat.FLOOR);
            for (int fx : new int[]{hx0, hx1}) {
                for (int fz : new int[]{zEnd - 6, zEnd}) {
                    kit.column(fx, fz, 0, platformTop - 1, Mat.COLUMN);
                    kit.underFill(fx, fz, fx, fz, Mat.COLUMN);
                }
            }
            Hall shed = new Hall(hx0, zEnd - 6, hx1 - hx0 + 1, 7, 4, 3, Hall.Roof.FLAT, platformTop);
            shed.frame(kit, false);
            shed.cladding(kit, 2, 0.5);
            shed.endDoors(kit, 3, 3, true);
            shed.sideWindows(kit, 2, 0.8);
            shed.roof(kit);
            shed.roofHoles(kit, kit.range(1, 2), 2, 3);
            spots.add(new int[]{hx0 + 1, platformTop + 1, zEnd - 1, 1});
        }

        // Loose cargo on the deck and a spot near the landward end
        kit.scatter(x0, 6, x1, zEnd, platformTop + 1, kit.range(2, 4), Mat.CARGO);
        spots.add(new int[]{x1 - 1, platformTop + 1, 2, 3});
        return plan;
    }

    /* ---------- OIL PLATFORM ----------
       Square deck on four legs. */

    static BandoPlan platform(long seed, List<int[]> spots) {
        Random rng = new Random(seed);
        int side = 15 + 2 * rng.nextInt(3);          // 15, 17 or 19
        int derrick = 12 + rng.nextInt(5);

        int lw = 3;
        int catHeight = lw + 5;                      // splash catwalk under the deck
        int deckBase = catHeight + 5;
        int margin = 5;
        int sizeX = side + 2 * margin;
        int sizeZ = side + 2 * margin;
        // This leaves room above the tower for the trim ring at towerTop + 1.
        int sizeY = deckBase + derrick + 4;
        BandoPlan plan = new BandoPlan(BandoVariant.PLATFORM, seed, sizeX, sizeY, sizeZ, lw);
        Kit kit = new Kit(plan, rng);

        int dx0 = margin, dz0 = margin, dx1 = margin + side - 1, dz1 = margin + side - 1;

        // Four legs, each 2x2
        int[] legX = {dx0 + 1, dx1 - 2}, legZ = {dz0 + 1, dz1 - 2};
        for (int lx : legX) {
            for (int lz : legZ) {
                // Each 2x2 leg sits one block inside the catwalk edge on every side.
                kit.box(lx, 0, lz, lx + 1, deckBase - 1, lz + 1, Mat.COLUMN, 0);
                kit.underFill(lx, lz, lx + 1, lz + 1, Mat.COLUMN);
            }
        }
        // Horizontal bracing between the legs
        kit.beamX(legX[0] + 2, legX[1] - 1, lw + 2, legZ[0], Mat.BEAM);
        // legZ[1] + 1 puts this beam on the outer face of the far legs; the legX[1] + 1 beam does
        // the same along x.
        kit.beamX(legX[0] + 2, legX[1] - 1, lw + 2, legZ[1] + 1, Mat.BEAM);
        kit.beamZ(legX[0], lw + 2, legZ[0] + 2, legZ[1] - 1, Mat.BEAM);
        kit.beamZ(legX[1] + 1, lw + 2, legZ[0] + 2, legZ[1] - 1, Mat.BEAM);

        // Diagonal braces up to the splash catwalk, then the catwalk with patches and rails on two sides.
        kit.line(legX[0] + 2, lw + 3, legZ[0], legX[1] - 1, catHeight - 1, legZ[0], Mat.BRACE, 0);
        kit.line(legX[0], lw + 3, legZ[1] - 1, legX[0], catHeight - 1, legZ[0] + 2, Mat.BRACE, 0);
        kit.box(dx0, catHeight, dz0, dx1, catHeight, dz1, Mat.CATWALK);
        kit.patches(dx0, catHeight, dz0, dx1, catHeight, dz1, EnumSet.of(Mat.CATWALK),
                kit.range(3, 5), 3, 5);
        kit.railX(dx0, dx1, catHeight + 1, dz0, 0.4);
        kit.railZ(dx1, catHeight + 1, dz0, dz1, 0.4);

        // Upper work deck laid over the legs with a perimeter beam ring
        kit.box(dx0 - 1, deckBase, dz0 - 1, dx1 + 1, deckBase, dz1 + 1, Mat.FLOOR);
        kit.box(dx0 - 1, deckBase - 1, dz0 - 1, dx1 + 1, deckBase - 1, dz0 - 1, Mat.BEAM, 1);
        kit.box(dx0 - 1, deckBase - 1, dz1 + 1, dx1 + 1, deckBase - 1, dz1 + 1, Mat.BEAM, 1);
        // The side beams cover only dz0..dz1, because the two full-length beams above already fill
        // the corners.
        kit.box(dx0 - 1, deckBase - 1, dz0, dx0 - 1, deckBase - 1, dz1, Mat.BEAM, 2);
        kit.box(dx1 + 1, deckBase - 1, dz0, dx1 + 1, deckBase - 1, dz1, Mat.BEAM, 2);
        for (int z = dz0 + 3; z < dz1; z += 4) {
            kit.beamX(dx0, dx1, deckBase - 1, z, Mat.BEAM);
        }
        kit.patches(dx0, deckBase, dz0, dx1, deckBase, dz1, EnumSet.of(Mat.FLOOR),
                kit.range(2, 4), 3, 4);
        kit.railX(dx0 - 1, dx1 + 1, deckBase + 1, dz0 - 1, 0.3);
        kit.railX(dx0 - 1, dx1 + 1, deckBase + 1, dz1 + 1, 0.3);
        kit.railZ(dx0 - 1, deckBase + 1, dz0, dz1, 0.3);
        kit.railZ(dx1 + 1, deckBase + 1, dz0, dz1, 0.3);

        // Stair from the splash catwalk up to the deck edge.
        for (int i = 0; i < deckBase - catHeight - 1; i++) {
            // With catHeight = lw + 5 and deckBase = catHeight + 5, this lays four steps at x
            // dx0+2..dx0+5 and y catHeight+1..deckBase-1. The deck hole below spans x
            // dx0+4..dx0+6, over the top two steps and the column past them.
            plan.set(dx0 + 2 + i, catHeight + 1 + i, dz1 - 1, Mat.ROOF_STEP, 1);
        }
        // Open the deck above the top of the stair.
        kit.clear(dx0 + 2 + deckBase - catHeight - 3, deckBase,
                dz1 - 1, dx0 + 2 + deckBase - catHeight - 1, deckBase, dz1 - 1);

        // Derrick tower with diagonal bracing
        int padX = dx0 + side / 2 - 2, padZ = dz0 + side / 2 - 2;
        // Side is always odd, so the 5-wide tower from padX to padX + 4 is centred on the deck.
        // Side 15 puts it at dx0+5..dx0+9 around the middle column dx0+7.
        int towerTop = deckBase + derrick;
        for (int tx = padX; tx <= padX + 4; tx += 4) {
            for (int tz = padZ; tz <= padZ + 4; tz += 4) {
                kit.column(tx, tz, deckBase + 1, towerTop, Mat.COLUMN);
            }
        }
        for (int y = deckBase + 4; y <= towerTop; y += 4) {
            kit.beamX(padX + 1, padX + 3, y, padZ, Mat.BEAM);
            kit.beamX(padX + 1, padX + 3, y, padZ + 4, Mat.BEAM);
            kit.beamZ(padX, y, padZ + 1, padZ + 3, Mat.BEAM);
            kit.beamZ(padX + 4, y, padZ + 1, padZ + 3, Mat.BEAM);
            if (kit.chance(0.6)) {
                kit.line(padX + 1, y - 3, padZ, padX + 3, y - 1, padZ, Mat.BRACE, 0);
            }
            if (kit.chance(0.6)) {
                kit.line(padX + 4, y - 3, padZ + 1, padX + 4, y - 1, padZ + 3, Mat.BRACE, 0);
            }
        }
        // Trim ring on the tower head
        kit.box(padX, towerTop + 1, padZ, padX + 4, towerTop + 1, padZ + 4, Mat.TRIM);
        // Only the outer ring of the trim layer is kept.
        kit.clear(padX + 1, towerTop + 1, padZ + 1, padX + 3, towerTop + 1, padZ + 3);
        kit.clear(padX + 1, deckBase, padZ + 1, padX + 3, deckBase, padZ + 3);   // open well bay
        kit.chain(padX + 2, padZ + 2, deckBase + 3, towerTop);                    // drill string

        // Small crane jib at the deck edge
        int cx = dx1 - 1, cz = dz0 + 1;
        kit.column(cx, cz, deckBase + 1, deckBase + 4, Mat.COLUMN);
        // With margin 5 the clamps never bind: cx + 5 = side + 8 ≤ sizeX - 1 = side + 9, and cz -
        // 5 = 1.
        kit.line(cx, deckBase + 5, cz, Math.min(sizeX - 1, cx + 5), deckBase + 8, Math.max(0, cz - 5),
                Mat.BEAM, 1);
        plan.set(cx, deckBase + 5, cz, Mat.BEAM, 1);
        kit.chain(Math.min(sizeX - 1, cx + 4), Math.max(0, cz - 4), deckBase + 3, deckBase + 6);

        // Optional small hut with a flat roof
        if (kit.chance(0.6)) {
            int rx = dx0 + 1, rz = dz0 + 1;
            kit.box(rx, deckBase + 1, rz, rx + 4, deckBase + 2, rz + 1, Mat.WALL_ALT);
            // Hollowing the full depth leaves only the two end walls, so the hut is open on both
            // long sides under its roof.
            kit.clear(rx + 1, deckBase + 1, rz, rx + 3, deckBase + 2, rz + 1);
            kit.box(rx, deckBase + 3, rz, rx + 4, deckBase + 3, rz + 1, Mat.WALL_ALT);
            spots.add(new int[]{rx + 2, deckBase + 1, rz + 1, 0});
        }

        // Spots on the catwalk and the deck, loose cargo on the deck
        spots.add(new int[]{dx1 - 1, catHeight + 1, dz0 + 2, 3});
        spots.add(new int[]{dx0 + 1, deckBase + 1, dz1 - 3, 1});
        kit.scatter(dx0, dz0, dx1, dz1, deckBase + 1, kit.range(2, 4), Mat.CARGO);
        return plan;
    }

}
