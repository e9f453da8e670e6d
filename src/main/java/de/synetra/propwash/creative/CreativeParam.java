package de.synetra.propwash.creative;

import de.synetra.propwash.api.part.PartKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * The closed set of numeric values a creative build is described by, addressed by stable string keys (the keys of {@link CreativeSpec#values}).
 *
 * <p>Each value carries its grouping, owning part (null for derived values such as the inertia tensors), unit, valid range,
 * step, display precision and {@link Kind}.
 */
public enum CreativeParam {
 // ---- Mass ----
 FRAME_MASS("frame.mass_g", Group.MASS, PartKind.FRAME, "g", 1, 5_000, 1, 1, Kind.NUMBER),
 MOTOR_MASS("motor.mass_g", Group.MASS, PartKind.MOTOR, "g", 0.5, 500, 0.5, 1, Kind.NUMBER),
 PROP_MASS("prop.mass_g", Group.MASS, PartKind.PROP, "g", 0.1, 200, 0.1, 2, Kind.NUMBER),
 BATTERY_MASS("battery.mass_g", Group.MASS, PartKind.BATTERY, "g", 5, 5_000, 1, 1, Kind.NUMBER),
 STACK_MASS("stack.mass_g", Group.MASS, PartKind.STACK, "g", 0.5, 500, 0.5, 1, Kind.NUMBER),
 VIDEO_MASS("video.mass_g", Group.MASS, PartKind.VIDEO, "g", 0.5, 500, 0.5, 1, Kind.NUMBER),
 // Derived values with no owning part.
 INERTIA_ROLL("inertia.roll", Group.MASS, null, "g·cm²", 1, 5_000_000, 1, 0, Kind.AUTO),
 /**
  * A null part makes part() return empty.
  */
 INERTIA_PITCH("inertia.pitch", Group.MASS, null, "g·cm²", 1, 5_000_000, 1, 0, Kind.AUTO),
 INERTIA_YAW("inertia.yaw", Group.MASS, null, "g·cm²", 1, 5_000_000, 1, 0, Kind.AUTO),

 // ---- Geometry (sign matters: left corners negative, rear negative) ----
 WHEELBASE("frame.wheelbase_mm", Group.GEOMETRY, PartKind.FRAME, "mm", 40, 1_500, 1, 0, Kind.INTEGER),
 ARM_FRONT_LEFT_FORWARD("arm.front_left.forward", Group.GEOMETRY, PartKind.FRAME, "mm", 5, 1_000, 1, 1, Kind.AUTO),
 /**
  * Left corners are limited to [-1000, -5] on the right axis, so clamping can never move them past
  * the centre line.
  */
 ARM_FRONT_LEFT_RIGHT("arm.front_left.right", Group.GEOMETRY, PartKind.FRAME, "mm", -1_000, -5, 1, 1, Kind.AUTO),
 ARM_FRONT_LEFT_UP("arm.front_left.up", Group.GEOMETRY, PartKind.FRAME, "mm", -200, 200, 1, 1, Kind.AUTO),
 ARM_FRONT_RIGHT_FORWARD("arm.front_right.forward", Group.GEOMETRY, PartKind.FRAME, "mm", 5, 1_000, 1, 1, Kind.AUTO),
 ARM_FRONT_RIGHT_RIGHT("arm.front_right.right", Group.GEOMETRY, PartKind.FRAME, "mm", 5, 1_000, 1, 1, Kind.AUTO),
 ARM_FRONT_RIGHT_UP("arm.front_right.up", Group.GEOMETRY, PartKind.FRAME, "mm", -200, 200, 1, 1, Kind.AUTO),
 /**
  * Rear corners are limited to negative forward offsets.
  */
 ARM_REAR_LEFT_FORWARD("arm.rear_left.forward", Group.GEOMETRY, PartKind.FRAME, "mm", -1_000, -5, 1, 1, Kind.AUTO),
 ARM_REAR_LEFT_RIGHT("arm.rear_left.right", Group.GEOMETRY, PartKind.FRAME, "mm", -1_000, -5, 1, 1, Kind.AUTO),
 ARM_REAR_LEFT_UP("arm.rear_left.up", Group.GEOMETRY, PartKind.FRAME, "mm", -200, 200, 1, 1, Kind.AUTO),
 ARM_REAR_RIGHT_FORWARD("arm.rear_right.forward", Group.GEOMETRY, PartKind.FRAME, "mm", -1_000, -5, 1, 1, Kind.AUTO),
 ARM_REAR_RIGHT_RIGHT("arm.rear_right.right", Group.GEOMETRY, PartKind.FRAME, "mm", 5, 1_000, 1, 1, Kind.AUTO),
 ARM_REAR_RIGHT_UP("arm.rear_right.up", Group.GEOMETRY, PartKind.FRAME, "mm", -200, 200, 1, 1, Kind.AUTO),

 // ---- Props ----
 PROP_DIAMETER("prop.diameter_mm", Group.PROPS, PartKind.PROP, "mm", 20, 400, 1, 0, Kind.INTEGER),
 /** Pitch in inches. */
 PROP_PITCH("prop.pitch_in", Group.PROPS, PartKind.PROP, "″", 0.5, 12, 0.1, 1, Kind.NUMBER),
 PROP_BLADES("prop.blades", Group.PROPS, PartKind.PROP, "", 2, 8, 1, 0, Kind.INTEGER),
 /** Thrust coefficient (dimensionless). */
 PROP_THRUST_COEFFICIENT("prop.ct", Group.PROPS, PartKind.PROP, "", 0.01, 0.4, 0.001, 3, Kind.NUMBER),
 /** Power coefficient (dimensionless). */
 PROP_POWER_COEFFICIENT("prop.cp", Group.PROPS, PartKind.PROP, "", 0.005, 0.4, 0.001, 3, Kind.NUMBER),

 // ---- Motors ----
 MOTOR_KV("motor.kv", Group.MOTORS, PartKind.MOTOR, "KV", 100, 60_000, 10, 0, Kind.INTEGER),
 /**
  * This NUMBER has 0 decimals. round() keeps 2 places and the change tolerance is 0.1.
  */
 MOTOR_RESISTANCE("motor.resistance_mohm", Group.MOTORS, PartKind.MOTOR, "mΩ", 5, 2_000, 1, 0, Kind.NUMBER),
 MOTOR_MAX_CURRENT("motor.max_current_a", Group.MOTORS, PartKind.MOTOR, "A", 1, 200, 0.5, 1, Kind.NUMBER),

 // ---- Battery ----
 BATTERY_CELLS("battery.cells", Group.BATTERY, PartKind.BATTERY, "S", 1, 12, 1, 0, Kind.INTEGER),
 /**
  * Step 10 is not enforced by clamp() or round(). An input of 1234 stays 1234.
  */
 BATTERY_CAPACITY("battery.capacity_mah", Group.BATTERY, PartKind.BATTERY, "mAh", 50, 50_000, 10, 0, Kind.INTEGER),
 BATTERY_RESISTANCE("battery.resistance_mohm", Group.BATTERY, PartKind.BATTERY, "mΩ", 1, 500, 0.5, 1, Kind.NUMBER),
 BATTERY_C_RATING("battery.c_rating", Group.BATTERY, PartKind.BATTERY, "C", 1, 300, 1, 0, Kind.INTEGER),

 // ---- ESC ----
 ESC_CURRENT("stack.esc_current_a", Group.ESC, PartKind.STACK, "A", 1, 300, 1, 0, Kind.NUMBER),

 // ---- Aero ----
 FRONTAL_AREA("frame.frontal_area_cm2", Group.AERO, PartKind.FRAME, "cm²", 5, 5_000, 1, 0, Kind.NUMBER),
 /** Drag coefficient (dimensionless). */
 DRAG_COEFFICIENT("frame.drag_cd", Group.AERO, PartKind.FRAME, "", 0.05, 3, 0.01, 2, Kind.NUMBER),
 SIDE_AREA("frame.side_area_cm2", Group.AERO, PartKind.FRAME, "cm²", 5, 20_000, 1, 0, Kind.AUTO),
 TOP_AREA("frame.top_area_cm2", Group.AERO, PartKind.FRAME, "cm²", 5, 20_000, 1, 0, Kind.AUTO),
 /**
  * This is a TOGGLE, so it is treated as integer: 0.6 rounds to 1.
  */
 DUCTS("frame.ducts", Group.AERO, PartKind.FRAME, "", 0, 1, 1, 0, Kind.TOGGLE),
 IMPACT_TOLERANCE("frame.impact_tolerance", Group.AERO, PartKind.FRAME, "m/s", 1, 100, 0.5, 1, Kind.NUMBER),

 // ---- Camera ----
 CAMERA_FOV("video.fov_deg", Group.CAMERA, PartKind.VIDEO, "°", 60, 160, 1, 0, Kind.INTEGER),
 // Camera position relative to the frame, in mm.
 CAMERA_FORWARD("camera.forward", Group.CAMERA, PartKind.FRAME, "mm", -500, 500, 1, 1, Kind.AUTO),
 CAMERA_RIGHT("camera.right", Group.CAMERA, PartKind.FRAME, "mm", -500, 500, 1, 1, Kind.AUTO),
 CAMERA_UP("camera.up", Group.CAMERA, PartKind.FRAME, "mm", -500, 500, 1, 1, Kind.AUTO);

 /** How a value is edited. {@link #TOGGLE} is a 0/1 number; {@link #AUTO} is a derived value. */
 public enum Kind {NUMBER, INTEGER, TOGGLE, AUTO}

 /** The parameter groups, in display order. */
 public enum Group {
  /**
   * Declaration order is the display order. grouped() relies on it through EnumMap iteration.
   */
  MASS, GEOMETRY, PROPS, MOTORS, BATTERY, ESC, AERO, CAMERA;

  /** The lowercase key of the group. */
  public String key() {
   // For example, MASS gives "mass".
   return name().toLowerCase(Locale.ROOT);
  }

  /** Translation key for the group's label, derived from {@link #key()}. */
  public String translationKey() {
   return "propwash.creative.group." + key();
  }
 }

 /** The inertia values, in display order. */
 public static final List<CreativeParam> INERTIA =
  List.of(INERTIA_ROLL, INERTIA_PITCH, INERTIA_YAW);

 /** The arm offsets, in front-left, front-right, rear-left, rear-right order, each with its forward/right/up components. */
 public static final List<CreativeParam> ARMS = List.of(
  ARM_FRONT_LEFT_FORWARD, ARM_FRONT_LEFT_RIGHT, ARM_FRONT_LEFT_UP,
  ARM_FRONT_RIGHT_FORWARD, ARM_FRONT_RIGHT_RIGHT, ARM_FRONT_RIGHT_UP,
  ARM_REAR_LEFT_FORWARD, ARM_REAR_LEFT_RIGHT, ARM_REAR_LEFT_UP,
  ARM_REAR_RIGHT_FORWARD, ARM_REAR_RIGHT_RIGHT, ARM_REAR_RIGHT_UP);

 /** The camera position components, forward/right/up. */
 public static final List<CreativeParam> CAMERA_POSITION = List.of(CAMERA_FORWARD, CAMERA_RIGHT, CAMERA_UP);

 private final String key;
 private final Group group;
 /** Owning part, or null for derived values that belong to no part. */
 private final @Nullable PartKind part;
 private final String unit;
 private final double min;
 private final double max;
 private final double step;
 private final int decimals;
 private final Kind kind;

 /**
  * Nothing here checks that min <= max or that keys are unique.
  */
 CreativeParam(String key, Group group, @Nullable PartKind part, String unit, double min, double max, double step, int decimals, Kind kind) {
  this.key = key;
  this.group = group;
  this.part = part;
  this.unit = unit;
  this.min = min;
  this.max = max;
  this.step = step;
  this.decimals = decimals;
  this.kind = kind;
 }

 /** The stable string key, e.g. {@code "motor.kv"}. */
 public String key() {
  return key;
 }

 public Group group() {
  return group;
 }

 /** The part this value belongs to, or empty for derived values that belong to no part. */
 public Optional<PartKind> part() {
  return Optional.ofNullable(part);
 }

 public String unit() {
  return unit;
 }

 public double min() {
  return min;
 }

 public double max() {
  return max;
 }

 public double step() {
  return step;
 }

 /** Decimal places shown (0 for integer-valued parameters). */
 public int decimals() {
  return decimals;
 }

 public Kind kind() {
  return kind;
 }

 /** True for derived values. */
 public boolean auto() {
  return kind == Kind.AUTO;
 }

 /** True for on/off values, stored as 0/1. */
 public boolean toggle() {
  return kind == Kind.TOGGLE;
 }

 /** True for values stored as whole numbers (INTEGER and TOGGLE). */
 public boolean integer() {
  // TOGGLE counts as integer, so it uses rint and the 0.5 tolerance.
  return kind == Kind.INTEGER || kind == Kind.TOGGLE;
 }

 /** Translation key for the parameter's display name, derived from the stable {@link #key() key}. */
 public String translationKey() {
  return "propwash.creative.param." + key;
 }

 /** Clamps a raw input to the valid {@code [min, max]} range, then {@linkplain #round rounds} it. */
 public double clamp(double value) {
  // This clamps value to max and then to min. Infinities land on the bounds. Step is not applied
  // here, so a value is not snapped to its step.
  double v = Math.max(min, Math.min(max, value));
  return round(v);
 }

 /**
 * Rounds a value to this parameter's resolution: a whole number for {@linkplain #integer() integer kinds}, otherwise
 * two decimal places finer than {@link #decimals}. Ties round half-even; a result of negative zero is stored as
 * {@code 0.0}.
 */
 public double round(double value) {
  // Math.rint rounds ties to even: 2.5 gives 2 and 3.5 gives 4.
  if (integer()) return Math.rint(value);
  // With decimals 1 the scale is 1000. For example, 0.12345 becomes 123.45, rints to 123 and
  // returns 0.123.
  double scale = Math.pow(10, decimals + 2);
  double rounded = Math.rint(value * scale) / scale;
  // -0.0 == 0 is true, so a negative zero comes back as positive 0.0.
  return rounded == 0 ? 0 : rounded;
 }

 /** Whether {@code value} is finite and lies inside the valid {@code [min, max]} range. */
 public boolean inRange(double value) {
  // Any comparison with NaN is false. The isFinite check makes the rejection of NaN and infinities
  // explicit.
  return Double.isFinite(value) && value >= min && value <= max;
 }

 /** Looks up a parameter by its stable key; empty for unknown keys. */
 public static Optional<CreativeParam> byKey(String key) {
  return Optional.ofNullable(BY_KEY.get(key));
 }

 /** All parameters grouped by {@link Group}, in enum order. Every group is present, possibly empty. */
 public static Map<Group, List<CreativeParam>> grouped() {
  EnumMap<Group, List<CreativeParam>> out = new EnumMap<>(Group.class);
  for (Group group : Group.values()) out.put(group, new ArrayList<>());
  // get() is never null here because every group was added in the loop above.
  for (CreativeParam param : values()) out.get(param.group).add(param);
  EnumMap<Group, List<CreativeParam>> frozen = new EnumMap<>(Group.class);
  // Each list is frozen with List.copyOf. A new map is built on every call.
  out.forEach((group, list) -> frozen.put(group, List.copyOf(list)));
  return Collections.unmodifiableMap(frozen);
 }

 /**
  * Statics initialise after the enum constants, so values() is complete when this runs.
  */
 private static final Map<String, CreativeParam> BY_KEY = byKey();

 private static Map<String, CreativeParam> byKey() {
  Map<String, CreativeParam> map = new LinkedHashMap<>();
  // The LinkedHashMap keeps enum order. A duplicate key would silently replace the earlier
  // constant.
  for (CreativeParam param : values()) map.put(param.key, param);
  return Collections.unmodifiableMap(map);
 }
}
