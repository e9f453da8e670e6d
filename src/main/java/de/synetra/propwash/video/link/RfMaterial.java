package de.synetra.propwash.video.link;

/**
 * Block material tags mapped to their 5.8 GHz attenuation.
 */
public enum RfMaterial {
  /** Open air; charges nothing. */
  AIR(0.0, 0.0, 0.0),

  /** Tree canopy, charged through {@link FoliageLoss} by density-weighted length. */
  FOLIAGE(0.0, 0.0, 1.0),

  /** Smaller plants, charged as foliage at half density. */
  PLANT(0.0, 0.0, 0.5),

  /** Tree trunks and logs. */
  TRUNK(
      Wall.perMeter(12.0, Wall.WOOD),
      Wall.WOOD.interfaceLossDb(),
      0.0, 2.0),

  /** Dimension lumber and planks. */
  TIMBER(
      Wall.perMeter(4.5, Wall.WOOD),
      Wall.WOOD.interfaceLossDb(),
      0.0, 2.0),

  /** Brick and masonry. */
  MASONRY(
      Wall.perMeter(7.0, Wall.BRICK),
      Wall.BRICK.interfaceLossDb(),
      0.0, 2.0),

  /** Concrete. */
  CONCRETE(
      Wall.perMeter(9.0, Wall.CONCRETE),
      Wall.CONCRETE.interfaceLossDb(),
      0.0, 2.0),

  /** Soil and other medium-dry ground. */
  EARTH(
      Wall.perMeter(8.0, Wall.MEDIUM_DRY_GROUND),
      Wall.MEDIUM_DRY_GROUND.interfaceLossDb(),
      0.0),

  /** Sand, as very dry ground. */
  SAND(
      Wall.perMeter(8.0, Wall.VERY_DRY_GROUND),
      Wall.VERY_DRY_GROUND.interfaceLossDb(),
      0.0),

  /** Glass, charged once per crossing as a thin pane. */
  GLASS(
      0.0,
      Wall.GLASS.thinSlabLossDb(0.006, RadioBand.FREQUENCY_GHZ),
      0.0),

  /** Solid metal. */
  METAL(Wall.METAL.attenuationDbPerMeter(RadioBand.FREQUENCY_GHZ), 0.0, 0.0),

  /** Wire mesh and grilles, a flat loss per crossing. */
  METAL_MESH(0.0, Wall.METAL_MESH_DB, 0.0),

  /** Liquid water. */
  WATER(
      Wall.WATER.attenuationDbPerMeter(RadioBand.FREQUENCY_GHZ),
      Wall.WATER.interfaceLossDb(),
      0.0),

  /** Ice. */
  ICE(Wall.ICE.attenuationDbPerMeter(RadioBand.FREQUENCY_GHZ), Wall.ICE.interfaceLossDb(), 0.0),

  /** Dry snow. */
  SNOW(Wall.SNOW.attenuationDbPerMeter(RadioBand.FREQUENCY_GHZ), Wall.SNOW.interfaceLossDb(), 0.0),

  /** Fabric and other fibrous material. */
  CLOTH(
      Wall.perMeter(2.0, Wall.FIBRE),
      Wall.FIBRE.interfaceLossDb(),
      0.0, 2.0);

  /** Loss per meter inside this material, dB. */
  private final double dbPerMeter;

  /** Flat loss charged each time a ray enters this material, dB. */
  private final double dbPerCrossing;

  /** Foliage meters counted per meter of this material; zero for non-foliage materials. */
  private final double foliageDensity;

  /**
   * Length of a continuous run past which no further per-meter loss is charged; infinite for
   * uncapped materials.
   */
  private final double maxRunMeters;

  /**
   * The three-argument form leaves the run uncapped, so only the materials given a fourth argument
   * cap their run.
   */
  RfMaterial(double dbPerMeter, double dbPerCrossing, double foliageDensity) {
    this(dbPerMeter, dbPerCrossing, foliageDensity, Double.POSITIVE_INFINITY);
  }

  RfMaterial(
      double dbPerMeter, double dbPerCrossing, double foliageDensity, double maxRunMeters) {
    this.dbPerMeter = dbPerMeter;
    this.dbPerCrossing = dbPerCrossing;
    this.maxRunMeters = maxRunMeters;
    this.foliageDensity = foliageDensity;
  }

  public double dbPerMeter() {
    return dbPerMeter;
  }

  public double dbPerCrossing() {
    return dbPerCrossing;
  }

  public double maxRunMeters() {
    return maxRunMeters;
  }

  /** Whether this material caps its run. */
  public boolean wallScale() {
    // True for TRUNK, TIMBER, MASONRY, CONCRETE and CLOTH, the materials built with a 2 m run cap.
    return maxRunMeters < Double.POSITIVE_INFINITY;
  }

  public double foliageDensity() {
    return foliageDensity;
  }

  public boolean foliage() {
    // True only for FOLIAGE and PLANT. These take the foliage branch in RayLoss.add.
    return foliageDensity > 0.0;
  }

  /**
   * Loss of one block crossed straight through: the crossing plus one meter, or for foliage the
   * foliage loss of one block.
   */
  public double straightBlockDb() {
    // Because dbPerMeter is the block total minus the interface loss, a capped material crossed
    // straight through sums back to its block total. For example, TIMBER gives 4.5 dB when its
    // interface loss is at most 4.5 dB.
    return foliage() ? FoliageLoss.db(foliageDensity) : dbPerMeter + dbPerCrossing;
  }

  /** Per-block losses and dielectric models behind the material table. */
  public static final class Wall {
    /**
     * Per-block totals, dB, with the same values as the literals the material table passes to
     * perMeter.
     */
    public static final double LOG_BLOCK_DB = 12.0;
    public static final double PLANK_BLOCK_DB = 4.5;
    public static final double MASONRY_BLOCK_DB = 7.0;
    public static final double CONCRETE_BLOCK_DB = 9.0;
    public static final double GROUND_BLOCK_DB = 8.0;
    public static final double SAND_BLOCK_DB = 8.0;
    public static final double CLOTH_BLOCK_DB = 2.0;

    /** Longest run a capped material charges per-meter loss for, m. */
    public static final double MAX_WALL_RUN_M = 2.0;
    public static final double WINDOW_PANE_M = 0.006;
    public static final double PLANT_DENSITY = 0.5;
    public static final double METAL_MESH_DB = 6.0;

    public static final double WATER_CELSIUS = 15.0;
    public static final double ICE_CELSIUS = -5.0;
    public static final double SNOW_DENSITY = 0.3;

    public static final Dielectric WOOD =
        Dielectric.p2040(1.99, 0.0, 4.7e-3, 1.0718, RadioBand.FREQUENCY_GHZ);

    public static final Dielectric BRICK =
        Dielectric.p2040(3.91, 0.0, 23.8e-3, 0.16, RadioBand.FREQUENCY_GHZ);

    public static final Dielectric CONCRETE =
        Dielectric.p2040(5.24, 0.0, 46.2e-3, 0.7822, RadioBand.FREQUENCY_GHZ);

    public static final Dielectric GLASS =
        Dielectric.p2040(6.31, 0.0, 3.6e-3, 1.3394, RadioBand.FREQUENCY_GHZ);

    public static final Dielectric FIBRE =
        Dielectric.p2040(1.48, 0.0, 1.1e-3, 1.0750, RadioBand.FREQUENCY_GHZ);

    public static final Dielectric MEDIUM_DRY_GROUND =
        Dielectric.p2040(15.0, -0.1, 35.0e-3, 1.63, RadioBand.FREQUENCY_GHZ);

    /** Low-moisture desert sand. */
    public static final Dielectric VERY_DRY_GROUND =
        Dielectric.p2040(3.0, 0.0, 1.5e-4, 2.52, RadioBand.FREQUENCY_GHZ);

    public static final Dielectric METAL =
        Dielectric.conductor(1.0E7, RadioBand.FREQUENCY_GHZ);

    public static final Dielectric WATER =
        Dielectric.pureWater(RadioBand.FREQUENCY_GHZ, WATER_CELSIUS);

    public static final Dielectric ICE =
        Dielectric.pureIce(RadioBand.FREQUENCY_GHZ, ICE_CELSIUS);

    public static final Dielectric SNOW =
        Dielectric.drySnow(SNOW_DENSITY, RadioBand.FREQUENCY_GHZ, ICE_CELSIUS);

    private Wall() {}

    /** What is left of a block's total loss once the material's interface loss is taken off, never negative. */
    static double perMeter(double blockDb, Dielectric material) {
      // If the interface loss is larger than the block total, per-meter loss becomes 0. The
      // crossing alone then exceeds the block total.
      return Math.max(0.0, blockDb - material.interfaceLossDb());
    }
  }
}
