package de.synetra.propwash.sim;

/** Gruende, die das Armen verhindern, als Bits einer Maske. */
public enum ArmBlocker {
    // Die Reihenfolge bestimmt die Bits: neue Werte nur anhaengen, nie einfuegen.
    /** Arm-Schalter muss erst zurueckgesetzt werden. */
    ARM_SWITCH_NOT_RESET,
    THROTTLE_NOT_LOW,
    TILTED,
    PACK_DEPLETED,
    BUILD_INVALID,
    CRASH_COOLDOWN,
    FAILSAFE,
    REBOOTING,
    IN_FLUID,
    HARDWARE_FAULT,
    /** 3D-Modus: Gas muss in der Mitte stehen. */
    THROTTLE_NOT_CENTERED,
    /** Turtle: Armen nur im Stand. */
    TURTLE_AIRBORNE;

    /**
     * The bit is 1 << ordinal; TURTLE_AIRBORNE (ordinal 11) gives 2048. An int mask has room for
     * at most 32 values.
     */
    public int bit() {
        return 1 << ordinal();
    }

    public boolean isSet(int mask) {
        return (mask & bit()) != 0;
    }
}
