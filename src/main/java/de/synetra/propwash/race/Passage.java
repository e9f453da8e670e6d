package de.synetra.propwash.race;

import org.jspecify.annotations.Nullable;

/**
 * A gate reduced to the plane it is passed through.
 *
 * <p>Crossing detection is the sign change of the signed distance to the
 * plane; the opening is a rectangle on the plane, optionally narrowed to a
 * region of cells.
 *
 * @param ox    origin X component: a point on the plane
 * @param oy    origin Y component
 * @param oz    origin Z component
 * @param sx    side axis X component: across the opening
 * @param sy    side axis Y component
 * @param sz    side axis Z component
 * @param ux    up axis X component
 * @param uy    up axis Y component
 * @param uz    up axis Z component
 * @param nx    plane normal X component: forward through the gate
 * @param ny    plane normal Y component
 * @param nz    plane normal Z component
 * @param side0 lower bound of the opening along the side axis
 * @param side1 upper bound of the opening along the side axis
 * @param up0   lower bound of the opening along the up axis
 * @param up1   upper bound of the opening along the up axis
 * @param cells the cells of the opening, counted from its lower corner, or
 *              {@code null} when the whole rectangle is open
 */
public record Passage(
        double ox,
        double oy,
        double oz,
        double sx,
        double sy,
        double sz,
        double ux,
        double uy,
        double uz,
        double nx,
        double ny,
        double nz,
        double side0,
        double side1,
        double up0,
        double up1,
        @Nullable FreeformRegion cells
) {

    /** Returned by {@link #crossing} when the segment does not pass through. */
    public static final double NONE = -1.0;

    public Passage(
            double ox,
            double oy,
            double oz,
            double sx,
            double sy,
            double sz,
            double ux,
            double uy,
            double uz,
            double nx,
            double ny,
            double nz,
            double side0,
            double side1,
            double up0,
            double up1
    ) {
        this(ox, oy, oz, sx, sy, sz, ux, uy, uz, nx, ny, nz, side0, side1, up0, up1, null);
    }

    /**
     * Signed distance to the plane along the normal: zero in the plane,
     * negative behind the gate, positive in front of it.
     */
    public double distance(double x, double y, double z) {
        // Scaled by the normal's length; it is a distance in blocks only when the normal has unit
        // length.
        return (x - ox) * nx + (y - oy) * ny + (z - oz) * nz;
    }

    /**
     * Coordinate along the side axis, measured from the origin. up() does the same along the up
     * axis.
     */
    public double side(double x, double y, double z) {
        return (x - ox) * sx + (y - oy) * sy + (z - oz) * sz;
    }

    public double up(double x, double y, double z) {
        return (x - ox) * ux + (y - oy) * uy + (z - oz) * uz;
    }

    /** Whether a plane coordinate lies inside the opening. */
    @SuppressWarnings("SuspiciousNameCombination")
    public boolean inside(double side, double up) {
        FreeformRegion cells = this.cells;
        if (cells != null) {
            // With cells, the bounds are half-open so floor maps each point to one cell. For
            // example, side0 2 and side 3.7 give column 1. Without cells, points on the rim are
            // outside.
            return side >= this.side0 && side < this.side1 && up >= this.up0 && up < this.up1
                    && cells.contains((int) Math.floor(side - this.side0), (int) Math.floor(up - this.up0));
        }

        return side > this.side0 && side < this.side1
                && up > this.up0 && up < this.up1;
    }

    /**
     * The fraction of the segment at which it crosses the plane through the
     * opening, or {@link #NONE} when it does not cross it that way.
     *
     * @param forward whether the pass must go along the normal; {@code false}
     *                checks for a pass against it
     */
    public double crossing(
            double x0, double y0, double z0,
            double x1, double y1, double z1,
            boolean forward
    ) {
        double d0 = distance(x0, y0, z0);
        double d1 = distance(x1, y1, z1);
        // One end must be strictly on the start side, while the far end may lie on the plane. A
        // segment ending on the plane counts, and the next one starting there does not, so one
        // pass is not counted twice.
        boolean crosses = forward ? d0 < 0.0 && d1 >= 0.0 : d0 > 0.0 && d1 <= 0.0;
        if (!crosses) {
            return NONE;
        }

        // Linear between the two ends of the segment.
        double t = d0 / (d0 - d1);

        // t lies in (0, 1]. For example, d0 -1 and d1 3 give t 0.25. The denominator cannot be
        // zero, because d0 is nonzero and d1 is on the other side or on the plane.
        double x = x0 + (x1 - x0) * t;
        double y = y0 + (y1 - y0) * t;
        double z = z0 + (z1 - z0) * t;

        return inside(side(x, y, z), up(x, y, z)) ? t : NONE;
    }

    /** The X coordinate of the opening's centre. */
    public double centerX() {
        // Midpoints of both ranges, mapped back through the axes. For example, side0 -1 and side1
        // 3 give side 1. centerY and centerZ repeat this per component.
        double side = (this.side0 + this.side1) * 0.5D;
        double up = (this.up0 + this.up1) * 0.5D;

        return this.ox + this.sx * side + this.ux * up;
    }

    public double centerY() {
        double side = (this.side0 + this.side1) * 0.5D;
        double up = (this.up0 + this.up1) * 0.5D;

        return this.oy + this.sy * side + this.uy * up;
    }

    public double centerZ() {
        double side = (this.side0 + this.side1) * 0.5D;
        double up = (this.up0 + this.up1) * 0.5D;

        return this.oz + this.sz * side + this.uz * up;
    }
}
