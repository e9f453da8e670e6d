/*
 * Immutable description of a drone build: six required part ids plus an optional map from
 * accessory slot to accessory id. Every with-method builds a new instance through the canonical
 * constructor, so its null checks and defensive copy apply to each derived spec.
 * PartKind.ACCESSORY is refused by part and withPart and goes through the slot-based methods
 * instead.
 */
package de.synetra.propwash.api.build;

import de.synetra.propwash.api.part.AccessorySlot;
import de.synetra.propwash.api.part.PartKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public record BuildSpec(
        Identifier frame,
        Identifier stack,
        Identifier motor,
        Identifier prop,
        Identifier video,
        Identifier battery,
        Map<AccessorySlot, Identifier> accessories) {

    /**
     * A missing required part throws NullPointerException with the component's name as its
     * message.
     */
    public BuildSpec {
        Objects.requireNonNull(frame, "frame");
        Objects.requireNonNull(stack, "stack");
        Objects.requireNonNull(motor, "motor");
        Objects.requireNonNull(prop, "prop");
        Objects.requireNonNull(video, "video");
        Objects.requireNonNull(battery, "battery");

        // Unveränderliche Kopie der belegten Zubehörslots, in Slotreihenfolge
        EnumMap<AccessorySlot, Identifier> copy = new EnumMap<>(AccessorySlot.class);
        // A null map counts as no accessories, but a null slot or a null id inside the map throws.
        for (Map.Entry<AccessorySlot, Identifier> entry :
                Objects.requireNonNullElse(accessories, Map.<AccessorySlot, Identifier>of()).entrySet()) {
            copy.put(Objects.requireNonNull(entry.getKey(), "slot"),
                    Objects.requireNonNull(entry.getValue(), "accessory"));
        }
        // The fresh EnumMap cuts the link to the caller's map, and the unmodifiable wrapper stops
        // changes through the accessor. Iteration follows AccessorySlot declaration order, which
        // allParts relies on.
        accessories = Collections.unmodifiableMap(copy);
    }

    /** Spec nur aus den sechs Pflichtteilen — Zubehör bleibt leer. */
    public static BuildSpec of(Identifier frame, Identifier stack, Identifier motor,
                               Identifier prop, Identifier video, Identifier battery) {
        return new BuildSpec(frame, stack, motor, prop, video, battery, Map.of());
    }

    /** Welches Teil einer Klasse ist eingebaut? Für Zubehör: accessory(slot). */
    public Identifier part(PartKind kind) {
        // This switch expression has no default, so a new PartKind constant will not compile until
        // it is handled here and in withPart.
        return switch (kind) {
            case FRAME -> frame;
            case STACK -> stack;
            case MOTOR -> motor;
            case PROP -> prop;
            case VIDEO -> video;
            case BATTERY -> battery;
            case ACCESSORY -> throw new IllegalArgumentException("Zubehör über accessory(slot) abfragen");
        };
    }

    /** Was sitzt in diesem Slot? Leer, wenn der Slot nicht belegt ist. */
    public Optional<Identifier> accessory(AccessorySlot slot) {
        // The constructor forbids null ids, so an empty result always means the slot is
        // unoccupied.
        return Optional.ofNullable(accessories.get(slot));
    }

    /** Kopie mit getauschtem Pflichtteil. Zubehör wird über withAccessory gesetzt. */
    public BuildSpec withPart(PartKind kind, Identifier id) {
        return switch (kind) {
            case FRAME -> new BuildSpec(id, stack, motor, prop, video, battery, accessories);
            case STACK -> new BuildSpec(frame, id, motor, prop, video, battery, accessories);
            case MOTOR -> new BuildSpec(frame, stack, id, prop, video, battery, accessories);
            case PROP -> new BuildSpec(frame, stack, motor, id, video, battery, accessories);
            case VIDEO -> new BuildSpec(frame, stack, motor, prop, id, battery, accessories);
            case BATTERY -> new BuildSpec(frame, stack, motor, prop, video, id, accessories);
            case ACCESSORY -> throw new IllegalArgumentException(
                    "Zubehör über withAccessory(slot, id) setzen");
        };
    }

    /** Kopie mit belegtem Slot; ein vorhandenes Zubehör wird ersetzt. */
    public BuildSpec withAccessory(AccessorySlot slot, Identifier id) {
        EnumMap<AccessorySlot, Identifier> copy = new EnumMap<>(AccessorySlot.class);
        // The stored map is unmodifiable, so edits happen on a fresh copy, which the constructor
        // then copies once more.
        copy.putAll(accessories);
        // A null id is not caught here; it reaches the constructor and throws there.
        copy.put(slot, id);
        return new BuildSpec(frame, stack, motor, prop, video, battery, copy);
    }

    /** Kopie mit freigewordenem Slot; unverändert, wenn der Slot leer war. */
    public BuildSpec withoutAccessory(AccessorySlot slot) {
        // Returns the same instance when nothing would change, so callers may receive an object
        // identical to the original.
        if (!accessories.containsKey(slot)) {
            return this;
        }
        EnumMap<AccessorySlot, Identifier> copy = new EnumMap<>(AccessorySlot.class);
        copy.putAll(accessories);
        copy.remove(slot);
        return new BuildSpec(frame, stack, motor, prop, video, battery, copy);
    }

    /** Alle Teile: die sechs Pflichtteile, dann das Zubehör in Slotreihenfolge. */
    public List<Identifier> allParts() {
        List<Identifier> out = new ArrayList<>(List.of(frame, stack, motor, prop, video, battery));
        out.addAll(accessories.values());
        // The result is unmodifiable. A spec with one accessory gives seven ids, with the required
        // parts first in fixed order.
        return List.copyOf(out);
    }
}
