package de.synetra.propwash.video.link;

import org.jspecify.annotations.Nullable;

/**
 * One ray's attenuation at 5.8 GHz, in dB, accumulated along a grid traversal.
 *
 * <p>Reused across rays to keep the hot path allocation-free.
 */
public final class RayLoss {
  private double linearDb;
  private double foliageMeters;
  private int cells;
  private double runMeters;
  private @Nullable RfMaterial run;

  public void reset() {
    linearDb = 0.0;
    foliageMeters = 0.0;
    cells = 0;
    runMeters = 0.0;
    run = null;
  }

  void add(RfMaterial material, double meters) {
    // Materials are compared by identity. The crossing loss is charged on any change of material,
    // and again after breakRun.
    if (material != run) {
      linearDb += material.dbPerCrossing();
      run = material;
      runMeters = 0.0;
    }
    // Foliage takes no per-meter linear loss. It is charged in totalDb from density-weighted
    // meters, so it never triggers reached().
    if (material.foliage()) {
      foliageMeters += meters * material.foliageDensity();
      return;
    }
    // Per-meter loss stops once the run passes the material's maximum run length.
    double counted = Math.max(0.0, Math.min(meters, material.maxRunMeters() - runMeters));
    // runMeters keeps growing past the cap, so later cells in the same run count nothing.
    runMeters += meters;
    linearDb += counted * material.dbPerMeter();
  }

  /** End the current material run, so the next material entered pays its crossing again. */
  void breakRun() {
    run = null;
  }

  /** Count one traversed cell. */
  void countCell() {
    cells++;
  }

  /** Crossing and per-meter loss so far, without foliage. */
  public double linearDb() {
    return linearDb;
  }

  /** Density-weighted meters of foliage crossed so far. */
  public double foliageMeters() {
    return foliageMeters;
  }

  /** Grid cells this ray has traversed. */
  public int cells() {
    return cells;
  }

  /** Total attenuation including foliage, never below 0 and at most {@code capDb}. */
  public double totalDb(double capDb) {
    double total = linearDb + FoliageLoss.db(foliageMeters);
    // Written as !(total > 0) so that NaN also maps to 0.
    if (!(total > 0.0)) {
      return 0.0;
    }
    return Math.min(total, capDb);
  }

  /** Whether the accumulated linear loss already reaches the cap. */
  public boolean reached(double capDb) {
    // Only linear loss is checked. Foliage can push totalDb to the cap without stopping the
    // traversal.
    return linearDb >= capDb;
  }
}
