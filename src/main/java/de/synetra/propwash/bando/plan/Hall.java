package de.synetra.propwash.bando.plan;

import java.util.EnumSet;
import java.util.Set;

/**
 * Rectangular framed hall shell that the field bandos build from. The floor sits at {@code y}
 * with foundation filled beneath it, and the frame rises from {@code y + 1} to the eave.
 * Coordinates are absolute plan coordinates, inclusive on all bounds.
 */
final class Hall {

    enum Roof { FLAT, PITCHED, SAWTOOTH, GABLE }

    /**
     * Materials removed by roofHoles, stripBays and collapse, together with TRIM.
     */
    static final Set<Mat> ROOFING = EnumSet.of(Mat.ROOF, Mat.ROOF_STEP);
    static final Set<Mat> WALLS = EnumSet.of(Mat.WALL, Mat.WALL_ALT, Mat.WINDOW);

    final int x0;
    final int z0;
    final int w;       // X extent
    final int l;       // Z extent (nave run along Z)
    final int h;       // eave height above y
    final int bay;     // frame bay pitch
    final Roof roof;
    final int y;

    Hall(final int x0, final int z0, final int w, final int l, final int h,
         final int bay, final Roof roof, final int y) {
        this.x0 = x0;
        this.z0 = z0;
        this.w = w;
        this.l = l;
        this.h = h;
        this.bay = bay;
        this.roof = roof;
        this.y = y;
    }

    /**
     * Inclusive; e.g. x0 = 3, w = 9 gives x1() = 11.
     */
    int x1() {
        return x0 + w - 1;
    }

    int z1() {
        return z0 + l - 1;
    }

    int eave() {
        return y + h;
    }

    /** Highest y the roof reaches. */
    int top() {
        return switch (roof) {
            case FLAT -> eave() + 1;
            case PITCHED -> eave() + 1 + (w - 1) / 2 / 3;
            case SAWTOOTH -> eave() + 4;
            case GABLE -> eave() + (w + 1) / 2;
        };
    }

    /**
     * Every bay-th row from z0, plus z1() even when l - 1 is not a multiple of bay; bay 5, l = 21
     * gives z0, z0 + 5, ..., z0 + 20.
     */
    boolean bayLine(final int z) {
        return (z - z0) % bay == 0 || z == z1();
    }

    /** Floor slab with foundation filled beneath the footprint. */
    void floor(final Kit k, final Mat floor) {
        k.box(x0, y, z0, x1(), y, z1(), floor);
        k.underFill(x0, z0, x1(), z1(), Mat.FOUNDATION);
    }

    /** Clears the hall interior from above the floor up to the top of the roof. */
    void clearInside(final Kit k) {
        // Clears up through top(), so nothing left from earlier passes stands in the roof volume.
        k.clear(x0, y + 1, z0, x1(), top(), z1());
    }

    /**
     * Frame: columns at every bay line on both long sides (optionally a middle row), cross beams
     * at the eave, eave beams along both long sides and columns along the end walls.
     */
    void frame(final Kit k, final boolean middleRow) {
        final int eave = eave();
        for (int z = z0; z <= z1(); z++) {
            if (bayLine(z)) {
                k.column(x0, z, y + 1, eave, Mat.COLUMN);
                k.column(x1(), z, y + 1, eave, Mat.COLUMN);
                // The middle row is left off the end walls, where the end-wall loop places
                // columns.
                if (middleRow && z != z0 && z != z1()) {
                    k.column(x0 + w / 2, z, y + 1, eave, Mat.COLUMN);
                }
                // The cross beam spans only between the two wall columns.
                k.beamX(x0 + 1, x1() - 1, eave, z, Mat.BEAM);
            }
        }
        k.beamZ(x0, eave, z0, z1(), Mat.BEAM);
        k.beamZ(x1(), eave, z0, z1(), Mat.BEAM);
        // Columns along both end walls at bay spacing.
        for (int x = x0 + 1; x < x1(); x++) {
            if ((x - x0) % bay == 0) {
                k.column(x, z0, y + 1, eave, Mat.COLUMN);
                k.column(x, z1(), y + 1, eave, Mat.COLUMN);
            }
        }
    }

    /**
     * Wall band of height {@code band} around the hall, plus alt panels filling some of the upper
     * bays of the long walls.
     */
    void cladding(final Kit k, final int band, final double panels) {
        final int eave = eave();
        for (int z = z0; z <= z1(); z++) {
            for (int side = 0; side < 2; side++) {
                final int x = side == 0 ? x0 : x1();
                k.boxIfFree(x, y + 1, z, x, y + band, z, Mat.WALL, 0);
            }
        }
        for (int x = x0; x <= x1(); x++) {
            for (int side = 0; side < 2; side++) {
                final int z = side == 0 ? z0 : z1();
                k.boxIfFree(x, y + 1, z, x, y + band, z, Mat.WALL, 0);
            }
        }
        // Alt-panel insets above the wall band per bay.
        for (int z = z0; z < z1(); z += bay) {
            for (int side = 0; side < 2; side++) {
                if (k.chance(panels)) {
                    final int x = side == 0 ? x0 : x1();
                    k.boxIfFree(x, y + band + 1, z + 1, x, eave - 1,
                            Math.min(z + bay - 1, z1() - 1), Mat.WALL_ALT, 0);
                }
            }
        }
    }

    /**
     * Clears a {@code width}-wide, {@code height}-tall opening in the front end wall and, if
     * requested, a slightly shifted one in the back end wall.
     */
    void endDoors(final Kit k, final int width, final int height, final boolean bothEnds) {
        // Centred on x0 + w / 2; e.g. x0 = 3, w = 15, width 9 gives x = 6 .. 14.
        final int cx = x0 + w / 2;
        final int half = width / 2;
        k.clear(cx - half, y + 1, z0, cx - half + width - 1, y + height, z0);
        if (bothEnds) {
            // The back opening shifts by -1 to 1 along X.
            final int shift = k.range(-1, 1);
            k.clear(cx - half + shift, y + 1, z1(), cx - half + shift + width - 1, y + height, z1());
        }
    }

    /** Occasional window slits in the long walls at the given band. */
    void sideWindows(final Kit k, final int band, final double chance) {
        for (int z = z0; z < z1(); z += bay) {
            for (int side = 0; side < 2; side++) {
                if (k.chance(chance)) {
                    final int x = side == 0 ? x0 : x1();
                    // Length 2 to 4, capped at bay - 2. The start keeps the slit within z + 1 .. z
                    // + bay - 1; bay 5, length 3 starts at z + 1 or z + 2. Below bay 4 the minimum
                    // of 2 can reach the next bay line.
                    final int length = Math.max(2, Math.min(bay - 2, k.range(2, 4)));
                    final int start = z + 1 + k.range(0, Math.max(0, bay - 1 - length));
                    // The bottom is y + 1 for band 2 and y + 2 for band 3; slits are two blocks
                    // tall.
                    final int bottom = y + Math.max(1, band - 1);
                    k.clear(x, bottom, start, x, bottom + 1, start + length - 1);
                }
            }
        }
    }

    /** Lays the roof shell in the hall's variant. */
    void roof(final Kit k) {
        final int eave = eave();
        switch (roof) {
            case FLAT -> {
                k.box(x0, eave + 1, z0, x1(), eave + 1, z1(), Mat.ROOF);
                // Joists every fourth column from x0 + 3, at eave level under the flat roof.
                for (int x = x0 + 3; x < x1(); x += 4) {
                    k.beamZ(x, eave, z0, z1(), Mat.BEAM);
                }
            }
            case PITCHED -> {
                for (int x = x0; x <= x1(); x++) {
                    // d is the distance to the nearer long wall. The roof climbs one every three
                    // blocks, with trim under each step up. w = 15: d 0..7, ry eave + 1 .. eave +
                    // 3, trim at d = 3 and 6.
                    final int d = Math.min(x - x0, x1() - x);
                    final int ry = eave + 1 + d / 3;
                    k.box(x, ry, z0, x, ry, z1(), Mat.ROOF);
                    if (d / 3 > 0 && d % 3 == 0) {
                        k.box(x, ry - 1, z0, x, ry - 1, z1(), Mat.TRIM);
                    }
                }
                // Ridge posts at every bay line.
                final int ridge = x0 + w / 2;
                for (int z = z0; z <= z1(); z++) {
                    if (bayLine(z)) {
                        // Same rise as top(), so the posts stop just under the ridge.
                        final int rise = (w - 1) / 2 / 3;
                        k.column(ridge, z, eave + 1, eave + rise, Mat.COLUMN);
                    }
                }
            }
            case SAWTOOTH -> {
                for (int z = z0; z <= z1(); z++) {
                    final int phase = (z - z0) % bay;
                    // Each tooth ramps up three blocks over the bay: bay 5 gives offsets 0, 0, 1,
                    // 2, 3. Math.max avoids dividing by zero for bay 1.
                    final int ry = eave + 1 + Math.min(3, phase * 3 / Math.max(1, bay - 1));
                    k.box(x0, ry, z, x1(), ry, z, Mat.ROOF_STEP, 2);
                    if (phase == bay - 1 || z == z1()) {
                        // posts under the vertical face
                        if (ry > eave + 1) {
                            for (int x = x0; x <= x1(); x += 4) {
                                k.column(x, z, eave + 1, ry - 1, Mat.COLUMN);
                            }
                            k.column(x1(), z, eave + 1, ry - 1, Mat.COLUMN);
                        }
                    }
                }
            }
            case GABLE -> {
                // Steps start one outside each long wall and one past each end wall, moving in one
                // per level. w = 9 gives steps at eave .. eave + 4 and the ridge beam at x0 + 4,
                // height eave + 3.
                final int half = (w + 1) / 2;
                for (int i = 0; i <= half; i++) {
                    final int ry = eave + i;
                    final int left = x0 - 1 + i;
                    final int right = x1() + 1 - i;
                    if (left < right) {
                        k.box(left, ry, z0 - 1, left, ry, z1() + 1, Mat.ROOF_STEP, 1);
                        k.box(right, ry, z0 - 1, right, ry, z1() + 1, Mat.ROOF_STEP, 3);
                    } else if (left == right) {
                        k.box(left, ry, z0 - 1, left, ry, z1() + 1, Mat.ROOF);
                    }
                }
                final int ridge = x0 + (w - 1) / 2;
                k.beamZ(ridge, eave + half - 1 - ((w & 1) == 0 ? 0 : 1), z0, z1(), Mat.BEAM);
            }
        }
    }

    /** Fills the gable triangles at both ends, skipping blocks with chance {@code decay}. */
    void gableWalls(final Kit k, final double decay) {
        if (roof != Roof.GABLE) {
            return;
        }
        final int half = (w + 1) / 2;
        for (int i = 0; i < half; i++) {
            final int ry = eave() + i;
            // Level i spans x0 + i .. x1() - i, just inside the roof step at that level.
            for (int x = x0 + i; x <= x1() - i; x++) {
                for (int side = 0; side < 2; side++) {
                    final int z = side == 0 ? z0 : z1();
                    if (!k.chance(decay)) {
                        k.plan().setIfFree(x, ry, z, Mat.WALL, 0);
                    }
                }
            }
        }
    }

    /** Cuts {@code count} rectangular gaps into the roof. */
    void roofHoles(final Kit k, final int count, final int minSize, final int maxSize) {
        k.patches(x0, eave() + 1, z0, x1(), top(), z1(), ROOFING, 0, minSize, maxSize);
        for (int i = 0; i < count; i++) {
            final int w = k.range(minSize, maxSize);
            final int d = k.range(minSize, maxSize);
            // Math.max keeps the start range non-empty when a hole is wider than the hall.
            final int x = k.range(x0, Math.max(x0, x1() - w + 1));
            final int z = k.range(z0, Math.max(z0, z1() - d + 1));
            for (int xx = x; xx < x + w; xx++) {
                for (int zz = z; zz < z + d; zz++) {
                    // Only roofing and trim are removed; beams and columns stay.
                    for (int yy = eave() + 1; yy <= top(); yy++) {
                        if (ROOFING.contains(k.plan().mat(xx, yy, zz))
                                || k.plan().mat(xx, yy, zz) == Mat.TRIM) {
                            k.plan().set(xx, yy, zz, Mat.AIR);
                        }
                    }
                }
            }
        }
    }

    /** Tears {@code n} bay-wide strips out of the roof. */
    void stripBays(final Kit k, final int n) {
        // Number of bays between bay lines, at least one; l = 21, bay 5 gives 4.
        final int bays = Math.max(1, (l - 1) / bay);
        for (int i = 0; i < n; i++) {
            final int b = k.range(0, bays - 1);
            // The interior of bay b with its bay lines excluded, clipped at z1() - 1; b = 0, bay 5
            // gives z0 + 1 .. z0 + 4. X runs one past each wall to catch overhang.
            final int za = z0 + b * bay + 1;
            final int zb = Math.min(z1() - 1, z0 + (b + 1) * bay - 1);
            for (int z = za; z <= zb; z++) {
                for (int x = x0 - 1; x <= x1() + 1; x++) {
                    for (int yy = eave(); yy <= top(); yy++) {
                        final Mat m = k.plan().mat(x, yy, z);
                        if (ROOFING.contains(m) || m == Mat.TRIM) {
                            k.plan().set(x, yy, z, Mat.AIR);
                        }
                    }
                }
            }
        }
    }

    /** Catwalk along one long side with its railing and an access ladder near the front end. */
    void catwalk(final Kit k, final boolean west, final int level, final int width) {
        // The deck spans width columns inside the chosen wall; the rail stands one column further
        // in.
        final int x = west ? x0 + 1 : x1() - width;
        final int railX = west ? x0 + width + 1 : x1() - width - 1;
        k.box(x, level, z0 + 1, x + width - 1, level, z1() - 1, Mat.CATWALK);
        k.railZ(railX, level + 1, z0 + 1, z1() - 1, 0.25);
        // Deck under each remaining rail block.
        for (int z = z0 + 1; z < z1(); z++) {
            if (k.plan().mat(railX, level + 1, z) == Mat.RAIL) {
                k.plan().setIfFree(railX, level, z, Mat.CATWALK, 0);
            }
        }
        // The ladder stands in a deck column and ends one below it; the cleared block opens its
        // top.
        final int lx = west ? x0 + 1 : x1() - 1;
        final int facing = west ? 1 : 3;
        k.ladder(lx, z0 + 2, y + 1, level - 1, facing);
        k.clear(lx, level, z0 + 2, lx, level, z0 + 2);   // hatch in the deck
    }

    /** Overhead crane: runway beams along the nave, a bridge and a crate on a chain hook. */
    void crane(final Kit k) {
        final int eave = eave();
        // Runways hang one below the eave; the bridge joins them at the same height.
        k.beamZ(x0 + 1, eave - 1, z0 + 1, z1() - 1, Mat.BEAM);
        k.beamZ(x1() - 1, eave - 1, z0 + 1, z1() - 1, Mat.BEAM);
        // Bridge row between z0 + 2 and z1() - 2.
        final int z = z0 + k.range(2, l - 3);
        k.beamX(x0 + 2, x1() - 2, eave - 1, z, Mat.BEAM);
        final int hx = x0 + k.range(3, w - 4);
        // h = 8, length 3 gives a chain at eave - 4 .. eave - 2 and the crate at eave - 5.
        final int length = k.range(1, Math.max(1, h - 5));
        k.chain(hx, z, eave - 1 - length, eave - 2);
        k.plan().set(hx, eave - 2 - length, z, Mat.CARGO);
    }

    /** Low debris scattered inside the hall. */
    void debris(final Kit k, final int count) {
        k.scatter(x0 + 1, z0 + 1, x1() - 1, z1() - 1, y + 2, count, Mat.DEBRIS_LOW);
    }

    /**
     * Collapses a roof strip between two Z lines: roofing, trim and some beams come down, and
     * some columns on bay lines in the strip snap.
     */
    void collapse(final Kit k, final int fromZ, final int toZ, final double columnLoss) {
        // Bounds may come in either order and are clamped to the hall.
        final int a = Math.max(z0, Math.min(fromZ, toZ));
        final int b = Math.min(z1(), Math.max(fromZ, toZ));
        final int eave = eave();
        for (int z = a; z <= b; z++) {
            for (int x = x0 - 1; x <= x1() + 1; x++) {
                // Beams fall only at eave and above, each with chance 0.7, so beams at eave - 1
                // such as crane runways survive.
                for (int yy = eave - 1; yy <= top() + 1; yy++) {
                    final Mat m = k.plan().mat(x, yy, z);
                    if (ROOFING.contains(m) || m == Mat.TRIM
                            || (m == Mat.BEAM && yy >= eave && k.chance(0.7))) {
                        k.plan().set(x, yy, z, Mat.AIR);
                    }
                }
            }
            if (bayLine(z)) {
                for (int x = x0; x <= x1(); x++) {
                    // Only columns standing in the row y + 1 are checked.
                    if (k.plan().mat(x, y + 1, z) == Mat.COLUMN && k.chance(columnLoss)) {
                        // A snapped column stub survives a few blocks up.
                        final int keep = k.range(1, Math.max(1, h - 2));
                        k.clear(x, y + 1 + keep, z, x, eave, z);
                    }
                }
            }
        }
    }
}
