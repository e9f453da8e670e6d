package de.synetra.propwash.race;

import de.synetra.propwash.core.OrientedBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * One placed gate or course element: position, heading, size, mount and tilt, together with the
 * derived opening frame, the crossing test, the collision boxes and the element passages.
 *
 * <p>Gates are crossed through their opening ({@link #crossing}); elements (flags, poles, cubes,
 * freeform panels) are flown through their {@link #stages()} and must avoid their {@link #fouls}.
 */
public final class GateGeometry {

    /**
     * Placement as given: position, yaw, size, mount, flip and tilt. The axes, origin and centre
     * below are derived from them once in the constructor.
     */
    private final double x,
            y,
            z;
    private final float yawDegrees;
    private final double width,
            height,
            frame,
            depth;
    private final GateMount mount;
    private final boolean flipped;
    private final GateTilt tilt;

    private final CourseElement kind;
    private final int variant;

    /** Non-null only for a {@link CourseElement#FREEFORM} panel. */
    private final @Nullable FreeformRegion region;

    private final double sideX, sideY, sideZ; // side axis of the opening (unit)
    private final double upX, upY, upZ; // up axis of the opening (unit)
    private final double normalX, normalY, normalZ; // pass direction (unit)
    private final double originX, originY, originZ; // frame origin
    private final double centerX, centerY, centerZ; // opening centre
    private final boolean upright, aligned; // up is world +Y; every axis lies on a world axis

    /**
     * A point to fly through and the direction to fly at it.
     */
    public record Waypoint(double x, double y, double z, double dx, double dy, double dz) {}

    /** Consumer of one draw box laid out as {@code minimum corner, maximum corner}. */
    @FunctionalInterface
    public interface BoxSink {
        void accept(double minimumX, double minimumY, double minimumZ,
                double maximumX, double maximumY, double maximumZ);
    }

    /** Consumer of one oriented draw box. */
    @FunctionalInterface
    public interface PartSink {
        void accept(OrientedBox box);
    }

    /** Untilted gate. */
    public GateGeometry(double x, double y, double z, float yawDegrees,
            double width, double height, double frame, double depth,
            GateMount mount, boolean flipped) {
        this(x, y, z, yawDegrees, width, height, frame, depth, mount, flipped, GateTilt.NONE);
    }

    /** Gate kind. */
    public GateGeometry(double x, double y, double z, float yawDegrees,
            double width, double height, double frame, double depth,
            GateMount mount, boolean flipped, GateTilt tilt) {
        this(x, y, z, yawDegrees, width, height, frame, depth, mount, flipped, tilt,
                CourseElement.GATE, 0);
    }

    /**
     * Kinds that are not mountable always stand; elements are never flipped and keep only the yaw
     * of a tilt.
     */
    public GateGeometry(double x, double y, double z, float yawDegrees,
            double width, double height, double frame, double depth,
            GateMount mount, boolean flipped, GateTilt tilt, CourseElement kind, int variant) {
        // A null kind is treated as a gate.
        this.kind = kind == null ? CourseElement.GATE : kind;
        this.variant = this.kind.variant(variant);
        this.region = null;
        boolean element = !this.kind.gate();
        this.x = x;
        this.y = y;
        this.z = z;
        this.yawDegrees = yawDegrees;
        this.width = width;
        this.height = height;
        this.frame = frame;
        this.depth = depth;
        // Kinds that cannot be mounted, and a null mount, fall back to STANDING.
        this.mount = this.kind.mountable() && mount != null ? mount : GateMount.STANDING;
        // Elements are never flipped. Gates take their flip through normalizeFlip for the chosen
        // mount.
        this.flipped = !element && GateMount.normalizeFlip(this.mount, flipped);
        GateTilt given = tilt == null ? GateTilt.NONE : tilt;
        // A tilted element keeps only the yaw of its tilt; pitch and roll are dropped.
        this.tilt = element && given.tilted() ? new GateTilt(given.yaw(), 0f, 0f) : given;
        // Yaw 0 faces +Z with right +X; yaw 90 gives forward (−1, 0) and right (0, 1). clean turns
        // residues such as cos(90°) ≈ 6e-17 into exact zeros. The exact tests in axis() and the
        // upright check depend on that.
        double r = Math.toRadians(yawDegrees);
        double fx = clean(-Math.sin(r));
        double fz = clean(Math.cos(r));
        double rx = clean(Math.cos(r));
        double rz = clean(Math.sin(r));
        double s = this.flipped ? -1.0 : 1.0;
        boolean horizontal = this.mount.horizontal();
        // Base frame of the mount, before any tilt.
        double bsx = switch (this.mount) {
            // The base side axis never has a Y component. The tilt below leaves out the matching
            // terms on that basis.
            case STANDING, HANGING -> rx;
            case FLOOR_FLAT, CEILING_FLAT, WALL_DIVE -> s * rx;
            case WALL_SIDE -> -s * fx;
            case WALL_WINDOW -> -s * rx;
        };
        double bsz = switch (this.mount) {
            case STANDING, HANGING -> rz;
            case FLOOR_FLAT, CEILING_FLAT, WALL_DIVE -> s * rz;
            case WALL_SIDE -> -s * fz;
            case WALL_WINDOW -> -s * rz;
        };
        double bnx = switch (this.mount) {
            case STANDING, HANGING -> fx;
            case FLOOR_FLAT, CEILING_FLAT, WALL_DIVE -> 0.0;
            case WALL_SIDE -> s * rx;
            case WALL_WINDOW -> -s * fx;
        };
        // Unflipped horizontal mounts pass straight down and flipped ones straight up. Their up
        // axis lies along the yaw's forward direction, so the opening centre sits half a height
        // ahead of the placed point, not above it.
        double bny = horizontal ? -s : 0.0;
        double bnz = switch (this.mount) {
            case STANDING, HANGING -> fz;
            case FLOOR_FLAT, CEILING_FLAT, WALL_DIVE -> 0.0;
            case WALL_SIDE -> s * rz;
            case WALL_WINDOW -> -s * fz;
        };
        double bux = horizontal ? fx : 0.0;
        double buy = horizontal ? 0.0 : 1.0;
        double buz = horizontal ? fz : 0.0;
        double baseCenterX = horizontal ? x + bux * (height * 0.5) : x;
        double baseCenterY = horizontal ? y : y + height * 0.5;
        double baseCenterZ = horizontal ? z + buz * (height * 0.5) : z;
        if (this.tilt.none()) {
            this.sideX = bsx;
            this.sideY = 0.0;
            this.sideZ = bsz;
            this.upX = bux;
            this.upY = buy;
            this.upZ = buz;
            this.normalX = bnx;
            this.normalY = bny;
            this.normalZ = bnz;
            this.originX = x;
            this.originY = y;
            this.originZ = z;
            this.centerX = baseCenterX;
            this.centerY = baseCenterY;
            this.centerZ = baseCenterZ;
            this.upright = this.mount.upright();
        } else {
            // Pitch about the side axis, roll about the normal, then yaw about world up.
            double roll = Math.toRadians(this.tilt.roll());
            // Pitch turns up towards the negative normal and the normal towards up. Roll then
            // turns side towards the pitched up. With no base side Y, the side and up Y components
            // reduce to single products.
            double pitch = Math.toRadians(this.tilt.pitch());
            double cr = Math.cos(roll);
            double sr = Math.sin(roll);
            double cp = Math.cos(pitch);
            double sp = Math.sin(pitch);
            double pux = cp * bux - sp * bnx;
            double puy = cp * buy - sp * bny;
            double puz = cp * buz - sp * bnz;
            double tsx = cr * bsx + sr * pux;
            double tsy = sr * puy;
            double tsz = cr * bsz + sr * puz;
            double tux = -sr * bsx + cr * pux;
            double tuy = cr * puy;
            double tuz = -sr * bsz + cr * puz;
            double tnx = cp * bnx + sp * bux;
            double tny = cp * bny + sp * buy;
            double tnz = cp * bnz + sp * buz;
            double yaw = Math.toRadians(this.tilt.yaw());
            double cy = Math.cos(yaw);
            double sy = Math.sin(yaw);
            this.sideX = clean(cy * tsx - sy * tsz);
            this.sideY = clean(tsy);
            this.sideZ = clean(sy * tsx + cy * tsz);
            this.upX = clean(cy * tux - sy * tuz);
            this.upY = clean(tuy);
            this.upZ = clean(sy * tux + cy * tuz);
            this.normalX = clean(cy * tnx - sy * tnz);
            this.normalY = clean(tny);
            this.normalZ = clean(sy * tnx + cy * tnz);
            double half = height * 0.5;
            // The origin is the bottom centre of the tilted frame, measured from the untilted
            // opening centre, so the tilt pivots about that centre before the shift below.
            double ox = baseCenterX - upX * half;
            double oy = baseCenterY - upY * half;
            double oz = baseCenterZ - upZ * half;
            // Direction away from the mounting surface.
            double mx = this.mount.surface() == GateMount.Surface.WALL ? fx : 0.0;
            // m points away from the mounting surface: world up for a floor, down for a ceiling,
            // and the yaw's forward direction for a wall.
            double my = switch (this.mount.surface()) {
                case FLOOR -> 1.0;
                case CEILING -> -1.0;
                case WALL -> 0.0;
            };
            double mz = this.mount.surface() == GateMount.Surface.WALL ? fz : 0.0;
            // Shift the tilted body so its lowest point towards the surface stays where the untilted one was.
            double before = x * mx + y * my + z * mz
                    + lowest(bsx, 0.0, bsz, bux, buy, buz, bnx, bny, bnz, mx, my, mz, width, height, depth);
            // Before and after are the body's lowest reach along m, untilted and tilted. Only
            // their difference is applied, and only along m, so the body never slides across the
            // surface.
            double after = ox * mx + oy * my + oz * mz + lowest(sideX, sideY, sideZ, upX, upY, upZ,
                    normalX, normalY, normalZ, mx, my, mz, width, height, depth);
            // Example: a standing gate of height 3 and depth 0.2 pitched 90° has its normal along
            // world up. Before is y and after is y + 1.5 − 0.1, so the shift is −1.4 and the
            // origin ends at y + 0.1. The lying frame's underside stays at y.
            double shift = before - after;
            this.originX = ox + mx * shift;
            this.originY = oy + my * shift;
            this.originZ = oz + mz * shift;
            this.centerX = originX + upX * half;
            this.centerY = originY + upY * half;
            this.centerZ = originZ + upZ * half;
            // upY must be exactly 1. That is reachable only because the axes above were passed
            // through clean.
            this.upright = this.mount.upright() && !this.tilt.tilted() && upY == 1.0;
        }
        // These are exact zero tests, so they hold only for components already passed through
        // clean.
        this.aligned = axis(sideX, sideY, sideZ) && axis(upX, upY, upZ) && axis(normalX, normalY, normalZ);
        if (element) {
            // Stages and fouls come last, since ray(), face() and passage() read the origin, axes,
            // width and frame set above. Fouls get one list per stage of the kind; gates leave
            // both empty.
            this.stages = List.copyOf(elementStages());
            List<List<Passage>> perStage = new ArrayList<>(this.kind.stages());
            for (int stage = 0; stage < this.kind.stages(); stage++) {
                perStage.add(List.copyOf(elementFouls(stage)));
            }
            this.fouls = List.copyOf(perStage);
        } else {
            this.stages = List.of();
            this.fouls = List.of();
        }
    }

    public GateGeometry(double x, double y, double z, float yawDegrees,
            double width, double height, double frame, double depth) {
        this(x, y, z, yawDegrees, width, height, frame, depth, GateMount.STANDING, false,
                GateTilt.NONE);
    }

    /** Offset of the body's lowest point along the direction {@code v}, relative to its origin. */
    private static double lowest(double sx, double sy, double sz, double ux, double uy, double uz,
            double nx, double ny, double nz, double vx, double vy, double vz,
            double width, double height, double depth) {
        // Side and normal extend both ways from the origin, so their absolute projections count
        // half each. The body spans 0..height along up, so up counts only when it points against
        // v. Up along v adds 0; up opposite v adds −height.
        double side = Math.abs(sx * vx + sy * vy + sz * vz) * width * 0.5;
        double up = Math.min(0.0, (ux * vx + uy * vy + uz * vz) * height);
        double normal = Math.abs(nx * vx + ny * vy + nz * vz) * depth * 0.5;
        return up - side - normal;
    }

    /** True when exactly one component is non-zero, i.e. the vector lies on a world axis. */
    private static boolean axis(double ax, double ay, double az) {
        // Exactly two zero components puts the vector on a world axis. −0.0 counts as zero because
        // −0.0 == 0.
        int zero = (ax == 0 ? 1 : 0) + (ay == 0 ? 1 : 0) + (az == 0 ? 1 : 0);
        return zero == 2;
    }

    /** Standing, unflipped gate of the given size. */
    public static GateGeometry of(double x, double y, double z, float yawDegrees, GateSize size) {
        return new GateGeometry(x, y, z, yawDegrees, size.width(), size.height(), size.frame(), size.depth());
    }

    /** Gate of the given size at a mount, possibly flipped. */
    public static GateGeometry of(double x, double y, double z, float yawDegrees,
            GateSize size, GateMount mount, boolean flipped) {
        return new GateGeometry(x, y, z, yawDegrees, size.width(), size.height(), size.frame(), size.depth(), mount, flipped);
    }

    /** Mounted and tilted gate with explicit width and height; frame and depth come from the size. */
    public static GateGeometry of(double x, double y, double z, float yawDegrees,
            GateSize size, GateMount mount, boolean flipped, double width, double height, GateTilt tilt) {
        return new GateGeometry(x, y, z, yawDegrees, width, height, size.frame(), size.depth(), mount, flipped, tilt);
    }

    /** Standing element; frame and depth come from the kind. */
    public static GateGeometry element(double x, double y, double z, float yawDegrees,
            CourseElement kind, int variant, double width, double height, GateTilt tilt) {
        return element(x, y, z, yawDegrees, kind, variant, width, height, tilt, GateMount.STANDING);
    }

    /** As {@link #element(double, double, double, float, CourseElement, int, double, double, GateTilt)},
     *  at the given mount. */
    public static GateGeometry element(double x, double y, double z, float yawDegrees,
            CourseElement kind, int variant, double width, double height, GateTilt tilt,
            GateMount mount) {
        return new GateGeometry(x, y, z, yawDegrees, width, height, kind.thickness(),
                kind.depth(width), mount, false, tilt, kind, variant);
    }

    /** Freeform panel centred at the given point; a null region is a single panel. */
    public static GateGeometry freeform(double x, double y, double z, FreeformRegion region, int variant) {
        return new GateGeometry(x, y, z, region == null ? FreeformRegion.single(2) : region,
                variant);
    }

    private GateGeometry(double x, double y, double z, FreeformRegion region, int variant) {
        this.kind = CourseElement.FREEFORM;
        // The region is never null here; the public factory substitutes a single panel for null.
        this.variant = kind.variant(variant);
        this.region = region;
        this.x = x;
        this.y = y;
        this.z = z;
        int axis = region.axis();
        int aAxis = FreeformRegion.aAxis(axis);
        int bAxis = FreeformRegion.bAxis(axis);
        // Variant 0 points the normal along the positive region axis; any other variant points it
        // along the negative axis.
        double sign = this.variant == 0 ? 1 : -1;
        // Side follows the region's a axis, up its b axis, the normal its own axis signed by the variant.
        this.sideX = aAxis == 0 ? 1 : 0;
        this.sideY = 0;
        this.sideZ = aAxis == 2 ? 1 : 0;
        this.upX = 0;
        this.upY = bAxis == 1 ? 1 : 0;
        this.upZ = bAxis == 2 ? 1 : 0;
        this.normalX = axis == 0 ? sign : 0;
        this.normalY = axis == 1 ? sign : 0;
        this.normalZ = axis == 2 ? sign : 0;
        // The yaw is chosen so facingX and facingZ agree with the normal. Forward is +X at 270, −X
        // at 90, +Z at 0 and −Z at 180. Panels facing along Y get yaw 0.
        this.yawDegrees = axis == 0 ? (sign > 0 ? 270f : 90f)
                : axis == 2 ? (sign > 0 ? 0f : 180f) : 0f;
        this.width = region.width();
        this.height = region.height();
        this.frame = 0.0;
        this.depth = 0.0;
        this.mount = GateMount.STANDING;
        this.flipped = false;
        this.tilt = GateTilt.NONE;
        double halfW = width * 0.5;
        double halfH = height * 0.5;
        // The origin is the panel's corner, half the width and height from the placed centre.
        this.originX = x - sideX * halfW - upX * halfH;
        // The origin is the panel's minimum corner, half the width and height back from the placed
        // centre.
        this.originY = y - sideY * halfW - upY * halfH;
        this.originZ = z - sideZ * halfW - upZ * halfH;
        // Centre of the target cell.
        double ta = region.targetA() + 0.5;
        // Adding 0.5 to the target index gives the middle of a one-unit cell. Target 2 lies 2.5
        // units from the corner.
        double tb = region.targetB() + 0.5;
        this.centerX = originX + sideX * ta + upX * tb;
        this.centerY = originY + sideY * ta + upY * tb;
        this.centerZ = originZ + sideZ * ta + upZ * tb;
        // Only a panel facing along the Y axis is not upright.
        this.upright = axis != 1;
        this.aligned = true;
        // One stage covers the whole panel and carries the region. The single empty foul list
        // makes fouls(stage) empty for every stage.
        this.stages = List.of(new Passage(originX, originY, originZ,
                sideX, sideY, sideZ, upX, upY, upZ, normalX, normalY, normalZ,
                0, width, 0, height, region));
        this.fouls = List.of(List.of());
    }

    /** Non-null exactly for a freeform panel. */
    public @Nullable FreeformRegion region() {
        return region;
    }

    public boolean freeform() {
        return region != null;
    }

    /** The same gate at another place. */
    public GateGeometry at(double newX, double newY, double newZ) {
        if (region != null) {
            return new GateGeometry(newX, newY, newZ, region, variant);
        }
        return new GateGeometry(newX, newY, newZ, yawDegrees, width, height, frame, depth,
                mount, flipped, tilt, kind, variant);
    }

    /** The same body under another tilt. */
    public GateGeometry withTilt(GateTilt next) {
        if (region != null) {
            // Stays as it is: the panel's frame depends only on the region and the variant.
            return this; // a freeform panel has no tilt
        }
        return new GateGeometry(x, y, z, yawDegrees, width, height, frame, depth, mount, flipped,
                next, kind, variant);
    }

    /** The same body with another variant. */
    public GateGeometry withVariant(int next) {
        if (region != null) {
            return new GateGeometry(x, y, z, region, next);
        }
        return new GateGeometry(x, y, z, yawDegrees, width, height, frame, depth, mount, flipped,
                tilt, kind, next);
    }

    public CourseElement kind() {
        return kind;
    }

    public int variant() {
        return variant;
    }

    public boolean gate() {
        return kind.gate();
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public float yawDegrees() {
        return yawDegrees;
    }

    public double width() {
        return width;
    }

    public double height() {
        return height;
    }

    public double frame() {
        return frame;
    }

    public double depth() {
        return depth;
    }

    public GateMount mount() {
        return mount;
    }

    public boolean flipped() {
        return flipped;
    }

    public GateTilt tilt() {
        return tilt;
    }

    public boolean tilted() {
        return tilt.tilted();
    }

    /** Up axis of the opening is world +Y. */
    public boolean upright() {
        return upright;
    }

    /** Side, up and normal axes all lie on world axes. */
    public boolean alignedFrame() {
        return aligned;
    }

    /** Yaw plus tilt yaw, wrapped to [0, 360). */
    public float heading() {
        // Java's % keeps the sign of the dividend, so −90 stays −90 and becomes 270.
        float value = (yawDegrees + tilt.yaw()) % 360f;
        return value < 0f ? value + 360f : value;
    }

    /** Snaps a yaw to the nearest quarter turn in [0, 360). */
    public static float snapYaw(float yawDegrees) {
        float wrapped = yawDegrees % 360f;
        if (wrapped < 0f) {
            wrapped += 360f;
        }
        // Examples: 44 gives 0, 45 rounds up to 90, and 359 rounds to 360, which wraps to 0.
        float snapped = Math.round(wrapped / 90f) * 90f;
        return snapped >= 360f ? snapped - 360f : snapped;
    }

    // ===== footprint axes =====

    private double radians() {
        return Math.toRadians(yawDegrees);
    }

    private static double clean(double value) {
        // Values under EPSILON become exactly 0.0.
        return Math.abs(value) < EPSILON ? 0.0 : value;
    }

    /** Forward axis from the yaw alone, ignoring mount and tilt. */
    public double facingX() {
        return clean(-Math.sin(radians()));
    }

    public double facingZ() {
        return clean(Math.cos(radians()));
    }

    /** Right axis from the yaw alone, ignoring mount and tilt. */
    public double rightX() {
        return clean(Math.cos(radians()));
    }

    public double rightZ() {
        return clean(Math.sin(radians()));
    }

    /** Pass direction (unit). */
    public double normalX() {
        return normalX;
    }

    public double normalY() {
        return normalY;
    }

    public double normalZ() {
        return normalZ;
    }

    /** Side axis of the opening (unit). */
    public double sideX() {
        return sideX;
    }

    public double sideY() {
        return sideY;
    }

    public double sideZ() {
        return sideZ;
    }

    public double upX() {
        return upX;
    }

    public double upY() {
        return upY;
    }

    public double upZ() {
        return upZ;
    }

    /** Frame origin: bottom centre of a gate, bottom corner of a freeform panel. */
    public double originX() {
        return originX;
    }

    public double originY() {
        return originY;
    }

    public double originZ() {
        return originZ;
    }

    /** Yaw is a multiple of 90 degrees. */
    public boolean axisAligned() {
        // % on a negative yaw is negative, hence the abs. The second test accepts float results
        // just under 90.
        double rest = Math.abs(yawDegrees % 90.0);
        return rest < 1e-4 || Math.abs(rest - 90.0) < 1e-4;
    }

    // ===== opening =====

    /** Centre of the opening. */
    public double centerX() {
        return centerX;
    }

    public double centerY() {
        return centerY;
    }

    public double centerZ() {
        return centerZ;
    }

    // ===== local to world =====

    /** World position of side s, up u and depth dep from the origin. */
    public double worldX(double s, double u, double dep) {
        return originX + sideX * s + upX * u + normalX * dep;
    }

    public double worldY(double s, double u, double dep) {
        return originY + sideY * s + upY * u + normalY * dep;
    }

    public double worldZ(double s, double u, double dep) {
        return originZ + sideZ * s + upZ * u + normalZ * dep;
    }

    /** Side coordinate relative to the origin. */
    public double localSide(double px, double py, double pz) {
        // Upright gates skip the Y terms, so a point's height never changes its side coordinate.
        if (upright) {
            return (px - originX) * sideX + (pz - originZ) * sideZ;
        }
        return (px - originX) * sideX + (py - originY) * sideY + (pz - originZ) * sideZ;
    }

    /** Up coordinate relative to the origin. */
    public double localUp(double px, double py, double pz) {
        if (upright) {
            return py - originY;
        }
        return (px - originX) * upX + (py - originY) * upY + (pz - originZ) * upZ;
    }

    /** Depth along the pass axis; matches {@link #signedDistance(double, double, double)}. */
    public double localDepth(double px, double py, double pz) {
        return signedDistance(px, py, pz);
    }

    // ===== through =====

    /** Half width of the opening between the posts' inner faces. */
    public double innerHalfWidth() {
        // Example: width 3 and frame 0.25 give 1.25.
        return width * 0.5 - frame;
    }

    /** Strictly inside the frame, in local side and up coordinates. */
    public boolean insideOpening(double side, double up) {
        // Strict bounds: a point exactly on an inner face is outside.
        return Math.abs(side) < innerHalfWidth() && up > frame && up < height - frame;
    }

    /** Signed horizontal distance of a point from the opening plane; negative = approach side. */
    public double signedDistance(double px, double pz) {
        // Uses X and Z only, whatever the orientation.
        return (px - originX) * normalX + (pz - originZ) * normalZ;
    }

    /** Signed distance of a point from the opening plane; upright gates ignore {@code y}. */
    public double signedDistance(double px, double py, double pz) {
        if (upright) {
            return signedDistance(px, pz);
        }
        return (px - originX) * normalX + (py - originY) * normalY + (pz - originZ) * normalZ;
    }

    /**
     * Fraction along the segment where it passes through the opening in the given direction, or
     * {@link #NO_CROSSING}. Always {@link #NO_CROSSING} for elements.
     */
    public double crossing(double x0, double y0, double z0, double x1, double y1, double z1, boolean forward) {
        if (!kind.gate()) {
            return GateGeometry.NO_CROSSING;
        }
        double d0 = signedDistance(x0, y0, z0);
        double d1 = signedDistance(x1, y1, z1);
        // The start must lie strictly on the near side and the end on or past the plane. A path
        // that ends exactly on the plane is counted by that segment, not again by the next one.
        boolean crosses = forward ? (d0 < 0 && d1 >= 0) : (d0 > 0 && d1 <= 0);
        if (!crosses) {
            return GateGeometry.NO_CROSSING;
        }
        // d0 and d1 differ strictly in sign, so the divisor is never zero. Example: d0 = −1 and d1
        // = 3 give t = 0.25.
        double t = d0 / (d0 - d1);
        double hx = x0 + (x1 - x0) * t;
        double hy = y0 + (y1 - y0) * t;
        double hz = z0 + (z1 - z0) * t;
        // The hit point is tested in frame coordinates. Side is measured from the bottom centre,
        // so the opening is symmetric about side 0.
        return insideOpening(localSide(hx, hy, hz), localUp(hx, hy, hz)) ? t : GateGeometry.NO_CROSSING;
    }

    // ===== bounds =====

    public double halfExtentX() {
        // Up components are ignored, so this is the footprint of an upright body only.
        return Math.abs(sideX) * width * 0.5 + Math.abs(normalX) * depth * 0.5;
    }

    public double halfExtentZ() {
        return Math.abs(sideZ) * width * 0.5 + Math.abs(normalZ) * depth * 0.5;
    }

    /** Height of the body above its origin, including the hangers of a hanging gate. */
    public double topExtent() {
        // Hangers add one unit above the frame top.
        return mount == GateMount.HANGING ? height + 1.0 : height;
    }

    /** Ceiling a hanging gate's straps reach up to. */
    public double ceilingY() {
        // Measured from the placed y, not from the tilted origin.
        return y + height + 1.0;
    }

    /** Half the distance between the two posts centre to centre. */
    public double postOffset() {
        return width * 0.5 - frame * 0.5;
    }

    /** Axis-aligned bounding box of the whole body. */
    public void bounds(BoxSink sink) {
        if (region != null) {
            // The panel's rectangle, half a unit thick on each side of its plane.
            double ax = Math.abs(normalX) * 0.5;
            // Side and up components are 0 or 1 here, so the origin is the minimum corner and
            // origin plus extent the maximum.
            double ay = Math.abs(normalY) * 0.5;
            double az = Math.abs(normalZ) * 0.5;
            double ex = sideX * width + upX * height;
            double ey = sideY * width + upY * height;
            double ez = sideZ * width + upZ * height;
            sink.accept(originX - ax, originY - ay, originZ - az,
                    originX + ex + ax, originY + ey + ay, originZ + ez + az);
            return;
        }
        if (!kind.gate()) {
            double[] hull = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                    Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
            elementParts(box -> {
                hull[0] = Math.min(hull[0], box.minX()); hull[1] = Math.min(hull[1], box.minY());
                hull[2] = Math.min(hull[2], box.minZ());
                hull[3] = Math.max(hull[3], box.maxX()); hull[4] = Math.max(hull[4], box.maxY());
                hull[5] = Math.max(hull[5], box.maxZ());
            });
            sink.accept(hull[0], hull[1], hull[2], hull[3], hull[4], hull[5]);
            return;
        }
        if (upright) {
            double ex = halfExtentX();
            double ez = halfExtentZ();
            // A tilted upright gate measures its top from the ceiling or frame top in world Y.
            double top = tilt.none() ? topExtent() : ceilingTop() - originY;
            sink.accept(originX - ex, originY, originZ - ez, originX + ex, originY + top, originZ + ez);
            return;
        }
        double half = width * 0.5;
        double n = depth * 0.5;
        if (tilt.none()) {
            local(-half, half, 0, height, -n, n, sink);
            return;
        }
        // Union of the frame hull and, for hanging gates, the straps.
        double[] hull = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        // Starts at infinities so the first box sets every bound.
        BoxSink grow = (mnX, mnY, mnZ, mxX, mxY, mxZ) -> {
            hull[0] = Math.min(hull[0], mnX); hull[1] = Math.min(hull[1], mnY);
            hull[2] = Math.min(hull[2], mnZ);
            hull[3] = Math.max(hull[3], mxX); hull[4] = Math.max(hull[4], mxY);
            hull[5] = Math.max(hull[5], mxZ);
        };
        local(-half, half, 0, height, -n, n, grow);
        if (mount == GateMount.HANGING) {
            straps(grow);
        }
        sink.accept(hull[0], hull[1], hull[2], hull[3], hull[4], hull[5]);
    }

    /** Top of the body in world Y: the ceiling for hanging gates, else the frame top. */
    private double ceilingTop() {
        return mount == GateMount.HANGING ? ceilingY() : originY + height;
    }

    // ===== drawing =====

    /** Collision boxes with the {@link GateStacking.Base#BAR BAR} base. */
    public void boxes(BoxSink sink) {
        boxes(sink, GateStacking.Base.BAR);
    }

    /**
     * Axis-aligned collision boxes for the given base. A {@code STACKED} base raises the posts by
     * one frame; the bottom bar is drawn only when the base has one.
     */
    public void boxes(BoxSink sink, GateStacking.Base base) {
        if (!kind.gate()) {
            elementParts(box -> {
                // Boxes on world axes, or whose longest axis is vertical, have a tight hull as
                // they are; others are split.
                if (box.aligned() || vertical(box)) {
                    sink.accept(box.minX(), box.minY(), box.minZ(),
                            box.maxX(), box.maxY(), box.maxZ());
                } else {
                    segments(box, sink);
                }
            });
            return;
        }
        // A tilted oblique frame is hulled piece by piece. A tilted frame on world axes gives
        // exact hulls. Every other case goes through part().
        if (!tilt.none() && !upright && !aligned) {
            // Oblique bars are split into short pieces so their hulls stay tight.
            parts(box -> segments(box, sink), base);
            return;
        }
        if (!tilt.none() && aligned) {
            parts(box -> sink.accept(box.minX(), box.minY(), box.minZ(),
                    box.maxX(), box.maxY(), box.maxZ()), base);
            return;
        }
        double half = width * 0.5;
        double inner = half - frame;
        // A STACKED base starts the posts one frame higher. The bottom bar spans only between the
        // posts' inner faces.
        double foot = base == GateStacking.Base.STACKED ? frame : 0;
        part(-half, -inner, foot, height,
                sink);                                                 // left post
        part(inner, half, foot, height, sink);                                             // right post
        if (base.bottomBar()) {
            part(-inner, inner, 0, frame, sink);             // bottom bar
        }
        part(-inner, inner, height - frame, height,
                sink);             // top bar

        // Hanging gates get two hangers above the posts.
        if (mount == GateMount.HANGING) {
            if (tilt.none()) {
                // h is half the hanger thickness, so a hanger is HANGER_SIZE across, centred on
                // the post's centre line and one unit tall.
                double h = 0.0625;
                double post = half - frame * 0.5;
                local(-post - h, -post + h, height, height + 1.0, -h, h, sink);
                local(post - h, post + h, height, height + 1.0, -h, h, sink);
            } else {
                straps(sink);
            }
        }
    }

    /** Collision parts as oriented boxes: posts, bars and, for hanging gates, hangers. */
    public void parts(PartSink sink, GateStacking.Base base) {
        if (!kind.gate()) {
            elementParts(sink);
            return;
        }
        double half = width * 0.5;
        double inner = half - frame;
        double foot = base == GateStacking.Base.STACKED ? frame : 0;
        double n = depth * 0.5;
        sink.accept(oriented(-half, -inner, foot, height, -n, n));    // left post
        sink.accept(oriented(inner, half, foot, height, -n, n));      // right post
        if (base.bottomBar()) {
            sink.accept(oriented(-inner, inner, 0, frame, -n, n));     // bottom bar
        }
        sink.accept(oriented(-inner, inner, height - frame, height, -n, n)); // top bar
        if (mount == GateMount.HANGING) {
            if (tilt.none()) {
                double h = 0.0625; // half thickness of a hanger
                double post = half - frame * 0.5;
                sink.accept(oriented(-post - h, -post + h, height, height + 1.0, -h, h)); // left
                sink.accept(oriented(post - h, post + h, height, height + 1.0, -h, h)); // right
            } else {
                straps((mnX, mnY, mnZ, mxX, mxY, mxZ) ->
                        sink.accept(OrientedBox.ofBounds(mnX, mnY, mnZ, mxX, mxY, mxZ)));
            }
        }
    }

    /** Oriented box spanning the given ranges of the side, up and depth axes. */
    public OrientedBox oriented(double side0, double side1, double up0, double up1, double depth0, double depth1) {
        // Example: side −1.5..−1.25 gives centre −1.375 and half extent 0.125.
        double s = (side0 + side1) * 0.5;
        double u = (up0 + up1) * 0.5;
        double d = (depth0 + depth1) * 0.5;
        return new OrientedBox(worldX(s, u, d), worldY(s, u, d), worldZ(s, u, d),
                sideX, sideY, sideZ, upX, upY, upZ, normalX, normalY, normalZ,
                (side1 - side0) * 0.5, (up1 - up0) * 0.5, (depth1 - depth0) * 0.5);
    }

    /** Vertical straps from the top of each post up to the ceiling. */
    public void straps(BoxSink sink) {
        double h = 0.0625;
        double post = postOffset();
        double ceiling = ceilingY();
        for (int side = -1; side <= 1; side += 2) {
            double ax = worldX(side * post, height, 0);
            double ay = worldY(side * post, height, 0);
            double az = worldZ(side * post, height, 0);

            // No strap is emitted when the post top is within 0.001 of the ceiling or above it.
            // Straps stay world-vertical whatever the tilt.
            if (ceiling - ay > 0.001) {
                sink.accept(ax - h, ay, az - h, ax + h, ceiling, az + h);
            }
        }
    }

    /**
     * Splits a box along its longest axis into pieces no longer than {@link #SEGMENT_LENGTH} and
     * emits the axis-aligned hull of each piece.
     */
    public static void segments(OrientedBox box, BoxSink sink) {
        int longest = 0;
        for (int axis = 1; axis < 3; axis++) {
            // On a tie the lower axis index is kept.
            if (box.half(axis) > box.half(longest)) {
                longest = axis;
            }
        }
        double length = box.half(longest) * 2.0;
        // EPSILON stops an exact multiple from gaining a piece. Length 1.0 gives 4 pieces, not 5;
        // length 0.6 gives 3 pieces of 0.2.
        int count = Math.max(1, (int) Math.ceil(length / SEGMENT_LENGTH - EPSILON));
        double step = length / count;
        double lx = box.axisX(longest);
        double ly = box.axisY(longest);
        double lz = box.axisZ(longest);
        // World half extents contributed by the two shorter axes.
        double restX = 0;
        double restY = 0;
        double restZ = 0;
        for (int axis = 0; axis < 3; axis++) {
            if (axis != longest) {
                restX += Math.abs(box.axisX(axis)) * box.half(axis);
                restY += Math.abs(box.axisY(axis)) * box.half(axis);
                restZ += Math.abs(box.axisZ(axis)) * box.half(axis);
            }
        }
        double halfStep = step * 0.5;
        // Each piece's hull is the shorter axes' world extent plus half a step projected along the
        // long axis.
        double ex = restX + Math.abs(lx) * halfStep;
        double ey = restY + Math.abs(ly) * halfStep;
        double ez = restZ + Math.abs(lz) * halfStep;

        for (int i = 0; i < count; i++) {
            double t = -box.half(longest) + step * (i + 0.5);
            double cx = box.cx() + lx * t;
            double cy = box.cy() + ly * t;
            double cz = box.cz() + lz * t;
            sink.accept(cx - ex, cy - ey, cz - ez, cx + ex, cy + ey, cz + ez);
        }
    }

    /** Longest piece a bar is split into. */
    public static final double SEGMENT_LENGTH = 0.25;

    public static final double HANGER_SIZE = 0.125;

    private static final double EPSILON = 1e-9;
    private static final double SAME_EPSILON = 1e-6;

    /** Returned when a segment does not pass through. */
    public static final double NO_CROSSING = -1.0;

    /** Number of parts of a gate for the given base; a fixed count per element kind. */
    public int boxCount(GateStacking.Base base) {
        if (!kind.gate()) {
            return switch (kind) {
                case FLAG -> 2;
                case CUBE -> 12;
                case FREEFORM -> 0;
                default -> 1;
            };
        }
        // This count must match what parts() emits: two posts, a top bar, a bottom bar when the
        // base has one, and two hangers on a hanging gate. Element counts match elementParts(): a
        // flag is a pole and a banner, a cube four columns and eight ring bars.
        return (base.bottomBar() ? 4 : 3) + (mount == GateMount.HANGING ? 2 : 0);
    }

    /** One bar in opening coordinates; on an upright gate that is not axis-aligned it is split
     *  into columns along the side axis. */
    private void part(double side0, double side1, double up0, double up1,
                      BoxSink sink) {
        if (!upright) {
            double n = depth * 0.5;
            local(side0, side1, up0, up1, -n, n, sink);
            return;
        }
        // Untilted gates count as straight when the yaw is a multiple of 90; tilted ones use the
        // aligned frame.
        boolean straight = tilt.none() ? axisAligned() : aligned;

        // Example: a bar spanning 2.5 along side on an oblique yaw is cut into 10 columns.
        int segments = straight ? 1 : Math.max(1, (int) Math.ceil((side1 - side0) / SEGMENT_LENGTH));
        double step = (side1 - side0) / segments;
        double n = depth * 0.5;
        double sx = sideX;
        double sz = sideZ;
        double nx = normalX;
        double nz = normalZ;

        for (int i = 0; i < segments; i++) {
            double a = side0 + step * i;
            double b = a + step;
            double minX = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;

            for (int corner = 0; corner < 4; corner++) {
                double s = (corner & 1) == 0 ? a : b;
                double d = (corner & 2) == 0 ? -n : n;
                // On an upright gate up is world +Y, so the four XZ corners suffice and Y comes
                // straight from the up range.
                double cx = originX + sx * s + nx * d;
                double cz = originZ + sz * s + nz * d;
                minX = Math.min(minX, cx);
                maxX = Math.max(maxX, cx);
                minZ = Math.min(minZ, cz);
                maxZ = Math.max(maxZ, cz);
            }

            sink.accept(minX, originY + up0, minZ, maxX, originY + up1, maxZ);
        }
    }

    /** Axis-aligned hull of a box given in opening coordinates. */
    private void local(
            double side0,
            double side1,
            double up0,
            double up1,
            double depth0,
            double depth1,
            BoxSink sink
    ) {
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        // Every combination of the two bounds on each axis, eight corners, hulled in world space.
        for (int corner = 0; corner < 8; corner++) {
            double s = (corner & 1) == 0 ? side0 : side1;
            double u = (corner & 2) == 0 ? up0 : up1;
            double d = (corner & 4) == 0 ? depth0 : depth1;
            double cx = worldX(s, u, d);
            double cy = worldY(s, u, d);
            double cz = worldZ(s, u, d);
            minX = Math.min(minX, cx);
            minY = Math.min(minY, cy);
            minZ = Math.min(minZ, cz);
            maxX = Math.max(maxX, cx);
            maxY = Math.max(maxY, cy);
            maxZ = Math.max(maxZ, cz);
        }

        sink.accept(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Closed-loop length through the gate centres, including the leg from the last back to the
     * first; zero for fewer than two gates.
     */
    public static double pathLength(List<GateGeometry> gates) {
        // The last leg closes the loop, so two gates 10 apart give 20.
        if (gates.size() < 2) {
            return 0.0;
        }
        double total = 0.0;

        for (int i = 0; i < gates.size(); i++) {
            GateGeometry a = gates.get(i);
            GateGeometry b = gates.get((i + 1) % gates.size());
            double dx = b.centerX() - a.centerX();
            double dy = b.centerY() - a.centerY();
            double dz = b.centerZ() - a.centerZ();
            total += Math.sqrt(dx * dx + dy * dy + dz * dz);
        }
        return total;
    }

    /** Same kind, variant, region, mount, flip and tilt, with position, size and yaw equal within tolerance. */
    public boolean sameAs(GateGeometry other) {
        // Frame and depth are not compared here, unlike equals.
        return other != null
                && kind == other.kind
                && variant == other.variant
                && Objects.equals(region, other.region)
                && mount == other.mount
                && flipped == other.flipped
                && tilt.equals(other.tilt)
                && Math.abs(x - other.x) < SAME_EPSILON
                && Math.abs(y - other.y) < SAME_EPSILON
                && Math.abs(z - other.z) < SAME_EPSILON
                && Math.abs(width - other.width) < SAME_EPSILON
                && Math.abs(height - other.height) < SAME_EPSILON
                // Yaws are compared modulo a full turn.
                && Math.abs(GateTilt.wrap(yawDegrees - other.yawDegrees)) < 1e-3f;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof GateGeometry that) {
            // Double.compare makes 0.0 and −0.0 differ and NaN equal itself, matching the boxed
            // hashes below.
            return Double.compare(x, that.x) == 0
                    && Double.compare(y, that.y) == 0
                    && Double.compare(z, that.z) == 0
                    && Float.compare(yawDegrees, that.yawDegrees) == 0
                    && Double.compare(width, that.width) == 0
                    && Double.compare(height, that.height) == 0
                    && Double.compare(frame, that.frame) == 0
                    && Double.compare(depth, that.depth) == 0
                    && mount == that.mount
                    && flipped == that.flipped
                    && tilt.equals(that.tilt)
                    && kind == that.kind
                    && variant == that.variant
                    && Objects.equals(region, that.region);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = Objects.hash(x, y, z, yawDegrees, width, height, frame, depth, mount,
                flipped, tilt);
        if (region != null) {
            hash = hash * 31 + region.hashCode();
        }
        // Kind and variant are mixed in only for elements. Equal objects share a kind, so they
        // still hash alike.
        return kind.gate() ? hash : hash * 31 + kind.ordinal() * 7 + variant;
    }

    @Override
    public String toString() {
        return "GateGeometry[x=" + x + ", y=" + y + ", z=" + z + ", yawDegrees=" + yawDegrees
                + ", width=" + width + ", height=" + height + ", frame=" + frame
                + ", depth=" + depth + ", mount=" + mount + ", flipped=" + flipped
                + ", tilt=" + tilt
                + (kind.gate() ? "" : ", kind=" + kind + ", variant=" + variant)
                + (region == null ? "" : ", region=" + region) + "]";
    }

    /** The box's longest axis is vertical. */
    private static boolean vertical(OrientedBox box) {
        int longest = 0;
        for (int axis = 1; axis < 3; axis++) {
            if (box.half(axis) > box.half(longest)) {
                longest = axis;
            }
        }
        // The longest axis must be vertical to within 1e-9.
        return Math.abs(box.axisY(longest)) > 0.999999999;
    }

    /** Passages an element has to be flown through, in order; empty for gates. */
    public List<Passage> stages() {
        return stages;
    }

    private final List<Passage> stages;
    private final List<List<Passage>> fouls;

    /** Passages that must not be crossed during {@code stage}; the stage is clamped to the valid range. */
    public List<Passage> fouls(int stage) {
        if (fouls.isEmpty()) {
            return List.of();
        }
        // The stage is clamped: for a cube with two stages, stage 5 reads the last list and −1 the
        // first.
        return fouls.get(Math.max(0, Math.min(fouls.size() - 1, stage)));
    }

    /** Forward crossing of {@code stage} by one segment: the opening for a gate (stage 0 only), the
     *  stage's passage for an element; {@link #NO_CROSSING} otherwise. */
    public double stageCrossing(int stage, double x0, double y0, double z0, double x1, double y1, double z1) {
        if (kind.gate()) {
            return stage == 0 ? crossing(x0, y0, z0, x1, y1, z1, true) : NO_CROSSING;
        }
        // Out-of-range stages are not clamped here, unlike fouls().
        return stage >= 0 && stage < stages.size()
                ? stages.get(stage).crossing(x0, y0, z0, x1, y1, z1, true) : NO_CROSSING;
    }

    // ===== elements =====

    /** Flag banner height. */
    public double bannerHeight() {
        // Height 3 gives 1.65; from about 3.64 upwards the banner stays at 2.
        return Math.min(2.0, height * 0.55);
    }

    /** +1 for variant 0, otherwise -1. */
    public int passSign() {
        return variant == 0 ? 1 : -1;
    }

    /** World X component of the exit direction chosen by the variant. */
    public double exitX() {
        return exitAxis(0);
    }

    public double exitZ() {
        return exitAxis(2);
    }

    private double exitAxis(int component) {
        double side = component == 0 ? sideX : sideZ;
        double normal = component == 0 ? normalX : normalZ;
        return switch (variant) {
            // Same order as face(), which the cube's exit waypoint depends on.
            case 1 -> -side;
            case 2 -> -normal;
            case 3 -> side;
            default -> normal;
        };
    }

    /** Solid parts of an element. */
    private void elementParts(PartSink sink) {
        double t = frame * 0.5;
        double h = height;
        switch (kind) {
            case FLAG -> {
                // Pole, then a thin banner on the pass side.
                sink.accept(oriented(-t, t, 0, h, -t, t));
                // The banner hangs 0.125 below the pole top, is one unit long from the pole
                // surface and 0.0625 thick. It lies on +side for variant 0 and on −side otherwise.
                double top = h - 0.125;
                double bottom = top - bannerHeight();
                double d = 0.03125;
                if (passSign() > 0) {
                    sink.accept(oriented(t, t + 1, bottom, top, -d, d));
                } else {
                    sink.accept(oriented(-t - 1, -t, bottom, top, -d, d));
                }
            }
            case CUBE -> {
                double half = width * 0.5;
                double bar = frame;
                double inner = half - bar;
                // Four corner columns over the full height.
                for (int a = -1; a <= 1; a += 2) {
                    // Corner columns fill the outer inner..half strips on both horizontal axes.
                    for (int b = -1; b <= 1; b += 2) {
                        sink.accept(oriented(span(a, inner, half, true), span(a, inner, half, false),
                                0, h, span(b, inner, half, true), span(b, inner, half, false)));
                    }
                }
                // Bottom and top rings of four bars.
                for (double level : new double[]{0, h - bar}) {
                    // Ring bars span between the columns, so they do not overlap them.
                    for (int a = -1; a <= 1; a += 2) {
                        sink.accept(oriented(-inner, inner, level, level + bar,
                                span(a, inner, half, true), span(a, inner, half, false)));
                        sink.accept(oriented(span(a, inner, half, true), span(a, inner, half, false),
                                level, level + bar, -inner, inner));
                    }
                }
            }
            case POLE, GATE_POLE -> sink.accept(oriented(-t, t, 0, h, -t, t));
            default -> {
            }
        }
    }

    /** Range of a corner column along one axis: the outer {@code inner..half} strip on the sign's side. */
    private static double span(int sign, double inner, double half, boolean low) {
        // Example: sign −1, inner 0.75 and half 1 give −1..−0.75.
        if (sign < 0) {
            return low ? -half : -inner;
        }
        return low ? inner : half;
    }

    private Passage passage(double ox, double oy, double oz,
                            double sx, double sy, double sz, double ux, double uy, double uz,
                            double nx, double ny, double nz, double side0, double side1, double up0, double up1) {
        return new Passage(ox, oy, oz, sx, sy, sz, ux, uy, uz, nx, ny, nz, side0, side1, up0, up1);
    }

    /** Vertical strip from the origin along (dx, dz), facing (nx, nz). */
    private Passage ray(double dx, double dz, double nx, double nz) {
        // The strip runs width units along (dx, dz) from the origin and reaches from one unit
        // below the origin up to height.
        return passage(originX, originY, originZ, dx, 0, dz, 0, 1, 0, nx, 0, nz, 0, width, -1, height);
    }

    /** The opening in one side face of a cube, facing out through {@code exit}. */
    private Passage face(int exit) {
        double half = width * 0.5;
        double bar = frame;
        double inner = half - bar;
        double ex;
        double ez;
        double px;
        double pz;
        switch (exit) {
            // The exit order must match exitAxis(): 0 forward, 1 −side, 2 −normal, 3 +side.
            case 1 -> { ex = -sideX; ez = -sideZ; px = normalX; pz = normalZ; }
            case 2 -> { ex = -normalX; ez = -normalZ; px = sideX; pz = sideZ; }
            case 3 -> { ex = sideX; ez = sideZ; px = normalX; pz = normalZ; }
            default -> { ex = normalX; ez = normalZ; px = sideX; pz = sideZ; }
        }
        // The face plane runs through the middle of the side bars. Its opening spans between the
        // columns and between the two rings.
        double reach = half - bar * 0.5;
        return passage(originX + ex * reach, originY, originZ + ez * reach,
                px, 0, pz, 0, 1, 0, ex, 0, ez, -inner, inner, bar, height - bar);
    }

    private List<Passage> elementStages() {
        double lx = sideX;
        double lz = sideZ;
        double fx = normalX;
        double fz = normalZ;
        // Variants other than 0 mirror the passes to the other side of the pole.
        int sign = passSign();
        return switch (kind) {
            // Three rays around the pole in turn.
            case FLAG -> List.of(ray(-lx * sign, -lz * sign, fx, fz),
                    ray(fx, fz, lx * sign, lz * sign),
                    ray(lx * sign, lz * sign, -fx, -fz));
            case CUBE -> {
                // Down through the top, then out through the face chosen by the variant.
                double half = width * 0.5;
                double inner = half - frame;
                // Sits at mid-thickness of the top ring. Its normal is −Y, so flying downwards is
                // the forward direction; its up axis is horizontal.
                Passage top = passage(originX, originY + height - frame * 0.5, originZ,
                        lx, 0, lz, fx, 0, fz, 0, -1, 0, -inner, inner, -inner, inner);
                yield List.of(top, face(variant));
            }
            case POLE -> List.of(ray(lx * sign, lz * sign, fx, fz));
            case GATE_POLE, FREEFORM, GATE -> List.of();
        };
    }

    /** Passages that must not be crossed during {@code stage}. */
    private List<Passage> elementFouls(int stage) {
        int sign = passSign();
        return switch (kind) {
            // Crossing forward through the strip on the side where the last ray lies is a foul.
            // The last stage crosses that same strip backwards.
            case FLAG -> List.of(ray(sideX * sign, sideZ * sign, normalX, normalZ));
            case CUBE -> {
                List<Passage> faces = new ArrayList<>(4);
                for (int exit = 0; exit < 4; exit++) {
                    // At stage 0 all four faces are fouls, so the cube must be entered through the
                    // top first. Afterwards only the chosen exit face is allowed.
                    if (stage == 0 || exit != variant) {
                        faces.add(face(exit));
                    }
                }
                yield faces;
            }
            // The foul strip lies on the opposite side of the pole from the stage ray.
            case POLE -> List.of(ray(-sideX * sign, -sideZ * sign, normalX, normalZ));
            case GATE_POLE, FREEFORM, GATE -> List.of();
        };
    }

    /** Points to fly through, with the direction to fly at each. */
    public List<Waypoint> waypoints() {
        double lx = sideX;
        double lz = sideZ;
        double fx = normalX;
        double fz = normalZ;
        double t = frame * 0.5;
        int sign = passSign();
        return switch (kind) {
            case FLAG -> {
                // Example: width 4 and frame 0.2 give r = 0.1 + 1.4 = 1.5. The width share is
                // clamped to 1..2.2.
                double r = t + Math.max(1, Math.min(2.2, width * 0.35));
                double y = originY + lineHeight(height, 0.45);
                yield List.of(
                        new Waypoint(originX - lx * sign * r, y, originZ - lz * sign * r, fx, 0, fz),
                        new Waypoint(originX + fx * r, y, originZ + fz * r, lx * sign, 0, lz * sign),
                        new Waypoint(originX + lx * sign * r, y, originZ + lz * sign * r, -fx, 0, -fz));
            }
            case CUBE -> {
                double ex = exitX();
                double ez = exitZ();
                double half = width * 0.5;
                double middle = originY + height * 0.45;
                // First one unit above the top, heading down, then half a width out through the
                // exit face at 45% height.
                yield List.of(
                        new Waypoint(originX, originY + height + 1.0, originZ, 0, -1, 0),
                        new Waypoint(originX + ex * half, middle, originZ + ez * half, ex, 0, ez));
            }
            case POLE -> {
                // The width share is clamped to 0.8..2.0.
                double r = t + Math.max(0.8, Math.min(2.0, width * 0.35));
                double y = originY + lineHeight(height, 0.5);
                yield List.of(new Waypoint(originX + lx * sign * r, y, originZ + lz * sign * r, fx, 0, fz));
            }
            case FREEFORM, GATE_POLE, GATE ->
                List.of(new Waypoint(centerX, centerY, centerZ, normalX, normalY, normalZ));
        };
    }

    private static double lineHeight(double height, double share) {
        // Clamps height times share to 0.6..max(0.6, height − 0.4). Height 3 at 0.45 gives 1.35;
        // height 1 gives 0.6.
        double top = Math.max(0.6, height - 0.4);
        return Math.max(0.6, Math.min(top, height * share));
    }
}
