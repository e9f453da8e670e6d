/*
 * Defines every HUD element with its default placement on the OSD character grid: a column and
 * row, an alignment, whether it is on by default, whether it can be moved, and the group it
 * belongs to. Each constant also gets a lowercase key, built once from its enum name in the
 * constructor. Callers persist or look up elements through that key, and byKey turns it back into
 * a constant. translationKey builds the display-name lookup string from the same key.
 */
package de.synetra.propwash.osd;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * The HUD elements and their default placements on the character grid.
 */
public enum OsdElement {

  // ===== centre ===================================================================
  CROSSHAIR(15, 8, Align.CENTER, true, false, Group.FLIGHT),
  /**
   * The four centre items all share cell 15,8 and are the only constants constructed with movable
   * false.
   */
  ARTIFICIAL_HORIZON(15, 8, Align.CENTER, true, false, Group.FLIGHT),
  HORIZON_SIDEBARS(15, 8, Align.CENTER, true, false, Group.FLIGHT),
  HOME_MARKER(15, 8, Align.CENTER, true, false, Group.HOME),

  // ===== top row ===================================================================
  COMPASS_BAR(15, 0, Align.CENTER, true, true, Group.FLIGHT),
  HEADING(15, 1, Align.CENTER, true, true, Group.FLIGHT),
  HOME_DIRECTION(13, 2, Align.CENTER, true, true, Group.HOME),
  HOME_DISTANCE(14, 2, Align.LEFT, true, true, Group.HOME),

  // ===== left column ===============================================================
  LINK_QUALITY(1, 1, Align.LEFT, true, true, Group.LINK),
  VIDEO_SIGNAL(1, 2, Align.LEFT, true, true, Group.LINK),
  /**
   * The fourth argument is classicEnabled. RSSI_DBM, PITCH_ANGLE, ROLL_ANGLE, POWER, COORDINATES,
   * STICK_OVERLAY, CLOCK, ON_TIME and G_FORCE pass false, so they start off by default.
   */
  RSSI_DBM(1, 3, Align.LEFT, false, true, Group.LINK),
  GATE(1, 4, Align.LEFT, true, true, Group.RACE),
  SPEED(1, 7, Align.LEFT, true, true, Group.FLIGHT),
  PITCH_ANGLE(1, 9, Align.LEFT, false, true, Group.FLIGHT),
  ROLL_ANGLE(1, 10, Align.LEFT, false, true, Group.FLIGHT),
  BATTERY_BAR(1, 11, Align.LEFT, true, true, Group.BATTERY),
  CURRENT(1, 12, Align.LEFT, true, true, Group.BATTERY),
  /**
   * Column 5 on row 12 puts POWER on CURRENT's row; CELL_VOLTAGE does the same on
   * BATTERY_VOLTAGE's row 14.
   */
  POWER(5, 12, Align.LEFT, false, true, Group.BATTERY),
  MAH_DRAWN(1, 13, Align.LEFT, true, true, Group.BATTERY),
  BATTERY_VOLTAGE(1, 14, Align.LEFT, true, true, Group.BATTERY),
  CELL_VOLTAGE(5, 14, Align.LEFT, true, true, Group.BATTERY),
  COORDINATES(1, 15, Align.LEFT, false, true, Group.FLIGHT),

  // ===== centre column =============================================================
  POST_FLIGHT_STATS(15, 3, Align.CENTER, true, true, Group.STATUS),
  SPLIT_DELTA(15, 5, Align.CENTER, true, true, Group.RACE),
  ARMED_STATUS(15, 9, Align.CENTER, true, true, Group.STATUS),
  WARNINGS(15, 10, Align.CENTER, true, true, Group.STATUS),
  STICK_OVERLAY(15, 12, Align.CENTER, false, true, Group.STATUS),
  CRAFT_NAME(15, 14, Align.CENTER, true, true, Group.STATUS),

  // ===== right side -------------------------------------------------------------
  VIDEO_SYSTEM(28, 1, Align.RIGHT, true, true, Group.LINK),
  /**
   * The right-hand entries are not declared in row order. Declaration order is the values() order,
   * so it sets both iteration order and the order byKey scans.
   */
  CLOCK(28, 11, Align.RIGHT, false, true, Group.STATUS),
  ON_TIME(28, 3, Align.RIGHT, false, true, Group.STATUS),
  LAP(28, 4, Align.RIGHT, true, true, Group.RACE),
  LAP_TIME(28, 5, Align.RIGHT, true, true, Group.RACE),
  LAST_LAP(28, 6, Align.RIGHT, true, true, Group.RACE),
  BEST_LAP(28, 7, Align.RIGHT, true, true, Group.RACE),
  ALTITUDE(28, 8, Align.RIGHT, true, true, Group.FLIGHT),
  VARIO(28, 9, Align.RIGHT, true, true, Group.FLIGHT),
  G_FORCE(28, 10, Align.RIGHT, false, true, Group.FLIGHT),
  FLIGHT_MODE(28, 12, Align.RIGHT, true, true, Group.STATUS),
  THROTTLE(28, 13, Align.RIGHT, true, true, Group.STATUS),
  FLIGHT_TIME(28, 14, Align.RIGHT, true, true, Group.STATUS),
  RECORDING(28, 2, Align.RIGHT, true, true, Group.STATUS),
  LEDS_OFF(1, 5, Align.LEFT, true, true, Group.STATUS),
  GPS_SATS(28, 15, Align.RIGHT, true, true, Group.HOME),
  VTX_CHANNEL(1, 6, Align.LEFT, true, true, Group.LINK),
  // Relay-chain hops toward the spectated pilot and their per-hop quality.
  RELAY(1, 8, Align.LEFT, true, true, Group.LINK),
  // Trick popup below centre.
  TRICKS(15, 13, Align.CENTER, true, true, Group.STATUS),
  // Rewind budget gauge; shares ON_TIME's default cell.
  FLASHBACK_BUDGET(28, 3, Align.RIGHT, true, true, Group.STATUS),
  // Right of the VTX channel.
  VTX_POWER(8, 6, Align.LEFT, true, true, Group.LINK);

  public enum Align { LEFT, CENTER, RIGHT }

  public enum Group { FLIGHT, HOME, LINK, BATTERY, RACE, STATUS }

  private final int baseCol;
  private final int baseRow;
  private final Align align;
  private final boolean classicEnabled;
  private final boolean movable;
  private final Group group;
  private final String key;

  OsdElement(int baseCol, int baseRow, Align align, boolean classicEnabled,
      boolean movable, Group group) {
    this.baseCol = baseCol;
    this.baseRow = baseRow;
    this.align = align;
    this.classicEnabled = classicEnabled;
    this.movable = movable;
    this.group = group;
    // Locale.ROOT keeps the lowercasing independent of the default locale, so LINK_QUALITY always
    // becomes link_quality. Renaming a constant changes its key, and byKey will then no longer
    // match the old string.
    this.key = name().toLowerCase(Locale.ROOT);
  }

  /** The element's left edge under {@link Align#LEFT}. */
  public int baseCol() {
    return baseCol;
  }

  public int baseRow() {
    return baseRow;
  }

  public Align align() {
    return align;
  }

  /** On by default? */
  public boolean classicEnabled() {
    return classicEnabled;
  }

  public boolean movable() {
    return movable;
  }

  public Group group() {
    return group;
  }

  /** The three line-art items honour the line-opacity option. */
  public boolean usesLineOpacity() {
    return this == CROSSHAIR || this == ARTIFICIAL_HORIZON || this == HORIZON_SIDEBARS;
  }

  /** Stable lowercase key, resolved back by {@link #byKey(String)}. */
  public String key() {
    return key;
  }

  /** {@code propwash.osd.element.<key>}. */
  public String translationKey() {
    // For VTX_POWER this yields propwash.osd.element.vtx_power.
    return "propwash.osd.element." + key;
  }

  public static @Nullable OsdElement byKey(String key) {
    // This is a linear scan over values() with a case-sensitive match. An unknown key, an
    // uppercase name such as LINK_QUALITY, or a null key all fall through and return null, since
    // equals(null) is false.
    for (OsdElement element : values()) {
      if (element.key.equals(key)) {
        return element;
      }
    }
    return null;
  }
}
