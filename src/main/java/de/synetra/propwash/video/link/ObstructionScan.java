package de.synetra.propwash.video.link;

/**
 * Traces rays along the first Fresnel zone of a link and folds their losses into one attenuation.
 *
 * <p>The centreline is traced first, then a ladder of offset paths on each of four sides. Each
 * offset path bends away from the sightline along the whole length, scaled by sqrt(t(1-t)), so
 * its endpoints stay at the transmitter and receiver. A side stops early once two consecutive
 * outer samples are clear.
 *
 * <p>Every sample is capped at {@link #MAX_LOSS_DB}. The scan can be advanced in budgeted steps,
 * continuing where the previous call stopped.
 */
public final class ObstructionScan {
  /** The worst a single ray may count for, dB. */
  public static final double MAX_LOSS_DB = 60.0;

  /** Perpendicular directions per Fresnel sample, around the path. */
  public static final int SIDES = 4;

  /** The most rays one scan can trace. */
  public static final int MAX_RAYS = 1 + SIDES * FresnelCut.SAMPLES;

  /** The most values {@link #representativeLosses} writes: the centre plus one per side. */
  public static final int REPRESENTATIVE = 5;

  /** Which sample of a side's ladder stands for the whole side. */
  private static final int REPRESENTATIVE_SAMPLE = 2;

  /** Path parameters, denser near the ends. */
  private static final double[] T = {0.0, 0.02, 0.06, 0.13, 0.22, 0.34, 0.5, 0.66, 0.78, 0.87, 0.94, 0.98, 1.0};

  /** sqrt(t(1-t)) per parameter: the hump the swept offsets are scaled by. */
  private static final double[] SPINDLE = new double[T.length];

  static {
    for (int i = 0; i < T.length; i++) {
      SPINDLE[i] = Math.sqrt(T[i] * (1.0 - T[i]));
    }
  }

  private final double[] points = new double[3 * T.length];
  private final RayLoss ray = new RayLoss();
  private final double[][] sideLoss = new double[SIDES][FresnelCut.SAMPLES];
  private final double[][] sideAmplitude = new double[SIDES][FresnelCut.SAMPLES];
  private final int[] sideCount = new int[SIDES];
  private double centerLoss;

  private double ax, ay, az;
  private double bx, by, bz;
  private double rx, ry, rz;
  private double ux, uy, uz;
  private double scale;
  private boolean valid;

  private int side = SIDES;
  private int index;
  private boolean complete = true;
  private double lossDb;
  private long raysTraced;
  private int roundRays;
  private int roundCells;

  /** Begin a scan of the straight line between two points. */
  public void start(double fromX, double fromY, double fromZ, double toX, double toY, double toZ) {
    this.ax = fromX;
    this.ay = fromY;
    this.az = fromZ;
    this.bx = toX;
    this.by = toY;
    this.bz = toZ;
    double dx = toX - fromX;
    double dy = toY - fromY;
    double dz = toZ - fromZ;
    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
    // Side -1 marks the centreline as the next ray. complete is set false before the validity
    // check, so even a degenerate scan still passes through finish().
    valid = length > 1.0e-3 && Double.isFinite(length);
    for (int s = 0; s < SIDES; s++) {
      sideCount[s] = 0;
    }
    centerLoss = 0.0;
    side = -1;
    index = 0;
    complete = false;
    roundRays = 0;
    roundCells = 0;
    if (!valid) {
      return;
    }
    double fx = dx / length, fy = dy / length, fz = dz / length;
    // Any perpendicular direction will do; avoid one nearly parallel to the path.
    double px, py, pz;
    // This is f x (0,1,0) = (-fz, 0, fx), with length sqrt(1 - fy^2). If |fy| < 0.95 that length
    // is at least 0.31. Otherwise f x (1,0,0) is used, whose length is then at least 0.95, so the
    // division by pl never gets near zero.
    if (Math.abs(fy) < 0.95) {
      px = -fz;
      py = 0.0;
      pz = fx;
    } else {
      px = 0.0;
      py = fz;
      pz = -fy;
    }
    double pl = Math.sqrt(px * px + py * py + pz * pz);
    rx = px / pl;
    ry = py / pl;
    rz = pz / pl;
    // u = r x f. It is a unit vector because r and f are perpendicular unit vectors, so r, u and f
    // form an orthonormal frame.
    ux = ry * fz - rz * fy;
    uy = rz * fx - rx * fz;
    uz = rx * fy - ry * fx;
    // The first Fresnel radius at parameter t is sqrt(lambda*L*t(1-t)) = sqrt(lambda*L)*SPINDLE.
    // Multiplying by nu/sqrt(2) places every point at diffraction parameter nu along the whole
    // path. For L = 100 m, scale is about 1.61 m, so nu = 1 sits about 0.80 m off at the midpoint.
    scale = Math.sqrt(RadioBand.WAVELENGTH_M * length) / Math.sqrt(2.0);
  }

  /** Drop a finished or abandoned scan down to nothing. */
  public void clear() {
    complete = true;
    side = SIDES;
    lossDb = 0.0;
    centerLoss = 0.0;
    for (int s = 0; s < SIDES; s++) {
      sideCount[s] = 0;
    }
  }

  /**
   * Trace up to a budget of cells' worth of rays, continuing where the last call stopped.
   *
   * @param world shared read-only world view
   * @param cellBudget cells of work for this call
   * @return true once the whole scan is done and {@link #lossDb} is final
   */
  public boolean advance(ObstructionTracer.World world, int cellBudget) {
    if (complete) {
      return true;
    }
    if (!valid) {
      finish();
      return true;
    }
    int spent = 0;
    // The budget is soft: the last ray may overrun it. Every ray costs at least one cell, so the
    // loop always ends. A budget of zero or less traces nothing and returns false.
    while (!complete && spent < cellBudget) {
      spent += traceNext(world);
    }
    return complete;
  }

  /** Run the whole scan in one go. */
  public double evaluate(ObstructionTracer.World world) {
    advance(world, Integer.MAX_VALUE);
    return lossDb;
  }

  public boolean complete() {
    return complete;
  }

  /** Final combined attenuation, dB. Valid once {@link #complete()} is true. */
  public double lossDb() {
    return lossDb;
  }

  /** Rays traced in total. */
  public long raysTraced() {
    return raysTraced;
  }

  /** Rays traced since the last {@link #start}. */
  public int roundRays() {
    return roundRays;
  }

  public int roundCells() {
    return roundCells;
  }

  public double centerLossDb() {
    return centerLoss;
  }

  /** How many Fresnel samples side {@code side} actually filled before it stopped. */
  public int sideCount(int side) {
    return sideCount[side];
  }

  /** Attenuation of one swept sample. */
  public double sideLossDb(int side, int sample) {
    return sideLoss[side][sample];
  }

  /**
   * The centre loss, then one representative sample for each side that has any.
   *
   * @return how many values were written
   */
  public int representativeLosses(double[] out) {
    out[0] = centerLoss;
    int n = 1;
    for (int s = 0; s < SIDES; s++) {
      int count = sideCount[s];
      if (count > 0) {
        // If a side stopped before REPRESENTATIVE_SAMPLE, its last filled sample stands in. out
        // needs room for REPRESENTATIVE values.
        out[n++] = sideLoss[s][Math.min(REPRESENTATIVE_SAMPLE, count - 1)];
      }
    }
    return n;
  }

  /** Write the world point of Fresnel sample (side, nu) at every parameter in T to {@code out}. */
  public void samplePath(int side, double nu, double[] out) {
    // Sides 0 and 1 lie along r, and sides 2 and 3 along u. Even sides offset by +nu and odd sides
    // by -nu, so each pair faces opposite ways.
    double ex = side < SIDES / 2 ? rx : ux;
    double ey = side < SIDES / 2 ? ry : uy;
    double ez = side < SIDES / 2 ? rz : uz;
    double sign = side % 2 == 0 ? nu : -nu;
    for (int i = 0; i < T.length; i++) {
      double t = T[i];
      double swept = sign * scale * SPINDLE[i];
      out[3 * i] = ax + t * (bx - ax) + ex * swept;
      out[3 * i + 1] = ay + t * (by - ay) + ey * swept;
      out[3 * i + 2] = az + t * (bz - az) + ez * swept;
    }
  }

  public static int pathPoints() {
    return T.length;
  }

  /** Trace the next ray on the schedule: the centerline first, then round the sides. */
  private int traceNext(ObstructionTracer.World world) {
    if (side < 0) {
      centerLoss = traceSample(world, 0, 0.0);
      side = 0;
      index = 0;
      // The cost is at least 1 even for a ray that visits no cells, so a budgeted advance always
      // makes progress.
      return Math.max(1, ray.cells());
    }
    double nu = FresnelCut.radius(index);
    double loss = traceSample(world, side, nu);
    int cells = Math.max(1, ray.cells());
    sideLoss[side][index] = loss;
    index++;
    // sideCount is updated after every ray, so a partial scan's samples can be read between
    // advance calls.
    sideCount[side] = index;
    if (index >= FresnelCut.SAMPLES || stops(side, index)) {
      side++;
      index = 0;
      if (side >= SIDES) {
        finish();
      }
    }
    return cells;
  }

  /**
   * A side is finished once, at a radius of at least 0.75, its last two samples both measured no
   * loss.
   */
  private boolean stops(int side, int count) {
    // The latest sample must lie at radius 0.75 or beyond. Clear samples closer to the axis never
    // end a side.
    if (count < 2 || FresnelCut.radius(count - 1) < 0.75) {
      return false;
    }
    // totalDb never returns a negative value, so <= 0.0 means exactly clear.
    return sideLoss[side][count - 1] <= 0.0 && sideLoss[side][count - 2] <= 0.0;
  }

  private double traceSample(ObstructionTracer.World world, int side, double nu) {
    samplePath(side, nu, points);
    ray.reset();
    ObstructionTracer.trace(points, T.length, world, ray, MAX_LOSS_DB);
    raysTraced++;
    roundRays++;
    roundCells += ray.cells();
    return ray.totalDb(MAX_LOSS_DB);
  }

  /** Fold every sample into the combined loss and stop. */
  private void finish() {
    complete = true;
    side = SIDES;
    if (!valid) {
      lossDb = 0.0;
      return;
    }
    boolean clear = centerLoss <= 0.0;
    for (int s = 0; s < SIDES && clear; s++) {
      for (int i = 0; i < sideCount[s]; i++) {
        if (sideLoss[s][i] > 0.0) {
          clear = false;
          break;
        }
      }
    }
    if (clear) {
      // Nothing measured anywhere: report an exact zero.
      lossDb = 0.0;
      return;
    }
    for (int s = 0; s < SIDES; s++) {
      for (int i = 0; i < sideCount[s]; i++) {
        sideAmplitude[s][i] = FresnelCut.amplitude(sideLoss[s][i]);
      }
    }
    double center = FresnelCut.amplitude(centerLoss);
    // Opposite sides are paired: cutX uses the two sides along r and cutY the two along u.
    double cutX = FresnelCut.power(center, sideAmplitude[0], sideCount[0], sideAmplitude[1],
        sideCount[1]);
    double cutY = FresnelCut.power(center, sideAmplitude[2], sideCount[2], sideAmplitude[3],
        sideCount[3]);
    double power = FresnelCut.combine(cutX, cutY, center * center);
    // Clamped so the reported loss stays within [0, MAX_LOSS_DB], whatever the fold yields.
    lossDb = Math.clamp(FresnelCut.lossDb(power), 0.0, MAX_LOSS_DB);
  }
}
