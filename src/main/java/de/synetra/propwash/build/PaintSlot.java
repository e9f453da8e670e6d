package de.synetra.propwash.build;

import java.util.Optional;

/**
 * Ein einzeln lackierbarer Platz der Drohne in fester Reihenfolge; jeder Propeller
 * hat einen eigenen Platz, alle übrigen Plätze gehören zu genau einem Lack-Kanal.
 */
public enum PaintSlot {
    /**
     * The declaration order is the fixed slot order that values(), COUNT and PaintCost rely on.
     * Each non-prop channel is used by exactly one slot.
     */
    FRAME("frame", PaintChannel.FRAME, -1),
    /** TPU-Schutzteile. */
    TPU("tpu", PaintChannel.TPU, -1),
    MOTORS("motors", PaintChannel.MOTOR, -1),
    /** Propeller 0/1 = vorne. */
    PROP_FRONT_LEFT("prop_fl", PaintChannel.PROP, 0),
    PROP_FRONT_RIGHT("prop_fr", PaintChannel.PROP, 1),
    /** Propeller 2/3 = hinten. */
    PROP_REAR_LEFT("prop_rl", PaintChannel.PROP, 2),
    PROP_REAR_RIGHT("prop_rr", PaintChannel.PROP, 3),
    STACK("stack", PaintChannel.STACK, -1),
    BATTERY("battery", PaintChannel.BATTERY, -1),
    CAMERA("camera", PaintChannel.CAMERA, -1),
    ANTENNA("antenna", PaintChannel.ANTENNA, -1),
    ACCESSORIES("accessories", PaintChannel.ACCESSORY, -1);

    /** Anzahl aller Plätze, die vier Propeller eingeschlossen. */
    public static final int COUNT = values().length;

    /** Anzahl der Propeller-Plätze. */
    public static final int PROPS = 4;

    /**
     * The array order must match the propPosition values 0 to 3 given to the constants.
     */
    private static final PaintSlot[] PROP_SLOTS = {PROP_FRONT_LEFT, PROP_FRONT_RIGHT, PROP_REAR_LEFT, PROP_REAR_RIGHT};

    private final String key;
    private final PaintChannel channel;
    /** Vorne: 0/1, hinten: 2/3, kein Propeller: -1. */
    private final int propPosition;

    PaintSlot(String key, PaintChannel channel, int propPosition) {
        this.key = key;
        this.channel = channel;
        this.propPosition = propPosition;
    }

    public String key() { return key; }

    public PaintChannel channel() { return channel; }

    public boolean isProp() { return propPosition >= 0; }

    /** Propellerposition 0..3; -1 für alles, was kein Propeller ist. */
    public int propPosition() { return propPosition; }

    /** Der Platz zu einer Propellerposition {@code 0..3}. */
    public static PaintSlot prop(int position) { return PROP_SLOTS[position]; }

    /** Der Platz eines Kanals; bei {@code PROP} entscheidet die auf 0..3 begrenzte Position. */
    public static PaintSlot of(PaintChannel channel, int propPosition) {
        // Out-of-range positions are clamped: 7 gives PROP_REAR_RIGHT and -1 gives
        // PROP_FRONT_LEFT.
        if (channel == PaintChannel.PROP) return prop(Math.max(0, Math.min(PROPS - 1, propPosition)));
        // Since each non-prop channel has a single slot, the first match is the only one.
        for (PaintSlot slot : values()) if (slot.channel == channel) return slot;
        // This is reached for a null channel, or for a channel that no slot uses.
        throw new IllegalArgumentException("Kein Lack-Platz für " + channel);
    }

    /** Den Platz zum Schlüssel, sonst leer. */
    public static Optional<PaintSlot> byKey(String key) {
        for (PaintSlot slot : values()) if (slot.key.equals(key)) return Optional.of(slot);
        return Optional.empty();
    }
}
