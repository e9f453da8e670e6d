package de.synetra.propwash.guide.scene;

/**
 * Ein Teil einer Drohne. Teile mit {@link #perSlot()} (Motoren und Propeller) haben je einen Slot für
 * jeden der {@link #SLOTS} Plätze, alle anderen einen einzigen.
 */
public enum DronePart {
    FRAME(false),
    STACK(false),
    MOTORS(true),
    PROPS(true),
    VIDEO(false),
    BATTERY(false);

    /** Anzahl der Plätze für Motoren und Propeller. */
    public static final int SLOTS = 4;

    private final boolean perSlot;

    DronePart(boolean perSlot) {
        this.perSlot = perSlot;
    }

    /** Hat das Teil einen eigenen Slot je Platz? */
    public boolean perSlot() {
        return perSlot;
    }

    /** Anzahl der Slots dieses Teils. */
    public int slots() {
        // This sizes PartState.progress: MOTORS and PROPS get 4 entries, every other part gets 1.
        return perSlot ? SLOTS : 1;
    }
}
