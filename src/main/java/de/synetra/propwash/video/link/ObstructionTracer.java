package de.synetra.propwash.video.link;

/**
 * Amanatides & Woo grid traversal through a voxel world.
 *
 * <p>A block {@code b} occupies {@code [b, b+1]^3}.
 */
public final class ObstructionTracer {
  /** Cells one segment may visit; beyond this the segment stops, keeping its loss so far. */
  public static final int MAX_STEPS = 4096;

  /** Shorter chords through a cell count as no obstruction. */
  private static final double MIN_METERS = 1.0e-6;

  private ObstructionTracer() {}

  /** Loss along the straight segment, capped at {@code capDb}. */
  public static double traceDb(
      double x0, double y0, double z0, double x1, double y1, double z1, World world, double capDb) {
    RayLoss ray = new RayLoss();
    segment(x0, y0, z0, x1, y1, z1, world, ray, capDb);
    return ray.totalDb(capDb);
  }

  /**
   * Loss along a polyline of {@code count} points, accumulated into {@code out}.
   *
   * <p>Runs are kept across the seams. Returns early once the cap is reached.
   */
  public static void trace(
      double[] points, int count, World world, RayLoss out, double capDb) {
    // With fewer than two points nothing is traced.
    for (int p = 0; p + 1 < count; p++) {
      int a = 3 * p;
      int b = a + 3;
      segment(points[a], points[a + 1], points[a + 2], points[b], points[b + 1],
          points[b + 2], world, out, capDb);
      // Once the linear loss reaches the cap, the remaining segments are skipped.
      if (out.reached(capDb)) {
        return;
      }
    }
  }

  /** Accumulate one straight segment into {@code out}, stopping early once capped. */
  static void segment(
      double ax, double ay, double az, double bx, double by, double bz, World world, RayLoss out,
      double capDb) {
    double dx = bx - ax;
    double dy = by - ay;
    double dz = bz - az;
    double lengthM = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // Degenerate or non-finite segments add no loss and count no cells.
    if (lengthM <= 1.0e-9 || !Double.isFinite(lengthM) || !Double.isFinite(ax) || !Double.isFinite(ay) || !Double.isFinite(az)) {
      return;
    }

    // A block b spans [b, b+1], so floor gives the cell that holds the start point.
    int cx = floor(ax), cy = floor(ay), cz = floor(az);
    int stepX = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
    int stepY = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
    int stepZ = dz > 0 ? 1 : (dz < 0 ? -1 : 0);

    // Parametric step per cell, and parametric distance (in [0,1]) to the next cell boundary, on each axis.
    double tDeltaX = stepX != 0 ? Math.abs(1.0 / dx) : Double.POSITIVE_INFINITY;
    double tDeltaY = stepY != 0 ? Math.abs(1.0 / dy) : Double.POSITIVE_INFINITY;
    double tDeltaZ = stepZ != 0 ? Math.abs(1.0 / dz) : Double.POSITIVE_INFINITY;
    double tMaxX = boundary(ax, cx, stepX, dx);
    double tMaxY = boundary(ay, cy, stepY, dy);
    double tMaxZ = boundary(az, cz, stepZ, dz);

    double tPrev = 0.0;
    // MAX_STEPS bounds one segment. A longer segment keeps only the loss gathered so far.
    for (int i = 0; i < MAX_STEPS; i++) {
      // tNext is capped at 1, so the final cell's chord ends at the segment's end point.
      double tNext = Math.min(Math.min(tMaxX, tMaxY), Math.min(tMaxZ, 1.0));
      // When a ray passes exactly through an edge or corner, two tMax values are equal. The
      // zero-length step this produces is neither counted nor allowed to break the run.
      if (tNext > tPrev) {
        out.countCell();
        Medium medium = world.medium(cx, cy, cz);
        if (medium.empty()) {
          // An empty cell ends the run, so re-entering the same material pays its crossing loss
          // again.
          out.breakRun();
        } else {
          double[] boxes = medium.boxes();
          // If boxes is null, the whole cell is solid. Chords are parametric lengths scaled to
          // meters by lengthM.
          double chord = boxes == null
              ? (tNext - tPrev) * lengthM
              : insideBoxes(boxes, cx, cy, cz, ax, ay, az, dx, dy, dz, tPrev, tNext)
                  * lengthM;
          if (chord > MIN_METERS) {
            out.add(medium.material(), chord);
            if (out.reached(capDb)) {
              return;
            }
          } else {
            out.breakRun();
          }
        }
      }
      if (tNext >= 1.0) {
        return;
      }
      tPrev = tNext;
      // Ties step X first, then Y, one axis per iteration.
      if (tMaxX <= tMaxY && tMaxX <= tMaxZ) {
        cx += stepX;
        tMaxX += tDeltaX;
      } else if (tMaxY <= tMaxZ) {
        cy += stepY;
        tMaxY += tDeltaY;
      } else {
        cz += stepZ;
        tMaxZ += tDeltaZ;
      }
    }
  }

  /**
   * Parametric length of {@code [t0, t1]} that the segment spends inside the boxes, given as six
   * cell-relative bounds (min x, y, z, then max x, y, z) per box.
   */
  static double insideBoxes(
      double[] boxes,
      int cx, int cy, int cz,
      double ax, double ay, double az,
      double dx, double dy, double dz,
      double t0, double t1) {
    double total = 0.0;
    // A trailing group of fewer than six values is ignored.
    for (int base = 0; base + 5 < boxes.length; base += 6) {
      double lo = t0, hi = t1;
      // Axes the segment is parallel to must sit inside the slab or miss it outright.
      if (Math.abs(dx) < 1.0e-12) {
        if (ax < cx + boxes[base] || ax > cx + boxes[base + 3]) {
          continue;
        }
      } else {
        // This is a slab test. min/max orders the two hits, so a negative direction works the same
        // way.
        double ta = (cx + boxes[base] - ax) / dx;
        double tb = (cx + boxes[base + 3] - ax) / dx;
        lo = Math.max(lo, Math.min(ta, tb));
        hi = Math.min(hi, Math.max(ta, tb));
      }
      if (Math.abs(dy) < 1.0e-12) {
        if (ay < cy + boxes[base + 1] || ay > cy + boxes[base + 4]) {
          continue;
        }
      } else {
        double ta = (cy + boxes[base + 1] - ay) / dy;
        double tb = (cy + boxes[base + 4] - ay) / dy;
        lo = Math.max(lo, Math.min(ta, tb));
        hi = Math.min(hi, Math.max(ta, tb));
      }
      if (Math.abs(dz) < 1.0e-12) {
        if (az < cz + boxes[base + 2] || az > cz + boxes[base + 5]) {
          continue;
        }
      } else {
        double ta = (cz + boxes[base + 2] - az) / dz;
        double tb = (cz + boxes[base + 5] - az) / dz;
        lo = Math.max(lo, Math.min(ta, tb));
        hi = Math.min(hi, Math.max(ta, tb));
      }
      if (hi > lo) {
        total += hi - lo;
      }
    }
    return total;
  }

  /** Parametric distance to the next grid boundary along one axis. */
  private static double boundary(double origin, int cell, int step, double delta) {
    if (step > 0) {
      // Example: origin 2.3, cell 2, delta 4 gives (3 - 2.3)/4 = 0.175.
      return (cell + 1 - origin) / delta;
    }
    if (step < 0) {
      // Example: origin 2.3, cell 2, delta -4 gives (2 - 2.3)/-4 = 0.075.
      return (cell - origin) / delta;
    }
    return Double.POSITIVE_INFINITY;
  }


  private static int floor(double v) {
    return (int) Math.floor(v);
  }

  @FunctionalInterface
  public interface World {
    Medium medium(int x, int y, int z);
  }
}
