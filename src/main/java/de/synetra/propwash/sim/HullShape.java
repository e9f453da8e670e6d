package de.synetra.propwash.sim;

/** World-space vertices of the 12-point hull, and the vertices lying within CONTACT_BAND of
 *  the lowest one along a given direction, with their centroid. */
final class HullShape {
    static final double CONTACT_BAND = 0.003;

    /**
     * Offsets from the body origin in world orientation, not world positions.
     */
    final double[] wx = new double[12];
    final double[] wy = new double[12];
    final double[] wz = new double[12];
    final boolean[] inContact = new boolean[12];
    double contactX, contactY, contactZ; //centroid of the vertices in the contact band

    void update(AirframeSpec p, RigidBody b) {
        for (int k = 0; k < 12; ++k) {
            double x = p.hullX(k), y = p.hullY(k), z = p.hullZ(k);
            wx[k] = b.r00 * x + b.r01 * y + b.r02 * z;
            wy[k] = b.r10 * x + b.r11 * y + b.r12 * z;
            wz[k] = b.r20 * x + b.r21 * y + b.r22 * z;
        }
    }

    /** Band projection for the unit direction (nx,ny,nz): per-point flags + the
     *  contact centroid. Flags and centroid are fully overwritten on each call. */
    void contact(double nx, double ny, double nz) {
        // Lowest projection onto the direction.
        double min = Double.POSITIVE_INFINITY;
        for (int k = 0; k < 12; ++k) {
            double d = wx[k] * nx + wy[k] * ny + wz[k] * nz;
            if (d < min) min = d;
        }
        double sx = 0, sy = 0, sz = 0;
        int count = 0;
        for (int k = 0; k < 12; ++k) {
            double d = wx[k] * nx + wy[k] * ny + wz[k] * nz;
            // The 3 mm band lets vertices that lie nearly on one plane count together, as when
            // resting flat.
            boolean in = d <= min + CONTACT_BAND;
            inContact[k] = in;
            if (in) { sx += wx[k]; sy += wy[k]; sz += wz[k]; ++count; }
        }
        // The vertex that set min always passes, so count is at least 1 for finite coordinates.
        contactX = sx / count;
        contactY = sy / count;
        contactZ = sz / count;
    }
}
