/*
 * Converts between the API's value records and the core build, paint and tune types in both
 * directions, resolving part ids through PartIndex. unknownParts and build are two separate
 * passes: the first collects every id that cannot be resolved, while the second gives up at the
 * first failure, either an unknown id or an accessory that doesn't fit its slot. Callers run
 * unknownParts first so that an empty build result can mean only a misfitting accessory. Paint
 * slots are matched by string key, and tunes are wrapped as plain value maps.
 */
package de.synetra.propwash.apiimpl;

import de.synetra.propwash.api.build.BuildSpec;
import de.synetra.propwash.api.build.PaintSpec;
import de.synetra.propwash.api.build.TuneSpec;
import de.synetra.propwash.api.part.AccessorySlot;
import de.synetra.propwash.build.Accessories;
import de.synetra.propwash.build.AccessoryMount;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PaintSlot;
import de.synetra.propwash.build.PartIndex;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.core.FlightTune;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Zustandslose Umwandlung zwischen den API-Strukturen und dem Propwash-Kern
 * ({@link DroneBuild}, {@link DronePaint}, {@link FlightTune}). Bauteile werden
 * in der API nur als {@link Identifier}s übergeben und über den
 * {@link PartIndex} aufgelöst.
 */
public final class Conversions {

    private Conversions() {}

    public static BuildSpec spec(DroneBuild build) {
        // Each accessory is keyed by the API slot of the mount it sits on.
        EnumMap<AccessorySlot, Identifier> accessories = new EnumMap<>(AccessorySlot.class);
        for (Map.Entry<AccessoryMount, AccessoryType> entry
                : build.accessories().byMount().entrySet()) {
            accessories.put(entry.getKey().slot(), entry.getValue().id());
        }
        return new BuildSpec(build.frame().id(), build.stack().id(), build.motor().id(),
                build.prop().id(), build.video().id(), build.battery().id(), accessories);
    }

    /** Alle unbekannten Teile-Ids eines Wertes (leer wenn vollständig auflösbar). */
    public static List<Identifier> unknownParts(BuildSpec spec) {
        // Ids are collected in the order frame, stack, motor, prop, video, battery, then
        // accessories in the map's order; the same unknown id is listed once for each place it
        // appears.
        List<Identifier> unknown = new ArrayList<>();
        check(unknown, spec.frame(), FrameType.class);
        check(unknown, spec.stack(), StackType.class);
        check(unknown, spec.motor(), MotorType.class);
        check(unknown, spec.prop(), PropType.class);
        check(unknown, spec.video(), VideoType.class);
        check(unknown, spec.battery(), BatteryType.class);
        for (Identifier id : spec.accessories().values()) check(unknown, id, AccessoryType.class);
        return List.copyOf(unknown);
    }

    /**
     * Der Bauplan zum Wert, oder leer wenn irgendein Teil unbekannt ist oder ein
     * Zubehör nicht in den angegebenen Platz passt.
     */
    public static Optional<DroneBuild> build(BuildSpec spec) {
        Optional<FrameType> frame = PartIndex.byId(FrameType.class, spec.frame());
        Optional<StackType> stack = PartIndex.byId(StackType.class, spec.stack());
        Optional<MotorType> motor = PartIndex.byId(MotorType.class, spec.motor());
        Optional<PropType> prop = PartIndex.byId(PropType.class, spec.prop());
        Optional<VideoType> video = PartIndex.byId(VideoType.class, spec.video());
        Optional<BatteryType> battery = PartIndex.byId(BatteryType.class, spec.battery());
        // If any core part is missing, the result is empty before any accessory is looked at.
        if (frame.isEmpty() || stack.isEmpty() || motor.isEmpty() || prop.isEmpty()
                || video.isEmpty() || battery.isEmpty()) {
            return Optional.empty();
        }
        Accessories accessories = Accessories.NONE;
        for (Map.Entry<AccessorySlot, Identifier> entry : spec.accessories().entrySet()) {
            Optional<AccessoryType> type = PartIndex.byId(AccessoryType.class, entry.getValue());
            // An unknown accessory and one that does not fit its requested slot both end the
            // conversion with an empty result.
            if (type.isEmpty() || !type.get().fits(AccessoryMount.of(entry.getKey()))) {
                return Optional.empty();
            }
            // The requested slot is used only for the fits check; with receives just the accessory
            // type.
            accessories = accessories.with(type.get());
        }
        return Optional.of(new DroneBuild(frame.get(), stack.get(), motor.get(),
                prop.get(), video.get(), battery.get(), accessories));
    }

    public static PaintSpec paint(DronePaint paint) {
        LinkedHashMap<String, Integer> colors = new LinkedHashMap<>();
        // Core slots are written out under their string keys, which paint(PaintSpec) maps back
        // through PaintSlot.byKey.
        for (var entry : paint.colors().entrySet()) colors.put(entry.getKey().key(), entry.getValue());
        return new PaintSpec(colors);
    }

    /** Unbekannte Slot-Schlüssel werden übergangen. */
    public static DronePaint paint(PaintSpec paint) {
        EnumMap<PaintSlot, Integer> colors = new EnumMap<>(PaintSlot.class);
        for (var entry : paint.colors().entrySet()) {
            // Keys that match no slot are dropped without error, so a spec with one known and one
            // unknown key gives paint with a single slot.
            PaintSlot.byKey(entry.getKey())
                    .ifPresent(slot -> colors.put(slot, entry.getValue()));
        }
        return DronePaint.of(colors);
    }

    public static TuneSpec tune(FlightTune tune) {
        // The value map goes across as it is, with no checking; sanitising happens in
        // BuildAccessImpl.
        return new TuneSpec(tune.values());
    }

    public static FlightTune tune(TuneSpec tune) {
        return new FlightTune(tune.values());
    }

    private static void check(List<Identifier> unknown, Identifier id,
                              Class<? extends PartInfo> type) {
        // An id is unknown when PartIndex has no entry for it under the given part class, so the
        // same id can be valid as one kind of part and unknown as another.
        if (PartIndex.byId(type, id).isEmpty()) unknown.add(id);
    }
}
