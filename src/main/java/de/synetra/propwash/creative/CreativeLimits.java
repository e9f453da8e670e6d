package de.synetra.propwash.creative;

import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;

/**
 * Sanitisation of a {@link CreativeSpec}: out-of-range numbers are clamped, base-part keys that resolve to no part are
 * dropped, and keys that match no {@link CreativeParam} are dropped. Every correction is recorded as a {@link Note}.
 */
public final class CreativeLimits {
 private CreativeLimits() {
 }

 /**
 * What kind of correction a {@link Note} records.
 */
 public enum Type {
 /** The requested value was out of range; the applied value is its clamped value. */
 CLAMPED,
 /** The key is not part of the param table; the value was dropped. */
 UNKNOWN_VALUE,
 /** The key names a base part that resolves to no part of its kind; the entry was dropped. */
 UNKNOWN_PART
 }

 /**
 * One adjustment {@link #sanitize} applied to a spec. Plain data (translation key plus raw values);
 * {@link #translationKey()} derives the key the message is built from.
 *
 * @param type      what was corrected, see {@link Type}
 * @param key       the spec value key, or the base-part key for {@link Type#UNKNOWN_PART}
 * @param param     the addressed parameter when the key resolved, else null
 * @param requested value that was asked for ({@link Double#NaN} for part keys, which carry no number)
 * @param applied   value kept after sanitising ({@link Double#NaN} when nothing was kept)
 */
 public record Note(Type type, String key, @Nullable CreativeParam param, double requested, double applied) {
  /**
  * The translation key of the message, derived from the note type.
  */
  public String translationKey() {
   // For example, CLAMPED gives "propwash.creative.note.clamped".
   return "propwash.creative.note." + type.name().toLowerCase(Locale.ROOT);
  }
 }

 /**
 * A sanitised spec plus the notes describing what {@link #sanitize} corrected to get there.
 */
 public record Result(CreativeSpec spec, List<Note> notes) {
 /** Whether any correction was made, i.e. whether {@link #notes} is non-empty. */
  public boolean changed() {
   return !notes.isEmpty();
  }
 }

 /**
 * Clamps numeric values to their {@link CreativeParam} range, drops base parts that resolve to nothing and values with
 * unknown keys, and records one {@link Note} per correction. A value that only moved by rounding produces no note.
 */
 public static Result sanitize(CreativeSpec spec) {
  List<Note> notes = new ArrayList<>();

  EnumMap<PartKind, String> base = new EnumMap<>(PartKind.class);
  for (Map.Entry<PartKind, String> entry : spec.base().entrySet()) {
   if (resolves(entry.getKey(), entry.getValue())) {
    base.put(entry.getKey(), entry.getValue());
   } else {
    // The note carries the part key string, not the kind. The kind's entry is left out of the new
    // base map.
    notes.add(new Note(Type.UNKNOWN_PART, entry.getValue(), null, Double.NaN, Double.NaN));
   }
  }

  // A TreeMap sorts keys, so the sanitised values come out in key order whatever the input order
  // was.
  TreeMap<String, Double> values = new TreeMap<>();
  for (Map.Entry<String, Double> entry : spec.values().entrySet()) {
   Optional<CreativeParam> param = CreativeParam.byKey(entry.getKey());
   if (param.isEmpty()) {
    // Unknown keys are not kept at all.
    notes.add(new Note(Type.UNKNOWN_VALUE, entry.getKey(), null, entry.getValue(), Double.NaN));
    continue;
   }
   double requested = entry.getValue();
   double applied = param.get().clamp(requested);
   // Clamping also rounds, so a change within the tolerance is rounding, not clipping, and gets no
   // note. For example, an INTEGER param with 12.4 requested applies 12; the distance is 0.4,
   // which is at most 0.5, so no note.
   if (Math.abs(applied - requested) > tolerance(param.get())) {
    notes.add(new Note(Type.CLAMPED, entry.getKey(), param.get(), requested, applied));
   }
   // The clamped value is kept even when a CLAMPED note was recorded. Only unknown keys are
   // dropped.
   values.put(entry.getKey(), applied);
  }

  // List.copyOf makes the returned notes unmodifiable.
  return new Result(new CreativeSpec(base, values), List.copyOf(notes));
 }

 /** Distance a stored value may lie from {@code clamp(requested)} without counting as corrected: rounding, not clipping. */
 public static double tolerance(CreativeParam param) {
  // The tolerance sits one decimal place below the displayed precision, while round() works two
  // places below it. With decimals 2, the tolerance is 0.001 and rounding moves a value by at most
  // 0.00005. Integer kinds use 0.5, the largest shift Math.rint can make.
  return param.integer() ? 0.5 : Math.pow(10, -param.decimals() - 1);
 }

 /** Whether {@code key} names a known part of {@code kind} (VIDEO and ACCESSORY never resolve). */
 public static boolean resolves(PartKind kind, String key) {
  return part(kind, key).isPresent();
 }

 /**
 * The part type for {@code kind} and {@code key}, or empty when the kind has no lookup (VIDEO, ACCESSORY) or the key
 * is unknown.
 */
 public static Optional<? extends PartInfo> part(PartKind kind, String key) {
  return switch (kind) {
   case FRAME -> CreativeFlight.lookup(FrameType.class, key);
   case STACK -> CreativeFlight.lookup(StackType.class, key);
   case MOTOR -> CreativeFlight.lookup(MotorType.class, key);
   case PROP -> CreativeFlight.lookup(PropType.class, key);
   case BATTERY -> CreativeFlight.lookup(BatteryType.class, key);
   // These kinds have no lookup, so any base entry for them is dropped with an UNKNOWN_PART note.
   case VIDEO, ACCESSORY -> Optional.empty();
  };
 }
}
