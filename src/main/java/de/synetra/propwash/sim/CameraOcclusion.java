package de.synetra.propwash.sim;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.video.FisheyeLens;

import java.util.Arrays;

/**
 * Percentage of the camera image covered by the four rotor discs of an FPV rig,
 * either for an ideal rectilinear camera or for a fisheye render of it.
 */
public final class CameraOcclusion {

    /** Default camera horizontal FoV in degrees. */
    public static final double DEFAULT_FOV_DEG = 120.0;

    /** Default render aspect, 16:9. */
    public static final double ASPECT = 16.0 / 9.0;

    /** Rasterised rows for the rectilinear camera plane. */
    public static final int ROWS = 1080;

    /** Row count for the per-pixel fisheye estimate. */
    public static final int FISHEYE_ROWS = 180;

    /** Half-width tangent large enough to leave the view unclipped. */
    private static final double UNBOUNDED = 1e9;

    /** Nearest disc depth taken into account, mm; closer discs are skipped. */
    static final double MIN_DEPTH_MM = 0.25;

    private CameraOcclusion() { }

    /** Occlusion of a build's own rig and camera at the default render aspect. */
    public static double percent(DroneBuild build) {
        var rig = FpvRig.of(build);
        return percent(rig, rig.tiltDeg(), rig.horizontalFovDeg(), ASPECT, ROWS);
    }

    /**
     * Occluded percentage of the image of a rectilinear camera with the given
     * horizontal FoV and aspect, tilted up by {@code tiltDeg}. Non-finite or
     * out-of-range inputs fall back to the defaults.
     *
     * <p>Each image row is intersected with every disc in closed form, and the
     * covered part of the row is the union of the resulting intervals.</p>
     */
    public static double percent(FpvRig rig, double tiltDeg, double horizontalFovDeg,
                                 double aspect, int rows) {
        // FoV is clamped to 1..179 degrees so the half-angle tangent stays finite and positive; a
        // non-finite FoV uses 120.
        double hFov = Double.isFinite(horizontalFovDeg)
                ? SimMath.clamp(horizontalFovDeg, 1.0, 179.0) : DEFAULT_FOV_DEG;
        // An aspect at or below 1e-3, or a non-finite one, falls back to 16:9, so the division by
        // it in tanV stays finite.
        double asp = Double.isFinite(aspect) && aspect > 1e-3 ? aspect : ASPECT;
        // Zero or negative row counts become one row, so the average below never divides by zero.
        int nRows = Math.max(1, rows);
        double tanH = Math.tan(Math.toRadians(hFov) / 2.0);
        // For example, 120 degrees gives tanH ≈ 1.732, and at 16:9 tanV ≈ 0.974.
        double tanV = tanH / asp;
        double tilt = Math.toRadians(Double.isFinite(tiltDeg) ? tiltDeg : 0.0);
        double ct = Math.cos(tilt);
        double st = Math.sin(tilt);

        // Disc centers relative to the lens, rotated by the camera tilt.
        double[] lens = rig.lensMm();
        double[][] cams = new double[4][];
        for (int i = 0; i < 4; i++) {
            double[] d = rig.discCenterMm(i);
            double px = d[0] - lens[0], py = d[1] - lens[1], pz = d[2] - lens[2];
            // This rotates about the camera x axis by the tilt, leaving x unchanged.
            cams[i] = new double[]{px, py * ct + pz * st, -py * st + pz * ct};
        }
        // This is the same rotation applied to (0, 1, 0), so the discs lie in the rig's x-z plane.
        double ny = ct, nz = -st;           // disc normal in the camera frame
        double rO = rig.radiusMm(), rH = rig.hubRadiusMm();

        double[] lo = new double[16];       // up to 4 discs x 2 intervals
        double[] hi = new double[16];
        double sum = 0;
        for (int r = 0; r < nRows; r++) {
            // v is sampled at pixel centres, so the outermost rows stop half a row short of ±tanV.
            double v = (1.0 - 2.0 * (r + 0.5) / nRows) * tanV;   // top row first
            int n = 0;
            for (double[] c : cams) {
                n = rowIntervals(c, ny, nz, v, rO, rH, tanH, lo, hi, n);
            }
            // Intervals are clipped to ±tanH, so each row adds a covered fraction between 0 and 1.
            sum += union(lo, hi, n) / (2.0 * tanH);
        }
        return 100.0 * sum / nRows;
    }

    /** Fisheye occlusion with the default lens strength of 0.8. */
    public static double fisheyePercent(FpvRig rig, double tiltDeg, double horizontalFovDeg,
                                        double aspect, int rows) {
        return fisheyePercent(rig, tiltDeg, horizontalFovDeg, aspect, rows, 0.8);
    }

    /**
     * Occluded percentage for the same rig and camera, seen through a
     * {@link FisheyeLens} of the given strength. Every pixel is mapped back to
     * its view direction and tested against the discs; pixels outside the
     * lens count as open but still belong to the frame.
     */
    public static double fisheyePercent(FpvRig rig, double tiltDeg, double horizontalFovDeg,
                                        double aspect, int rows, double fisheyeStrength) {
        double hFov = Double.isFinite(horizontalFovDeg)
                ? SimMath.clamp(horizontalFovDeg, 1.0, 179.0) : DEFAULT_FOV_DEG;
        double asp = Double.isFinite(aspect) && aspect > 1e-3 ? aspect : ASPECT;
        int nRows = Math.max(1, rows);
        // For example, 180 rows at 16:9 give 320 columns.
        int nCols = Math.max(1, (int) Math.round(nRows * asp));
        var lens = FisheyeLens.of(hFov, fisheyeStrength, nCols, nRows, nCols, nRows);

        double tilt = Math.toRadians(Double.isFinite(tiltDeg) ? tiltDeg : 0.0);
        double ct = Math.cos(tilt), st = Math.sin(tilt);

        double[] equ = rig.lensMm();
        double[][] cams = new double[4][];
        for (int i = 0; i < 4; i++) {
            double[] d = rig.discCenterMm(i);
            double px = d[0] - equ[0], py = d[1] - equ[1], pz = d[2] - equ[2];
            cams[i] = new double[]{px, py * ct + pz * st, -py * st + pz * ct};
        }
        double rO = rig.radiusMm(), rH = rig.hubRadiusMm();

        double[] lo = new double[16];       // up to 4 discs x 2 intervals
        double[] hi = new double[16];
        long blocked = 0;
        double[] d = new double[2];
        for (int r = 0; r < nRows; r++) {
            // Pixel-centre offsets from the image centre, with py growing upward and px growing to
            // the right.
            double py = nRows * 0.5 - (r + 0.5);
            for (int c = 0; c < nCols; c++) {
                double px = c + 0.5 - nCols * 0.5;
                if (!lens.covers(px, py) || !lens.tangentAt(px, py, d)) {
                    continue;           // off-lens: nothing there to occlude
                }
                // d = {horizontal tangent, vertical tangent} of the pixel's view ray.
                int n = 0;
                for (double[] disc : cams) {
                    // Clipping is effectively disabled because the pixel's own horizontal tangent
                    // is tested next, and fisheye tangents can exceed the rectilinear tanH.
                    n = rowIntervals(disc, ct, -st, d[1], rO, rH, UNBOUNDED, lo, hi, n);
                }
                for (int k = 0; k < n; k++) {
                    // Break on the first hit so pixels under overlapping discs count once.
                    if (d[0] >= lo[k] && d[0] <= hi[k]) {
                        blocked++;
                        break;
                    }
                }
            }
        }
        // Off-lens pixels stay in the denominator.
        return 100.0 * blocked / ((double) nRows * nCols);
    }

    /**
     * Appends the horizontal tangent intervals where one disc (the annulus
     * between hub and outer radius) covers the view row at vertical tangent
     * {@code v}, clipped to ±{@code tanH}. {@code cam} is the disc center
     * relative to the lens, {@code ny}/{@code nz} the disc normal.
     */
    private static int rowIntervals(double[] cam, double ny, double nz, double v,
                                    double rO, double rH, double tanH,
                                    double[] lo, double[] hi, int n) {
        double aa = 1.0 + v * v;
        double an = ny + v * nz;
        double denom = aa - an * an;
        // Both tests detect the row direction (1, v) being parallel to the disc normal; with a
        // unit normal, denom equals the square of the first term.
        if (Math.abs(nz - v * ny) < 1e-12 || Math.abs(denom) < 1e-15) {
            return n;                       // degenerate geometry: skip
        }
        // a and b place the point on the row line nearest the disc centre.
        double um = cam[1] * ny + cam[2] * nz;
        double a = -an * um / denom;
        double b = aa * um / denom;
        double depth = -(a * v + b * nz);
        // Discs nearer than 0.25 mm or behind the lens are dropped, which also keeps the division
        // by depth away from zero.
        if (depth < MIN_DEPTH_MM) {
            return n;                       // too close to or behind the lens
        }
        double ax = a + b * ny - cam[1], az = a * v + b * nz - cam[2];
        double rr = ax * ax + az * az;      // squared distance of the row line to the center
        // The row line runs along camera x at a single depth, so sqrt(cap) is the half-chord. For
        // example, rO = 64 and rr = 0 give a chord of ±64 mm.
        double capO = rO * rO - rr, capH = rH * rH - rr;

        if (capO <= 0.0) {
            return n;                       // row misses the disc
        }
        double sO = Math.sqrt(capO);
        double sH = capH > 0.0 ? Math.sqrt(capH) : 0.0;
        // When the row also cuts the hub, only the two outer-ring segments are covered. Otherwise
        // the whole chord is.
        if (capH > 0.0) {
            n = interval(cam[0] - sO, cam[0] - sH, depth, tanH, lo, hi, n);
            n = interval(cam[0] + sH, cam[0] + sO, depth, tanH, lo, hi, n);
        } else {
            n = interval(cam[0] - sO, cam[0] + sO, depth, tanH, lo, hi, n);
        }
        return n;
    }

    /** One disc segment projected at the given depth, clipped to the FoV. */
    private static int interval(double x0, double x1, double depth, double tanH,
                                double[] lo, double[] hi, int n) {
        double l = Math.max(x0 / depth, -tanH);
        double h = Math.min(x1 / depth, tanH);
        // Segments clipped to nothing, or with zero length, are not appended.
        if (h > l) {
            lo[n] = l;
            hi[n] = h;
            return n + 1;
        }
        return n;
    }

    /** Summed length of the union of {@code n} intervals (one pixel row). */
    private static double union(double[] lo, double[] hi, int n) {
        if (n == 0) {
            return 0;
        }
        if (n == 1) {
            return hi[0] - lo[0];
        }
        Integer[] o = new Integer[n];
        for (int i = 0; i < n; i++) {
            o[i] = i;
        }
        // Sort the indices by lower bound, then sweep-merge. For example, [0,2], [1,3], [5,6]
        // gives 3 + 1 = 4.
        Arrays.sort(o, (x, y) -> Double.compare(lo[x], lo[y]));
        double sum = 0, bl = lo[o[0]], bh = hi[o[0]];
        for (int k = 1; k < n; k++) {
            int i = o[k];
            // Only a strict gap starts a new block, so intervals that touch are merged.
            if (lo[i] > bh) {
                sum += bh - bl;
                bl = lo[i];
                bh = hi[i];
            } else {
                bh = Math.max(bh, hi[i]);
            }
        }
        return sum + bh - bl;
    }
}
