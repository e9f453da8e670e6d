package de.synetra.propwash.build;

import de.synetra.propwash.api.part.Mounts;
import de.synetra.propwash.creative.CreativeFlight;
import de.synetra.propwash.creative.CreativeSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Eine von Spielern zusammengestellte Drohne als unveränderlicher Wert. Genau ein Bauteil je
 * Steckplatz, ausgenommen Zusatzgeräte.
 * Die Methoden benennen Widersprüche und Warnungen.
 */
public record DroneBuild(
    FrameType frame,
    StackType stack,
    MotorType motor,
    PropType prop,
    VideoType video,
    BatteryType battery,
    Accessories accessories,
    CreativeSpec creative
) {
  /** Anzahl der Motoren. */
  public static final int MOTOR_COUNT = 4;

  /**
   * Null accessories become NONE. A creative spec survives only when the stack has creative mode,
   * so any other stack, or a null stack, always stores EMPTY. withCreative depends on this.
   */
  public DroneBuild {
    accessories = Objects.requireNonNullElse(accessories, Accessories.NONE);
    creative = stack != null && stack.creative()
        ? Objects.requireNonNullElse(creative, CreativeSpec.EMPTY) : CreativeSpec.EMPTY;
  }

  /** Konfiguration ohne Entwicklermodus-Änderungen. */
  public DroneBuild(FrameType frame, StackType stack, MotorType motor, PropType prop,
                    VideoType video, BatteryType battery, Accessories accessories) {
    this(frame, stack, motor, prop, video, battery, accessories, CreativeSpec.EMPTY);
  }

  /** Konfiguration ohne Zusatzgeräte. */
  public DroneBuild(FrameType frame, StackType stack, MotorType motor, PropType prop,
                    VideoType video, BatteryType battery) {
    this(frame, stack, motor, prop, video, battery, Accessories.NONE, CreativeSpec.EMPTY);
  }

  /** Whoop mit 1S-300-HV-Akku. */
  public static final DroneBuild WHOOP = new DroneBuild(FrameType.WHOOP_65, StackType.AIO_WHOOP,
      MotorType.M0802_22000, PropType.P31_4B, VideoType.ANALOG_NANO, BatteryType.B1S_300_HV);

  /** Cinewhoop mit 4S-650-Akku. */
  public static final DroneBuild CINEWHOOP = new DroneBuild(FrameType.CINEWHOOP_3, StackType.AIO_20,
      MotorType.M1404_4600, PropType.P3_3B, VideoType.DIGITAL_LITE, BatteryType.B4S_650);

  /** Freestyle mit 6S-1300-Akku. */
  public static final DroneBuild FREESTYLE = new DroneBuild(FrameType.FREESTYLE_5, StackType.STACK_30,
      MotorType.M2207_1750, PropType.P51_3B, VideoType.DIGITAL_HD, BatteryType.B6S_1300);

  /** Racer mit 6S-1100-Akku. */
  public static final DroneBuild RACER = new DroneBuild(FrameType.RACE_5, StackType.STACK_30,
      MotorType.M2306_1860, PropType.P51_29_3B, VideoType.ANALOG_RACE, BatteryType.B6S_1100);

  /** Long Range mit 6S-4000-LION-Akku. */
  public static final DroneBuild LONG_RANGE = new DroneBuild(FrameType.LONG_RANGE_7, StackType.STACK_30,
      MotorType.M2807_1300, PropType.P7_2B, VideoType.DIGITAL_HD, BatteryType.B6S_4000_LION);

  public static final List<DroneBuild> PRESETS =
      List.of(WHOOP, CINEWHOOP, FREESTYLE, RACER, LONG_RANGE);

  // -- Massen ----------------------------------------------------------------------------

  /** Startmasse gesamt inkl. Akku, Zusatzgeräten, vier Motoren und vier Propellern. */
  public double totalMassGrams() {
    // Motor and prop mass count four times. Example: a 30 g motor with a 5 g prop adds 4 × 35 =
    // 140 g.
    return frame.massGrams() + stack.massGrams() + video.massGrams() + battery.massGrams()
        + MOTOR_COUNT * (motor.massGrams() + prop.massGrams())
        + accessories.massGrams();
  }

  /** Startmasse ohne Akku. */
  public double dryMassGrams() {
    // Only the battery is subtracted, so accessories stay in the dry mass.
    return totalMassGrams() - battery.massGrams();
  }

  // -- Konfiguration ändern --------------------------------------------------------------

  /** Dies mit einem getauschten Akku. */
  public DroneBuild withBattery(BatteryType battery) {
    return new DroneBuild(frame, stack, motor, prop, video, battery, accessories, creative);
  }

  /** Dies mit getauschtem Propeller. */
  public DroneBuild withProp(PropType prop) {
    return new DroneBuild(frame, stack, motor, prop, video, battery, accessories, creative);
  }

  /** Dies mit getauschten Zusatzgeräten. */
  public DroneBuild withAccessories(Accessories accessories) {
    return new DroneBuild(frame, stack, motor, prop, video, battery, accessories, creative);
  }

  /**
   * Dies mit Entwicklermodus-Änderungen. Bei {@code null} oder einem Stack ohne Entwicklermodus
   * wird {@link CreativeSpec#EMPTY} gespeichert.
   */
  public DroneBuild withCreative(@Nullable CreativeSpec creative) {
    return new DroneBuild(frame, stack, motor, prop, video, battery, accessories, creative);
  }

  /** Ob der Stack den Entwicklermodus trägt. */
  public boolean isCreative() {
    return stack.creative();
  }

  /** Ob Entwicklermodus-Änderungen vorliegen. */
  public boolean edited() {
    return !creative.isEmpty();
  }

  /** Die für den Flug wirksame Konfiguration; ohne Änderungen dasselbe Objekt. */
  public DroneBuild flight() {
    // Returns this when there are no edits, so callers can compare by identity.
    return creative.isEmpty() ? this : CreativeFlight.flight(this);
  }

  /** Überschriebene Rumpfträgheit oder {@code null} ohne Entwicklermodus-Änderungen. */
  public double @Nullable [] inertiaOverride() {
    return creative.isEmpty() ? null : CreativeFlight.inertia(this);
  }

  /** Dies mit einem weiteren Zusatzgerät. */
  public DroneBuild withAccessory(AccessoryType accessory) {
    return withAccessories(accessories.with(accessory));
  }

  /** Dies ohne Zusatzgeräte. */
  public DroneBuild withoutAccessories() {
    // Returns the same instance when there is nothing to remove.
    return accessories.isEmpty() ? this : withAccessories(Accessories.NONE);
  }

  // -- Prüfen ----------------------------------------------------------------------------

  /** Blocker, die diese Konfiguration unbaubar machen. */
  public List<Issue> problems() {
    List<Issue> issues = new ArrayList<>();
    // The checks below still run on missing placeholder parts, so MISSING_PART can appear together
    // with other blockers.
    if (!missingParts().isEmpty()) {
      // Ein fehlendes Bauteil ist kein Kompatibilitätsproblem (siehe Issue#compatibility).
      issues.add(Issue.MISSING_PART);
    }
    if (!frame.motorMounts.contains(motor.mount)) {
      issues.add(Issue.MOTOR_MOUNT);
    }
    // Both limits are inclusive: a prop exactly at maxPropMm or minPropMm fits.
    if (prop.diameterMm > frame.maxPropMm) {
      issues.add(Issue.PROP_TOO_LARGE);
    }
    if (prop.diameterMm < frame.minPropMm) {
      issues.add(Issue.PROP_TOO_SMALL);
    }
    if (!Mounts.propFits(motor.definition().propMount(), prop.definition().mount())) {
      issues.add(Issue.PROP_MOUNT);
    }
    if (!stack.fits(frame)) {
      issues.add(Issue.STACK_MOUNT);
    }
    // The same check runs again in warnings(), where a WEAK result adds BATTERY_UNDERSIZED.
    if (!BatteryFit.allowed(BatteryFit.check(frame, battery))) {
      issues.add(Issue.BATTERY_FRAME);
    }
    // At most one ACCESSORY_MOUNT is added, however many accessories do not fit.
    for (AccessoryMount mount : accessories.mounts()) {
      if (!frame.accessoryMounts.contains(mount)) {
        issues.add(Issue.ACCESSORY_MOUNT);
        break;
      }
    }
    return issues;
  }

  /** Warnungen, die den Bau nicht verhindern. */
  public List<Issue> warnings() {
    List<Issue> issues = new ArrayList<>();
    if (battery.cells > motor.maxCells) {
      issues.add(Issue.MOTOR_OVERVOLTAGE);
    }
    if (battery.cells < motor.minCells) {
      issues.add(Issue.MOTOR_UNDERVOLTAGE);
    }
    // The stack's cell range is inclusive at both ends.
    if (battery.cells > stack.maxCells || battery.cells < stack.minCells) {
      issues.add(Issue.STACK_VOLTAGE);
    }
    // This allows 15 % headroom. Example: a 40 A motor passes a 35 A ESC, because 35 × 1.15 =
    // 40.25.
    if (motor.maxCurrent > stack.escCurrentPerMotor * 1.15) {
      issues.add(Issue.ESC_UNDERSIZED);
    }
    // This allows 30 % headroom. Example: four 40 A motors draw 160 A, which exceeds 97.5 A × 1.3
    // = 126.75 A, so the warning is raised.
    if (motor.maxCurrent * MOTOR_COUNT > battery.maxContinuousCurrent() * 1.3) {
      issues.add(Issue.BATTERY_WEAK);
    }
    if (BatteryFit.check(frame, battery) == BatteryFit.Result.WEAK) {
      issues.add(Issue.BATTERY_UNDERSIZED);
    }
    return issues;
  }

  /** Ob {@link #problems()} leer ist. */
  public boolean buildable() {
    // No rule applies here, so MISSING_PART also blocks.
    return problems().isEmpty();
  }

  /** Die Blocker, die unter {@code rule} bestehen bleiben. */
  public List<Issue> problems(PartCompatibility rule) {
    return rule.blocking(problems());
  }

  /** Die Blocker, die {@code rule} aufhebt. */
  public List<Issue> liftedProblems(PartCompatibility rule) {
    return rule.lifted(problems());
  }

  /** Ob die Bestätigung unter {@code rule} freigegeben wäre. */
  public boolean buildable(PartCompatibility rule) {
    return problems(rule).isEmpty();
  }

  /** Alle Bauteile dieser Konfiguration: Grundbauteile und Zusatzgeräte. */
  public List<PartInfo> parts() {
    // The six base parts come first, followed by the accessories.
    List<PartInfo> parts = new ArrayList<>(List.of(frame, stack, motor, prop, video, battery));
    parts.addAll(accessories.list());
    return parts;
  }

  /** Bauteile, die als fehlend markiert sind. */
  public List<PartInfo> missingParts() {
    List<PartInfo> missing = new ArrayList<>();
    for (PartInfo part : parts()) {
      if (part.missing()) {
        missing.add(part);
      }
    }
    return missing;
  }

  /** Befund der Bauprüfung. */
  public enum Issue {
    MOTOR_MOUNT,
    PROP_TOO_LARGE,
    STACK_MOUNT,
    MOTOR_OVERVOLTAGE,
    MOTOR_UNDERVOLTAGE,
    STACK_VOLTAGE,
    ESC_UNDERSIZED,
    BATTERY_WEAK,
    BATTERY_FRAME,
    BATTERY_UNDERSIZED,
    ACCESSORY_MOUNT,
    // Fehlendes Bauteil; kein Kompatibilitätsproblem.
    MISSING_PART,
    PROP_TOO_SMALL,
    PROP_MOUNT;

    /** Lokalisationsschlüssel für die Prüffenster und Warnungen. */
    public String translationKey() {
      // The key is derived from the constant name, so renaming a constant changes its translation
      // key.
      return "propwash.build.issue." + name().toLowerCase(Locale.ROOT);
    }

    /** Ob der Befund ein Kompatibilitätsproblem ist ({@code false} nur für {@link #MISSING_PART}). */
    public boolean compatibility() {
      return this != MISSING_PART;
    }
  }
}
