package de.synetra.propwash.race;

/** Decides a {@link GateGeometry} from an aimed face and a working {@link Preference}. */
@SuppressWarnings({ "DuplicatedCode", "SwitchIntegerStatement", "UnnecessaryBreak" })
public final class GatePlacement {

    // Size parity and seam snapping are in blocks; FOLD_EPSILON is in degrees.
    private static final double EPSILON = 1e-6;

    // ---- step resolution ---------------------------------------------------------------

    /** The base step: one quarter turn. Finer steps are carried as a fine increment on top of it. */
    public static final float QUARTER = 90f;
    /** The selectable steps, coarse to fine - all of them divide {@link #QUARTER}. */
    public static final float[] STEPS = { QUARTER, 45f, 15f, 5f };

    /** Slack that absorbs float dust when a turn is folded onto whole quarters. */
    private static final float FOLD_EPSILON = 0.001f;

    /** The number of mesh variant slots a {@link Preference} wraps around. */
    public static final int MAX_VARIANTS = 16;

    private GatePlacement() {
    }

    // ---- the preference ----------------------------------------------------------------

    /**
     * The effective per-surface preference. A missing or mismatched slot falls back to that surface's
     * {@link GateMount.Surface#defaultMount() default} with no turn.
     *
     * <p>
     * A turn is a whole number of {@link #QUARTER} steps; the {@code *Fine} values carry any extra
     * fraction of one, in {@code (0, 90)} or zero. {@link #turnedBy} is what folds a finer increment into them.
     */
    public record Preference(
            GateMount floor,
            int floorTurn,
            GateMount wall,
            int wallTurn,
            GateMount ceiling,
            int ceilingTurn,
            float floorFine,
            float ceilingFine,
            // the mesh part to place for an element that has more than one; the kind clamps it into
            // its own range wherever it is used.
            int variant
    ) {

        /** Standing, wall-dive and hanging mounts, none of them turned. */
        public static final Preference DEFAULT = new Preference(
                GateMount.STANDING, 0,
                GateMount.WALL_DIVE, 0,
                GateMount.HANGING, 0
        );

        public Preference {
            // Each turn is checked against the mount as it was passed in, before the fallback
            // replaces it. A rejected mount therefore always ends up with turn 0. A negative turn
            // wraps forward: -1 on a four-way mount becomes 3.
            floorTurn = valid(floor, GateMount.Surface.FLOOR)
                    ? Math.floorMod(floorTurn, floor.turns()) : 0;
            wallTurn = valid(wall, GateMount.Surface.WALL)
                    ? Math.floorMod(wallTurn, wall.turns()) : 0;
            ceilingTurn = valid(ceiling, GateMount.Surface.CEILING)
                    ? Math.floorMod(ceilingTurn, ceiling.turns()) : 0;
            floor = valid(floor, GateMount.Surface.FLOOR) ? floor : GateMount.Surface.FLOOR.defaultMount();
            wall = valid(wall, GateMount.Surface.WALL) ? wall : GateMount.Surface.WALL.defaultMount();
            ceiling = valid(ceiling, GateMount.Surface.CEILING) ? ceiling : GateMount.Surface.CEILING.defaultMount();

            // The fine tilt means something only on a four-way mount; clear it on one that cannot take it.
            floorFine = floor.turns() == 4 ? fine(floorFine) : 0f;
            ceilingFine = ceiling.turns() == 4 ? fine(ceilingFine) : 0f;

            // The variant wraps into the available slots; each kind clamps it further when it is used.
            variant = Math.floorMod(variant, MAX_VARIANTS);
        }

        /** A preference with the first mesh variant. */
        public Preference(
                GateMount floor,
                int floorTurn,
                GateMount wall,
                int wallTurn,
                GateMount ceiling,
                int ceilingTurn,
                float floorFine,
                float ceilingFine) {
            this(floor, floorTurn, wall, wallTurn, ceiling, ceilingTurn, floorFine, ceilingFine, 0);
        }

        /** A preference with no fine increment on any surface. */
        public Preference(
                GateMount floor,
                int floorTurn,
                GateMount wall,
                int wallTurn,
                GateMount ceiling,
                int ceilingTurn) {
            this(floor, floorTurn, wall, wallTurn, ceiling, ceilingTurn, 0f, 0f);
        }

        /** This element's stored mesh variant, clamped to the parts it has. */
        public int variant(CourseElement kind) {
            return kind.variant(variant);
        }

        /** A copy with the given mesh variant. */
        public Preference withVariant(int next) {
            return new Preference(floor, floorTurn, wall, wallTurn, ceiling, ceilingTurn, floorFine, ceilingFine, next);
        }

        /**
         * A copy whose variant advances one, counting from the part shown now - so stepping from the end
         * of a short list wraps around instead of jumping past the end.
         */
        public Preference nextVariant(CourseElement kind) {
            // Counting from the clamped variant means a stored 9 on a kind with three parts steps
            // from its clamped part, not from 9.
            return withVariant(kind.nextVariant(variant(kind)));
        }

        private static boolean valid(GateMount mount, GateMount.Surface surface) {
            return mount != null && mount.surface() == surface;
        }

        /** Rounds a fine increment to a tenth of a degree; a value that is not finite or not in (0, 90) clears it. */
        private static float fine(float value) {
            if (!Float.isFinite(value)) return 0f;
            // For example, 14.96 becomes 15.0. 89.96 rounds to 90.0 and fails the range test, so
            // it is cleared to 0.
            float rounded = Math.round(value * 10f) / 10f;
            return rounded > 0f && rounded < QUARTER ? rounded : 0f;
        }

        public GateMount mount(GateMount.Surface surface) {
            return switch (surface) {
                case FLOOR -> floor;
                case WALL -> wall;
                case CEILING -> ceiling;
            };
        }

        public int turn(GateMount.Surface surface) {
            return switch (surface) {
                case FLOOR -> floorTurn;
                case WALL -> wallTurn;
                case CEILING -> ceilingTurn;
            };
        }

        public float fine(GateMount.Surface surface) {
            return switch (surface) {
                case FLOOR -> floorFine;
                // The wall slot has no fine field, so any fine value passed for a wall in with()
                // is dropped.
                case WALL -> 0f;
                case CEILING -> ceilingFine;
            };
        }

        /** Sets the mount and turn on its own surface, keeping the other two slots. */
        public Preference with(GateMount mount, int turn) {
            return with(mount, turn, 0f);
        }

        /** Sets the mount, turn and fine increment on its own surface, keeping the other two slots. */
        public Preference with(GateMount mount, int turn, float fine) {
            return switch (mount.surface()) {
                case FLOOR -> new Preference(mount, turn, wall, wallTurn, ceiling, ceilingTurn, fine, ceilingFine, variant);
                case WALL -> new Preference(floor, floorTurn, mount, turn, ceiling, ceilingTurn, floorFine, ceilingFine, variant);
                case CEILING -> new Preference(floor, floorTurn, wall, wallTurn, mount, turn, floorFine, fine, variant);
            };
        }

        /** One whole turn of the current mount on the given surface. */
        public Preference turned(GateMount.Surface surface) {
            // The +1 is wrapped by the constructor, so turn 3 on a four-way mount returns to 0.
            // The fine increment carries over unchanged.
            return with(mount(surface), turn(surface) + 1, fine(surface));
        }

        /**
         * Turns the given surface by {@code step} degrees.
         *
         * <p>
         * A step finer than a {@link #QUARTER} applies only to a four-way mount, where it folds into the
         * stored turn and fine increment; any other step or mount takes a whole {@link #turned} instead.
         *
         * <p>
         * Crossing a {@link #QUARTER} boundary carries a whole turn onto the turn counter rather than
         * storing an angle of 90 or more.
         */
        public Preference turnedBy(GateMount.Surface surface, float step) {
            GateMount mount = mount(surface);
            // The negated comparison also sends NaN, zero and negative steps to the whole turn,
            // not only steps of a quarter or more.
            if (mount.turns() != 4 || step >= QUARTER || !(step > 0f)) {
                return turned(surface);
            }
            float total = turn(surface) * QUARTER + fine(surface) + step;
            // Folds the sum back into whole quarters and a remainder. Turn 1, fine 80 and step 15
            // give total 185, so turn 2 and fine 5. The slack lets a total of 89.9995 count as one
            // full quarter. The turn is not wrapped here; the constructor's floorMod does that, so
            // turn 4 on a four-way mount comes back as 0.
            int turn = (int) Math.floor((total + FOLD_EPSILON) / QUARTER);
            float fine = total - turn * QUARTER;
            // The slack in the floor above can leave a tiny negative remainder, such as -0.0005.
            // It is zeroed here so it never reaches the constructor as an out-of-range fine value.
            if (Math.abs(fine) < FOLD_EPSILON) fine = 0f;
            return with(mount, turn, fine);
        }

        /** The mount after the current one on the given surface, with no turn. */
        public Preference nextMount(GateMount.Surface surface) {
            // The two-argument with() also clears the fine increment on that surface.
            return with(mount(surface).next(), 0);
        }
    }

    // ---- the click ---------------------------------------------------------------------

    /**
     * The raw aim, in the units placement works in.
     *
     * @param plane the coordinate of the clicked face's plane along its normal
     * @param floorX where the player's feet are, together with {@code floorY} and {@code floorZ}
     * @param playerYaw the player's yaw, folded into a standing gate's facing
     */
    public record Click(
            GateMount.Surface surface,
            int blockX,
            int blockY,
            int blockZ,
            int faceX,
            int faceZ,
            double hitX,
            double hitY,
            double hitZ,
            double floorX,
            double floorY,
            double floorZ,
            float playerYaw,
            double plane
    ) {

        /** Derives the plane from the clicked block and face. */
        public Click(
                GateMount.Surface surface,
                int blockX,
                int blockY,
                int blockZ,
                int faceX,
                int faceZ,
                double hitX,
                double hitY,
                double hitZ,
                double floorX,
                double floorY,
                double floorZ,
                float playerYaw) {
            // On a floor the plane is the feet height, taken from floorY.
            this(surface, blockX, blockY, blockZ, faceX, faceZ,
                    hitX, hitY, hitZ, floorX, floorY, floorZ, playerYaw,
                    blockPlane(surface, blockX, blockY, blockZ, faceX, faceZ, floorY));
        }
    }

    /**
     * The {@link Click#plane()} of a clicked block: the feet height on a floor, the block's bottom on a
     * ceiling, the clicked side face on a wall.
     */
    public static double blockPlane(
            GateMount.Surface surface, int blockX, int blockY, int blockZ, int faceX, int faceZ, double floorY) {
        return switch (surface) {
            case FLOOR -> floorY;
            // For example, blockX 10 with faceX 1 gives 11.0, and faceX -1 gives 10.0. The Z
            // branch is used only when faceX is 0.
            case WALL -> faceX != 0 ? blockX + 0.5 + 0.5 * faceX : blockZ + 0.5 + 0.5 * faceZ;
            case CEILING -> blockY;
        };
    }

    /** The surface a clicked face belongs to, from its vertical direction. */
    public static GateMount.Surface surface(int faceY) {
        // A face with vertical component 0 is a wall.
        return faceY > 0 ? GateMount.Surface.FLOOR
                : faceY < 0 ? GateMount.Surface.CEILING
                        : GateMount.Surface.WALL;
    }

    /** The yaw of a gate on a side face: away from the block that owns it. */
    public static float wallYaw(int faceX, int faceZ) {
        if (faceX > 0) return 270f;
        if (faceX < 0) return 90f;
        return faceZ < 0 ? 180f : 0f;
    }

    /**
     * Where a face centre sits along one axis for a gate whose inner face measures {@code inner} blocks
     * out, clamped to the block it entered on.
     *
     * <p>
     * A face with an odd or fractional interior sits on the block centre. One with an even interior
     * settles on the block edge nearest the hit instead, so the click still aims the gate.
     */
    public static double align(double hit, int block, double inner) {
        // Rounding tolerates float dust in inner. For example, inner 3 centres on block + 0.5.
        // Inner 2 with block 10 and hit 10.7 rounds to 11. A hit of 10.3 gives 10. Inner 2.5
        // centres. The result is clamped to the entered block's two edges.
        long whole = Math.round(inner);
        if (Math.abs(inner - whole) > EPSILON || whole % 2 != 0) {
            return block + 0.5;
        }
        return Math.max(block, Math.min(block + 1, Math.round(hit)));
    }

    // ---- resolution --------------------------------------------------------------------

    /** Resolves the gate a click places: the preference's own mount and turn on the clicked surface. */
    public static GateGeometry resolve(Click click, Preference preference, GateSize size) {
        GateMount mount = preference.mount(click.surface());
        GateGeometry plain = resolve(click, mount, preference.turn(click.surface()), size);
        float fine = preference.fine(click.surface());
        // The fine tilt belongs to the preference's mount. It is applied only when the placed gate
        // kept that mount.
        if (fine != 0f && plain.mount() == mount) {
            return plain.withTilt(new GateTilt(fine, 0f, 0f));
        }
        return plain;
    }

    /**
     * Resolves an element at the player's feet, turned by the floor preference's turn and fine increment
     * when the floor mount is four-way.
     */
    public static GateGeometry resolveElement(Click click, Preference preference, CourseElement kind) {
        // Turn and fine are used only when the floor mount is four-way; otherwise the element
        // faces the player's snapped look.
        int turn = preference.floor().turns() == 4 ? preference.floorTurn() : 0;
        float yaw = GateGeometry.snapYaw(click.playerYaw() + QUARTER * turn);
        float fine = preference.floor().turns() == 4 ? preference.floorFine() : 0f;
        return GateGeometry.element(click.floorX(), click.floorY(), click.floorZ(), yaw,
                kind, preference.variant(kind),
                kind.outerWidth(kind.defaultWidth()), kind.outerHeight(kind.defaultHeight()),
                new GateTilt(fine, 0f, 0f));
    }

    /**
     * Coerces a floating point step into one for which gate "tilt actions" make sense. If the given
     * {@code step} does not match any known steps for {@link #STEPS} then the default is chosen, which is
     * whatever the current {@link #QUARTER quarter} step is.
     *
     * @param step the floating point step to check.
     * @return the step.
     */
    public static float validStep(float step) {
        for (float allowed : STEPS) {
            // Matches within 0.01 degrees, so 15.004 gives 15. NaN and any unlisted step, such as
            // 10, fall back to a quarter.
            if (Math.abs(allowed - step) < 0.01f) return allowed;
        }
        return QUARTER;
    }

    /**
     * Places a gate against the clicked face.
     *
     * <p>
     * A mount that does not belong to the clicked surface falls back to that surface's default mount,
     * unturned.
     */
    public static GateGeometry resolve(Click click, GateMount mount, int turn, GateSize size) {
        if (mount.surface() != click.surface()) {
            mount = click.surface().defaultMount();
            turn = 0;
        }
        // floorMod keeps a negative turn in range, so -1 on a four-way mount is step 3.
        int step = Math.floorMod(turn, mount.turns());
        // Only step 1 flips a reversible mount; step 0 leaves it unflipped.
        boolean flipped = mount.reversible() && step == 1;

        double innerWidth = size.width() - 2 * size.frame();
        double innerHeight = size.height() - 2 * size.frame();

        return switch (mount) {
            case STANDING -> {
                // It stands at the player's feet, facing how they look.
                float yaw = GateGeometry.snapYaw(click.playerYaw() + QUARTER * step);
                yield GateGeometry.of(click.floorX(), click.floorY(), click.floorZ(), yaw, size);
            }

            case HANGING -> {
                // Hung under the clicked block's centre; the look still turns it.
                float yaw = GateGeometry.snapYaw(click.playerYaw() + QUARTER * step);
                yield place(mount, click.blockX() + 0.5, click.plane(), click.blockZ() + 0.5, yaw, false, size);
            }

            case FLOOR_FLAT, CEILING_FLAT -> {
                // The yaw follows the look; a turn only flips the gate.
                float yaw = GateGeometry.snapYaw(click.playerYaw());
                GateGeometry probe = GateGeometry.of(0, 0, 0, yaw, size, mount, flipped);
                // The probe sits at the origin and is read only for its side direction. A side
                // mostly along X means the width runs along X.
                boolean widthAlongX = Math.abs(probe.sideX()) > 0.5;
                // Each axis aligns to the hit by the inner size lying along it.
                double px = align(click.hitX(), click.blockX(), widthAlongX ? innerWidth  : innerHeight);
                double pz = align(click.hitZ(), click.blockZ(), widthAlongX ? innerHeight : innerWidth);
                double py = mount == GateMount.FLOOR_FLAT ? click.floorY() : click.plane();
                yield place(mount, px, py, pz, yaw, flipped, size);
            }

            case WALL_DIVE, WALL_SIDE, WALL_WINDOW -> {
                float yaw = wallYaw(click.faceX(), click.faceZ());
                // A face normal along X means the wall runs along Z, so the along axis is Z.
                boolean alongZ = click.faceX() != 0;
                double alongHit = alongZ ? click.hitZ() : click.hitX();
                int alongBlock = alongZ ? click.blockZ() : click.blockX();
                // A side gate centres on the block along the wall, a dive gate on the block's height;
                // every other axis aligns to the hit.
                double along = mount == GateMount.WALL_SIDE ? alongBlock + 0.5 : align(alongHit, alongBlock, innerWidth);
                double py = mount == GateMount.WALL_DIVE ? click.blockY() + 0.5 : align(click.hitY(), click.blockY(), innerHeight);
                // The wall's own axis takes the face plane, and the other axis takes the along
                // value.
                double px = alongZ ? click.plane() : along, pz = alongZ ? along : click.plane();
                yield place(mount, px, py, pz, yaw, flipped, size);
            }
        };
    }

    /** Places a fixed-size, untilted gate so {@code (px, py, pz)} is its {@linkplain #mountPoint mount point}. */
    public static GateGeometry place(
            GateMount mount, double px, double py, double pz, float yaw, boolean flipped, GateSize size) {
        return place(mount, px, py, pz, yaw, flipped,
                size.width(), size.height(), size.frame(), size.depth(), GateTilt.NONE);
    }

    /**
     * Places a gate of explicit dimensions so {@code (px, py, pz)} is its {@linkplain #mountPoint mount
     * point}: the point is shifted by the mount's offset to give the geometry's coordinate.
     */
    public static GateGeometry place(
            GateMount mount,
            double px,
            double py,
            double pz,
            float yaw,
            boolean flipped,
            double width,
            double height,
            double frame,
            double depth,
            GateTilt tilt) {
        // The probe is untilted and at the origin; only its facing feeds the offset.
        GateGeometry probe = new GateGeometry(0, 0, 0, yaw, width, height, frame, depth, mount, flipped);
        double fx = probe.facingX(), fz = probe.facingZ();

        double[] off = offset(mount, fx, fz, width, height, depth);
        return new GateGeometry(px + off[0], py + off[1], pz + off[2], yaw, width, height, frame, depth, mount, flipped, tilt);
    }

    /**
     * Where a mount places the geometry's coordinate relative to its mount point: the mount point plus
     * this offset gives the coordinate, and the coordinate minus it gives back the mount point.
     */
    private static double[] offset(GateMount mount, double fx, double fz, double width, double height, double depth) {
        // The offset depends only on mount, facing and size, never on position. This is what lets
        // mountPoint invert place exactly. For example, HANGING with height 3 and py 64 puts the
        // coordinate at 60.
        return switch (mount) {
            // the coordinate is the mount point itself.
            case STANDING, WALL_DIVE -> new double[] { 0, 0, 0 };

            // hangs with the passage under the block it fastens to.
            case HANGING -> new double[] { 0, -(1 + height), 0 };

            // lies on the floor: raised half its depth, centred half its height back against its facing.
            case FLOOR_FLAT -> new double[] { -fx * height * 0.5, depth * 0.5, -fz * height * 0.5 };

            // same on the ceiling, lowered half its depth instead.
            case CEILING_FLAT -> new double[] { -fx * height * 0.5, -depth * 0.5, -fz * height * 0.5 };

            // half its width out along its facing, hanging half its height down.
            case WALL_SIDE -> new double[] { fx * width * 0.5, -height * 0.5, fz * width * 0.5 };

            // half its depth out along its facing, hanging half its height down.
            case WALL_WINDOW -> new double[] { fx * depth * 0.5, -height * 0.5, fz * depth * 0.5 };
        };
    }

    /** The point a gate was placed from: its coordinate with the mount's offset taken back off. */
    public static double[] mountPoint(GateGeometry gate) {
        // This reads the facing from the gate itself, while place reads it from an untilted probe.
        // The round trip holds as long as those two facings agree.
        double[] offset = offset(gate.mount(), gate.facingX(), gate.facingZ(),
                gate.width(), gate.height(), gate.depth());
        return new double[] { gate.x() - offset[0], gate.y() - offset[1], gate.z() - offset[2] };
    }

    /**
     * Turns a gate one step through its mount's cycle, or across to the next mount.
     *
     * <p>
     * The turned gate's mount point is snapped back onto its mount's grid before it is placed again.
     *
     * <p>
     * A freeform element swaps to its opposite variant instead; any other element steps its mesh on a
     * mount change, or turns a quarter where it stands.
     *
     * @return the turned gate, or {@code null} when a stacked gate would change its mount
     */
    public static GateGeometry rotated(GateGeometry gate, boolean changeMount, boolean stacked) {
        // A freeform element swaps to its opposite variant.
        if (gate.freeform()) {
            return gate.withVariant(gate.kind().opposite(gate.variant()));
        }
        // Any other element steps its mesh, or turns a quarter about where it stands.
        if (!gate.gate()) {
            return changeMount
                    ? gate.withVariant(gate.kind().nextVariant(gate.variant()))
                    : turnedTo(gate, gate.heading() + 90f);
        }

        GateMount mount = gate.mount();
        float yaw = gate.yawDegrees();
        boolean flipped = gate.flipped();
        GateTilt tilt = gate.tilt();

        if (changeMount) {
            // Returns before anything changes. Callers must handle null for a stacked mount
            // change.
            if (stacked) return null; // a stacked gate keeps its mount
            mount = mount.next();
            flipped = false; // an orientation that means nothing on the new mount is dropped
            // The lean does not carry over to a new mount.
            tilt = GateTilt.NONE;
        } else if (mount.reversible()) {
            // A reversible mount flips instead of turning, and its lean flips with it.
            flipped = !flipped;
            // The yaw part of the lean stays; pitch and roll change sign with the flip.
            tilt = new GateTilt(tilt.yaw(), -tilt.pitch(), -tilt.roll());
        } else {
            // A stacked gate turns a half, any other a quarter.
            yaw = GateGeometry.snapYaw(yaw + (stacked ? 180f : QUARTER));
        }

        // The mount point is taken from the gate as it was, then gridded for the new mount, yaw
        // and flip. A point that sat on the old grid may not sit on the new one, because the inner
        // size lying along each axis can change.
        double[] point = snapped(mount, mountPoint(gate), yaw, flipped,
                gate.width(), gate.height(), gate.frame(), gate.depth());
        return place(mount, point[0], point[1], point[2], yaw, flipped,
                gate.width(), gate.height(), gate.frame(), gate.depth(), tilt);
    }

    /**
     * Turns a gate by the given step.
     *
     * <p>
     * A step finer than a {@link #QUARTER} turns a four-way gate to a finer heading in place; a mount
     * change, a whole quarter or a mount without four facings takes the plain {@link #rotated} turn.
     * Other elements turn by the step, or step their mesh on a mount change.
     *
     * <p>
     * Freeform elements ignore the step and are handed to {@link #rotated} instead.
     *
     * @return the turned gate, or {@code null} for a stacked gate that cannot turn this way
     */
    public static GateGeometry rotated(GateGeometry gate, boolean changeMount, boolean stacked, float step) {
        if (gate.freeform()) {
            return rotated(gate, changeMount, stacked);
        }
        // An unknown step becomes a quarter and so falls through to the plain turn below.
        float valid = validStep(step);
        if (!gate.gate()) {
            // Other elements step their mesh, or turn by the step.
            return changeMount ? rotated(gate, true, false) : turnedTo(gate, gate.heading() + valid);
        }
        // A mount change, a whole quarter or a mount without four facings takes the plain turn.
        if (changeMount || valid >= QUARTER || gate.mount().turns() != 4) {
            return rotated(gate, changeMount, stacked);
        }
        // Reached only for a finer step on a four-way mount. A stacked gate can still take a whole
        // turn above.
        if (stacked) return null;
        // A finer step turns the gate in place.
        return turnedTo(gate, gate.heading() + valid);
    }

    /**
     * Turns a gate to the given heading in place.
     *
     * <p>
     * On a four-way mount the heading splits into a whole-quarter yaw and a fine tilt yaw. Any other
     * mount keeps its yaw and takes the difference as tilt yaw.
     */
    public static GateGeometry turnedTo(GateGeometry gate, float heading) {
        // Java's % keeps the sign, so -30 wraps to 330. 360 becomes 0.
        float wrapped = heading % 360f;
        if (wrapped < 0f) wrapped += 360f;

        GateTilt tilt = gate.tilt();
        if (gate.mount().turns() != 4) {
            // For example, yaw 180 and heading 200 give a tilt yaw of 20. Heading 10 gives -170.
            return gate.withTilt(tilt.withYaw(wrapped - gate.yawDegrees()));
        }

        // For example, 100 splits into quarter 1 and fine 10. 89.9995 counts as quarter 1 and fine
        // 0.
        int quarter = (int) Math.floor((wrapped + FOLD_EPSILON) / QUARTER);
        float fine = wrapped - quarter * QUARTER;
        if (Math.abs(fine) < FOLD_EPSILON) fine = 0f;

        float base = GateGeometry.snapYaw(quarter * QUARTER);
        // Position, kind and variant are kept. The existing pitch and roll survive because only
        // the tilt yaw is replaced.
        return new GateGeometry(
                gate.x(), gate.y(), gate.z(), base,
                gate.width(), gate.height(), gate.frame(), gate.depth(),
                gate.mount(), gate.flipped(), tilt.withYaw(fine),
                gate.kind(), gate.variant()
        );
    }

    /**
     * Rebuilds a gate from the heading, pitch, roll and size fields of the edit window.
     *
     * <p>
     * A pole is handed to {@link GatePoles}; any other non-gate element is rebuilt where it stands. A
     * gate is placed again from its {@linkplain #mountPoint mount point}, so a changed size keeps it on
     * the face that holds it.
     */
    public static GateGeometry edited(GateGeometry gate, float heading, float pitch, float roll,
            double width, double height) {
        // A pole takes only its heading and height.
        if (gate.kind() == de.synetra.propwash.race.CourseElement.GATE_POLE) {
            return de.synetra.propwash.race.GatePoles.edited(gate, heading, height);
        }
        // Other elements are rebuilt where they stand, at the new heading and size.
        if (!gate.gate()) {
            GateGeometry turned = turnedTo(gate, heading);
            return GateGeometry.element(gate.x(), gate.y(), gate.z(), turned.yawDegrees(),
                    gate.kind(), gate.variant(), width, height, turned.tilt());
        }

        GateGeometry turned = turnedTo(gate, heading);
        // The edit fields replace pitch and roll outright; only the tilt yaw comes from the
        // heading split.
        GateTilt tilt = new GateTilt(turned.tilt().yaw(), pitch, roll);
        // The mount point comes from the gate at its old size. place then recomputes the offset
        // with the new size. For a WALL_SIDE gate growing from height 3 to 5, the coordinate moves
        // from 1.5 to 2.5 below the same mount point.
        double[] point = mountPoint(gate);
        return place(gate.mount(), point[0], point[1], point[2], turned.yawDegrees(), gate.flipped(),
                width, height, gate.frame(), gate.depth(), tilt);
    }

    /**
     * Snaps each axis a mount constrains back onto that mount's grid, leaving the face axis untouched.
     *
     * <p>
     * A point that is already on the grid passes through unchanged.
     */
    static double[] snapped(
            GateMount mount,
            double[] point,
            float yaw,
            boolean flipped,
            double width,
            double height,
            double frame,
            double depth) {
        double innerWidth = width - 2 * frame;
        double innerHeight = height - 2 * frame;
        GateGeometry probe = new GateGeometry(0, 0, 0, yaw, width, height, frame, depth, mount, flipped);

        double x = point[0];
        double y = point[1];
        double z = point[2];
        switch (mount) {
            case STANDING, HANGING -> {
                // Centred on a block.
                x = blockCenter(x);
                z = blockCenter(z);
            }
            case FLOOR_FLAT, CEILING_FLAT -> {
                boolean widthAlongX = Math.abs(probe.sideX()) > 0.5;
                x = grid(x, widthAlongX ? innerWidth : innerHeight);
                z = grid(z, widthAlongX ? innerHeight : innerWidth);
            }
            case WALL_DIVE, WALL_SIDE, WALL_WINDOW -> {
                // Only the axis along the wall and the height snap; the wall plane stays.
                boolean alongZ = Math.abs(probe.facingX()) > 0.5;
                double along = alongZ ? z : x;
                along = mount == GateMount.WALL_SIDE ? blockCenter(along) : grid(along, innerWidth);
                y = mount == GateMount.WALL_DIVE ? blockCenter(y) : grid(y, innerHeight);
                if (alongZ) {
                    z = along;
                }
                else {
                    x = along;
                }
            }
        }
        return new double[] { x, y, z };
    }

    static double blockCenter(double value) {
        // The epsilon puts a value a hair below a seam into the next block. For example,
        // 10.9999995 gives 11.5, 11 gives 11.5 and -0.3 gives -0.5.
        return Math.floor(value + EPSILON) + 0.5;
    }

    /**
     * Snaps a centre onto a face dimension's grid: the block centre an odd width has, or the block seam
     * an even one must settle on.
     */
    static double grid(double value, double inner) {
        // This is the same odd, fractional or even rule as align.
        long whole = Math.round(inner);
        if (Math.abs(inner - whole) > EPSILON || whole % 2 != 0) {
            return blockCenter(value);
        }
        // This gives the nearest whole seam, with exact halves going down: 10.4 and 10.5 give 10,
        // while 10.6 gives 11.
        return Math.ceil(value - 0.5 - EPSILON);
    }
}
