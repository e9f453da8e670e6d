package de.synetra.propwash.zone;

import com.mojang.serialization.Codec;

import java.util.List;

/**
 * A zone's place in the world.
 *
 * <p>An axis-aligned box given by two corners, sorted so that every minimum is
 * at most its maximum. A cylinder uses the same box: its radius is half the
 * smaller horizontal size.</p>
 *
 * <p>Coordinates are double so a zone can be drawn from a position that stands
 * between two blocks.</p>
 */
public record ZoneBox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    public static final Codec<ZoneBox> CODEC = Codec.DOUBLE.listOf(6, 6).xmap(
        list -> new ZoneBox(list.get(0), list.get(1), list.get(2), list.get(3), list.get(4), list.get(5)),
        box -> List.of(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ)
    );

    /**
     * Corners may come in any order; each axis is re-sorted so min is at most max.
     */
    public ZoneBox {
        double ax = Math.min(minX, maxX);
        double ay = Math.min(minY, maxY);
        double az = Math.min(minZ, maxZ);
        double bx = Math.max(minX, maxX);
        double by = Math.max(minY, maxY);
        double bz = Math.max(minZ, maxZ);
        minX = ax;
        minY = ay;
        minZ = az;
        maxX = bx;
        maxY = by;
        maxZ = bz;
    }

    /** Whole blocks from two bound corners; the extreme block is included. */
    public static ZoneBox blocks(int x1, int y1, int z1, int x2, int y2, int z2) {
        return new ZoneBox(
            Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
            Math.max(x1, x2) + 1D, Math.max(y1, y2) + 1D, Math.max(z1, z2) + 1D
        );
    }

    /** Floor-standing cylinder: centre column, one radius and one height. */
    public static ZoneBox cylinder(double centerX, double bottomY, double centerZ, double radius, double height) {
        return new ZoneBox(
            centerX - radius, bottomY, centerZ - radius,
            centerX + radius, bottomY + height, centerZ + radius
        );
    }

    /** Floor-standing box: footprint centred on a column, three sizes. */
    public static ZoneBox around(double centerX, double bottomY, double centerZ, double sx, double sy, double sz) {
        return new ZoneBox(
            centerX - sx / 2D, bottomY, centerZ - sz / 2D,
            centerX + sx / 2D, bottomY + sy, centerZ + sz / 2D
        );
    }

    public double sizeX() {
        return maxX - minX;
    }

    public double sizeY() {
        return maxY - minY;
    }

    public double sizeZ() {
        return maxZ - minZ;
    }

    public double centerX() {
        return (minX + maxX) / 2D;
    }

    public double centerY() {
        return (minY + maxY) / 2D;
    }

    public double centerZ() {
        return (minZ + maxZ) / 2D;
    }

    /** The smaller horizontal half-size, used as a cylinder's radius. */
    public double radius() {
        // E.g. a footprint of 4 by 6 gives radius 2.
        return Math.min(sizeX(), sizeZ()) / 2D;
    }

    /** False if any component is NaN or infinite. */
    public boolean finite() {
        return Double.isFinite(minX) && Double.isFinite(minY) && Double.isFinite(minZ)
            && Double.isFinite(maxX) && Double.isFinite(maxY) && Double.isFinite(maxZ);
    }

    /**
     * Whether a point lies inside the shape, edges included. A cylinder is first
     * tested against the box, then against its horizontal circle.
     */
    public boolean contains(ZoneShape shape, double x, double y, double z) {
        // The cheap box test rejects most points before the circle test.
        if (y < minY || y > maxY || x < minX || x > maxX || z < minZ || z > maxZ) {
            return false;
        }
        if (shape == ZoneShape.BOX) {
            return true;
        }
        double dx = x - centerX();
        double dz = z - centerZ();
        double r = radius();
        // Squared comparison avoids a square root.
        return dx * dx + dz * dz <= r * r;
    }

    /**
     * Squared distance from a point to the shape, 0 inside. Y is always the
     * plain interval distance.
     */
    public double distanceSq(ZoneShape shape, double x, double y, double z) {
        double dy = y < minY ? minY - y : y > maxY ? y - maxY : 0D;
        if (shape == ZoneShape.CYLINDER) {
            double dx = x - centerX();
            double dz = z - centerZ();
            // Distance to the circle's rim, clamped to 0 inside it.
            double horizontal = Math.max(0D, Math.sqrt(dx * dx + dz * dz) - radius());
            return horizontal * horizontal + dy * dy;
        }
        double dx = x < minX ? minX - x : x > maxX ? x - maxX : 0D;
        double dz = z < minZ ? minZ - z : z > maxZ ? z - maxZ : 0D;
        return dx * dx + dy * dy + dz * dz;
    }

    /** A box moved as a whole, keeping its size. */
    public ZoneBox moved(double dx, double dy, double dz) {
        return new ZoneBox(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    /** A box of the given size starting at this one's minimum corner. */
    public ZoneBox sized(double sx, double sy, double sz) {
        // A negative size is re-sorted by the constructor, so the box then extends below the old
        // minimum.
        return new ZoneBox(minX, minY, minZ, minX + sx, minY + sy, minZ + sz);
    }

    /** This box with its horizontal span squared to the larger side, floor kept. */
    public ZoneBox squared() {
        double side = Math.max(sizeX(), sizeZ());
        // E.g. a 4 by 6 footprint becomes 6 by 6, widened by 1 on each side of X around the same
        // centre.
        return around(centerX(), minY, centerZ(), side, sizeY(), side);
    }
}
