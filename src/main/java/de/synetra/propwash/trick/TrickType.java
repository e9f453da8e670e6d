/*
 * Defines each trick with flat base points, two flags and a lowercase key from which its
 * translation, description and alias keys are built. Switches over the constants group tricks into
 * families, base-and-variant groups, line tricks, 3D-only tricks and scaled tricks. Callers can
 * map a quantized turn count to a flip or roll tier with flips or rolls, then score a detection
 * with points, which combines the base with the tuning constants below. withVariants expands base
 * tricks into their whole variant groups through variantOf.
 */
package de.synetra.propwash.trick;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public enum TrickType {
  //                                                                 base points, recovers, proximity style
  FLIP(100, true, true),
  DOUBLE_FLIP(250, true, true),
  TRIPLE_FLIP(450, true, true),
  ROLL(100, true, true),
  DOUBLE_ROLL(250, true, true),
  TRIPLE_ROLL(450, true, true),
  POWER_LOOP(250, true, true),
  MATTY_FLIP(350, true, true),
  SPLIT_S(200, true, true),
  DIVE(150, true, true),
  INVERTED_HANG(120, true, true),
  YAW_SPIN(80, false, true),
  DOUBLE_YAW_SPIN(180, false, true),
  ORBIT(250, false, true),
  GAP(200, false, false),
  PROXIMITY(100, false, false),

  JUICY_FLICK(200, true, true),
  RUBIKS_CUBE(450, true, true),
  TRIPPY_SPIN(350, true, true),
  MCTWIST(500, true, true),
  CORKSCREW(200, true, true),
  REWIND(150, true, true),
  KNIFE_EDGE(150, false, true),
  INVERTED_YAW_SPIN(250, true, true),

  SNAP_ROLL(150, true, true),
  IMMELMANN(200, true, true),
  EJECT(60, false, true),
  FUNKY_SPLIT(250, true, true),
  GUILLOTINE(450, true, true),
  SIDE_TRIPPY(400, true, true),
  SHINOBI(600, false, false),
  SBANG(300, false, false),

  INVERTED_FLIGHT(150, true, true),
  TIC_TOC(400, true, true),
  ANTI_MATTY(375, true, true),
  HALF_MATTY(400, true, true),
  POWER_MATTY(500, true, true),
  SPLIT_S_540(300, true, true),
  SPLITBACK(350, true, true),
  FLIP_REWIND(300, true, true),
  SEGMENTED(150, true, true),
  VANNY_ROLL(200, true, true),
  COIN_DROP(200, true, true),
  TORNADO(300, true, true),
  BACKWARDS_DIVE(200, true, true),

  HAMMERHEAD(250, true, true),
  MAVERICK_LOOP(200, false, true),
  POWER_FLIP(500, true, true),
  POWER_ROLL(550, true, true),
  INVERTED_360_POWER_LOOP(650, true, true),
  SIDE_LOOP(300, true, true),
  BARANI(700, true, true),
  IMMELMATT(200, false, false),

  WALL_RIDE(200, false, false),
  REVERSE_KNIFE_EDGE(300, false, true),
  INVERTED_HOVER(200, true, true),
  POWER_LOOP_3D(450, true, true),
  FLIP_3D(200, true, true),
  ROLL_3D(200, true, true),
  ;

  // Intensity scaling tuning:
  public static final double DIVE_BASE_DROP = 10.0;
  public static final double DIVE_POINTS_PER_METER = 5.0;
  public static final double DIVE_MAX_EXTRA = 250.0;

  public static final double HANG_BASE_SECONDS = 0.9;
  public static final double HANG_MAX_SECONDS = 3.0;
  public static final double HANG_POINTS_PER_SECOND = 80.0;

  /**
   * A gap this wide or wider earns a factor of 1; narrower gaps earn up to GAP_MAX_FACTOR times
   * the base.
   */
  public static final double GAP_REFERENCE_WIDTH = 2.2;
  public static final double GAP_MAX_FACTOR = 1.6;

  public static final double PROXIMITY_BASE_SECONDS = 0.35;
  public static final double PROXIMITY_POINTS_PER_SECOND = 150.0;
  public static final double PROXIMITY_MAX_EXTRA = 300.0;
  public static final double PROXIMITY_REFERENCE = 0.9;
  public static final double PROXIMITY_MAX_FACTOR = 1.5;

  public static final int MAX_EXTRA_TURNS = 2;
  public static final double CORKSCREW_PER_TURN = 100.0;
  public static final double SPIN_PER_TURN = 150.0;

  public static final double REWIND_BASE_ANGLE = 180.0;
  public static final double REWIND_POINTS_PER_DEGREE = 0.5;
  public static final double REWIND_MAX_EXTRA = 200.0;

  public static final double KNIFE_BASE_SECONDS = 0.5;
  public static final double KNIFE_POINTS_PER_SECOND = 100.0;
  public static final double KNIFE_MAX_EXTRA = 250.0;

  public static final double GUILLOTINE_BASE_DROP = 8.0;
  public static final double GUILLOTINE_POINTS_PER_METER = 10.0;
  public static final double GUILLOTINE_MAX_EXTRA = 300.0;

  public static final double SIDE_TRIPPY_PER_TURN = 150.0;

  public static final double INVERTED_FLIGHT_BASE_SECONDS = 1.0;
  public static final double INVERTED_FLIGHT_POINTS_PER_SECOND = 100.0;
  public static final double INVERTED_FLIGHT_MAX_EXTRA = 300.0;
  /**
   * Compared against the floor of the detected half count, so the first four halves earn only the
   * base.
   */
  public static final int TIC_TOC_BASE_HALVES = 4;
  public static final double TIC_TOC_PER_HALF = 100.0;
  public static final double TIC_TOC_MAX_EXTRA = 200.0;

  /**
   * Per-turn bonus shared by COIN_DROP, TORNADO, FLIP_3D and ROLL_3D.
   */
  public static final double EXTRA_TURN = 100.0;

  /**
   * Its order groups tricks by kind and differs from declaration order, so code that needs this
   * ordering should read REPERTOIRE rather than values().
   */
  public static final List<TrickType> REPERTOIRE = List.of(FLIP, DOUBLE_FLIP, TRIPLE_FLIP, ROLL,
          DOUBLE_ROLL, TRIPLE_ROLL, SNAP_ROLL, CORKSCREW, SEGMENTED, VANNY_ROLL, JUICY_FLICK,
          RUBIKS_CUBE, REWIND, FLIP_REWIND, INVERTED_HANG, POWER_LOOP, POWER_FLIP, POWER_ROLL,
          INVERTED_360_POWER_LOOP, MAVERICK_LOOP, SIDE_LOOP, BARANI, IMMELMANN, IMMELMATT,
          HAMMERHEAD, MATTY_FLIP, ANTI_MATTY, HALF_MATTY, POWER_MATTY, SPLIT_S, SPLIT_S_540,
          SPLITBACK, YAW_SPIN, DOUBLE_YAW_SPIN, INVERTED_YAW_SPIN, TRIPPY_SPIN, MCTWIST,
          COIN_DROP, ORBIT, SIDE_TRIPPY, DIVE, GUILLOTINE, TORNADO, BACKWARDS_DIVE, KNIFE_EDGE,
          REVERSE_KNIFE_EDGE, WALL_RIDE, GAP, PROXIMITY, EJECT, SBANG, FUNKY_SPLIT, SHINOBI,
          INVERTED_FLIGHT, INVERTED_HOVER, TIC_TOC, POWER_LOOP_3D, FLIP_3D, ROLL_3D);

  private final int basePoints;
  private final boolean recovers;
  private final boolean proximityStyle;
  private final String key;

  TrickType(int basePoints, boolean recovers, boolean proximityStyle) {
    this.basePoints = basePoints;
    this.recovers = recovers;
    this.proximityStyle = proximityStyle;
    // Computed once with Locale.ROOT so the key does not depend on the default locale, for example
    // DOUBLE_FLIP becomes "double_flip" even under a Turkish locale, where "I" would otherwise
    // lower to a dotless i.
    this.key = name().toLowerCase(Locale.ROOT);
  }

  public int basePoints() {
    return basePoints;
  }

  public boolean recovers() {
    return recovers;
  }

  public boolean proximityStyle() {
    return proximityStyle;
  }

  public String key() {
    return key;
  }

  public String translationKey() {
    // For example, DOUBLE_FLIP yields "propwash.trick.type.double_flip", and descriptionKey and
    // aliasKey append their suffixes to this.
    return "propwash.trick.type." + key;
  }

  /** Translation key of this trick's description. */
  public String descriptionKey() {
    return translationKey() + ".desc";
  }

  /**
   * Magnitude-triggered tricks with <em>intensity scaling</em>: their points grow with the
   * detected magnitude. {@link #points} implements the tuning-constant formulas.
   */
  public boolean scaled() {
    // This set names exactly the tricks that points handles outside its default branch, so the two
    // switches must be kept in step when a trick gains or loses scaling.
    return switch (this) {
      case DIVE, INVERTED_HANG, GAP, PROXIMITY, TRIPPY_SPIN, CORKSCREW, REWIND, KNIFE_EDGE,
              INVERTED_YAW_SPIN, GUILLOTINE, SIDE_TRIPPY, INVERTED_FLIGHT, TIC_TOC, COIN_DROP,
              TORNADO, BACKWARDS_DIVE, WALL_RIDE, REVERSE_KNIFE_EDGE, INVERTED_HOVER, FLIP_3D,
              ROLL_3D -> true;
      default -> false;
    };
  }

  /** Line tricks: SBANG, SHINOBI and IMMELMATT. */
  public boolean line() {
    return this == SBANG || this == SHINOBI || this == IMMELMATT;
  }

  /** Tricks that are only available in 3D mode. */
  public boolean mode3dOnly() {
    return switch (this) {
      case INVERTED_FLIGHT, TIC_TOC, INVERTED_HOVER, POWER_LOOP_3D, FLIP_3D, ROLL_3D -> true;
      default -> false;
    };
  }

  /** The category this trick belongs to. */
  public TrickFamily family() {
    // There is no default branch, so this switch expression must stay exhaustive: a new constant
    // without a case here stops compilation.
    return switch (this) {
      case FLIP, DOUBLE_FLIP, TRIPLE_FLIP, ROLL, DOUBLE_ROLL, TRIPLE_ROLL, CORKSCREW, SNAP_ROLL,
              SEGMENTED, VANNY_ROLL -> TrickFamily.FLIPS_ROLLS;
      case POWER_LOOP, IMMELMANN, HAMMERHEAD, MAVERICK_LOOP, POWER_FLIP, POWER_ROLL,
              INVERTED_360_POWER_LOOP, SIDE_LOOP, BARANI, IMMELMATT -> TrickFamily.LOOPS;
      case MATTY_FLIP, SPLIT_S, ANTI_MATTY, HALF_MATTY, POWER_MATTY, SPLIT_S_540,
              SPLITBACK -> TrickFamily.MATTY_SPLIT;
      case DIVE, GUILLOTINE, TORNADO, BACKWARDS_DIVE -> TrickFamily.DIVES;
      case INVERTED_HANG, JUICY_FLICK, RUBIKS_CUBE, REWIND, FLIP_REWIND -> TrickFamily.AIR;
      case YAW_SPIN, DOUBLE_YAW_SPIN, ORBIT, TRIPPY_SPIN, MCTWIST, INVERTED_YAW_SPIN,
              SIDE_TRIPPY, COIN_DROP -> TrickFamily.SPINS;
      case GAP, PROXIMITY, KNIFE_EDGE, WALL_RIDE, REVERSE_KNIFE_EDGE -> TrickFamily.OBSTACLES;
      case EJECT, FUNKY_SPLIT, SHINOBI, SBANG -> TrickFamily.SBANG_DEX;
      case INVERTED_FLIGHT, TIC_TOC, INVERTED_HOVER, POWER_LOOP_3D, FLIP_3D, ROLL_3D ->
              TrickFamily.THREE_D;
    };
  }

  /** The base trick this trick is a variant of, or the trick itself if it is a base. */
  public TrickType variantOf() {
    // Resolves only one level, and bases map to themselves; POWER_LOOP_3D, for example, resolves
    // to POWER_LOOP, not to a 3D base.
    return switch (this) {
      case DOUBLE_FLIP, TRIPLE_FLIP, FLIP_3D -> FLIP;
      case DOUBLE_ROLL, TRIPLE_ROLL, ROLL_3D -> ROLL;
      case DOUBLE_YAW_SPIN, COIN_DROP -> YAW_SPIN;
      case ANTI_MATTY, HALF_MATTY, POWER_MATTY -> MATTY_FLIP;
      case SPLIT_S_540, SPLITBACK -> SPLIT_S;
      case FLIP_REWIND -> REWIND;
      case BACKWARDS_DIVE -> DIVE;
      case POWER_FLIP, POWER_ROLL, INVERTED_360_POWER_LOOP, SIDE_LOOP, POWER_LOOP_3D ->
              POWER_LOOP;
      case WALL_RIDE, REVERSE_KNIFE_EDGE -> KNIFE_EDGE;
      case INVERTED_HOVER -> INVERTED_FLIGHT;
      default -> this;
    };
  }

  /** The given base tricks (resolved through {@link #variantOf()}), plus all their variants. */
  public static Set<TrickType> withVariants(TrickType... bases) {
    // Compares resolved bases, so passing a variant works too: DOUBLE_FLIP resolves to FLIP and
    // yields FLIP, DOUBLE_FLIP, TRIPLE_FLIP and FLIP_3D. No arguments give an empty set, and
    // duplicates collapse in the EnumSet.
    Set<TrickType> result = EnumSet.noneOf(TrickType.class);
    for (TrickType base : bases) {
      for (TrickType trick : values()) {
        if (trick.variantOf() == base.variantOf()) {
          result.add(trick);
        }
      }
    }
    return result;
  }

  /** Translation key of the alias names for this trick. */
  public String aliasKey() {
    return translationKey() + ".aka";
  }

  /**
   * Awarded points for a given detected magnitude. Non-scaled tricks are flat. Scaled tricks
   * add a capped bonus for magnitude beyond a minimum. Non-finite magnitudes are treated as 0.
   *
   * @param magnitude    detected intensity; its unit depends on the trick (meters, seconds,
   *                     degrees, width or turns)
   * @param minClearance minimum clearance for the proximity factor; non-finite or ≤ 0 = no bonus
   */
  public double points(double magnitude, double minClearance) {
    // NaN or infinite input counts as zero, so a DIVE with a NaN drop scores its flat 150.
    double m = Double.isFinite(magnitude) ? magnitude : 0.0;
    return switch (this) {
      // Drops up to 10 m add nothing; a 40 m drop adds (40 - 10) * 5 = 150 for 300 total, and an
      // 80 m drop hits the 250 cap for 400.
      case DIVE, BACKWARDS_DIVE -> basePoints + Math.clamp(
          (m - DIVE_BASE_DROP) * DIVE_POINTS_PER_METER, 0.0, DIVE_MAX_EXTRA);
      // Hang time is clamped to 0.9 to 3.0 s first; 2.0 s adds 80 * 1.1 = 88 for 208, and the most
      // possible is 120 + 168 = 288.
      case INVERTED_HANG -> basePoints + HANG_POINTS_PER_SECOND * (Math.clamp(m,
          HANG_BASE_SECONDS, HANG_MAX_SECONDS) - HANG_BASE_SECONDS);
      // Narrower gaps multiply the base: width 1.1 gives 2.2 / 1.1 = 2, capped at 1.6 for 320,
      // while widths of 2.2 or more, or zero or less, keep the flat 200.
      case GAP -> basePoints * (m > 0.0
          ? Math.clamp(GAP_REFERENCE_WIDTH / m, 1.0, GAP_MAX_FACTOR) : 1.0);
      // Time bonus first, then a clearance multiplier: 1.35 s adds (1.35 - 0.35) * 150 = 150 for
      // 250, and a clearance of 0.6 gives 0.9 / 0.6 = 1.5 for 375; clearances of 0.9 or more leave
      // the factor at 1.
      case PROXIMITY -> (basePoints + Math.clamp(
          (m - PROXIMITY_BASE_SECONDS) * PROXIMITY_POINTS_PER_SECOND, 0.0, PROXIMITY_MAX_EXTRA))
          * (minClearance > 0.0 && Double.isFinite(minClearance)
          ? Math.clamp(PROXIMITY_REFERENCE / minClearance, 1.0, PROXIMITY_MAX_FACTOR) : 1.0);
      // A magnitude of 3.7 turns gives two extra turns, so TRIPPY_SPIN scores 350 + 2 * 150 = 650;
      // further turns add nothing.
      case TRIPPY_SPIN, INVERTED_YAW_SPIN -> basePoints + SPIN_PER_TURN * extraTurns(m);
      case CORKSCREW -> basePoints + CORKSCREW_PER_TURN * extraTurns(m);
      // A 360° rewind adds (360 - 180) * 0.5 = 90 for 240, and the bonus caps at 200 from 580° up.
      case REWIND -> basePoints + Math.clamp(
          (m - REWIND_BASE_ANGLE) * REWIND_POINTS_PER_DEGREE, 0.0, REWIND_MAX_EXTRA);
      // All three share the knife-edge timing over their own bases: 2 s adds 150, so KNIFE_EDGE
      // scores 300 and WALL_RIDE 350.
      case KNIFE_EDGE, WALL_RIDE, REVERSE_KNIFE_EDGE -> basePoints + Math.clamp(
          (m - KNIFE_BASE_SECONDS) * KNIFE_POINTS_PER_SECOND, 0.0, KNIFE_MAX_EXTRA);
      // A 20 m guillotine drop adds (20 - 8) * 10 = 120 for 570, capped at 300 extra from 38 m up.
      case GUILLOTINE -> basePoints + Math.clamp(
          (m - GUILLOTINE_BASE_DROP) * GUILLOTINE_POINTS_PER_METER, 0.0, GUILLOTINE_MAX_EXTRA);
      case SIDE_TRIPPY -> basePoints + SIDE_TRIPPY_PER_TURN * extraTurns(m);
      case INVERTED_FLIGHT, INVERTED_HOVER -> basePoints + Math.clamp(
          (m - INVERTED_FLIGHT_BASE_SECONDS) * INVERTED_FLIGHT_POINTS_PER_SECOND, 0.0,
          INVERTED_FLIGHT_MAX_EXTRA);
      // Only whole halves count: 5.9 floors to 5 and adds 100 for 500, and six or more halves
      // reach the 200 cap.
      case TIC_TOC -> basePoints + Math.clamp(
          (Math.floor(m) - TIC_TOC_BASE_HALVES) * TIC_TOC_PER_HALF, 0.0, TIC_TOC_MAX_EXTRA);
      // Two turns add one EXTRA_TURN, so COIN_DROP scores 200 + 100 = 300.
      case COIN_DROP, TORNADO, FLIP_3D, ROLL_3D ->
          basePoints + EXTRA_TURN * extraTurns(m);
      // Unscaled tricks ignore both magnitude and clearance.
      default -> basePoints;
    };
  }

  /** Full turns beyond the first, capped at MAX_EXTRA_TURNS. */
  private static int extraTurns(double turns) {
    // Anything under two full turns, including zero and negative input, gives 0; the cast
    // saturates at the int range before the clamp, so huge input still yields MAX_EXTRA_TURNS.
    return Math.clamp((int) Math.floor(turns) - 1, 0, MAX_EXTRA_TURNS);
  }

  /** Flip tier by quantized turn count (2 turns = double, 3+ = triple). */
  public static TrickType flips(int turns) {
    // Turn counts of 1 or less, including zero and negative, fall through to a single FLIP.
    return turns >= 3 ? TRIPLE_FLIP : turns == 2 ? DOUBLE_FLIP : FLIP;
  }

  /** Roll tier by quantized turn count. */
  public static TrickType rolls(int turns) {
    // Same tiering as flips: 3 or more gives TRIPLE_ROLL, 2 gives DOUBLE_ROLL, and anything else
    // gives ROLL.
    return turns >= 3 ? TRIPLE_ROLL : turns == 2 ? DOUBLE_ROLL : ROLL;
  }
}
