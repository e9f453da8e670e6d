/*
 * Phases of an autonomous return, each with a translation key; IDLE and LANDED are the only phases
 * that count as not flying.
 */
package de.synetra.propwash.rescue;

import java.util.Locale;

// The steps of an autonomous return.
public enum RescuePhase {
    IDLE,
    CLIMB,
    ESCAPE,
    CRUISE,
    HOLD,
    LAND,
    LANDED;

    public String translationKey() {
        return "propwash.rescue.phase." + name().toLowerCase(Locale.ROOT);
    }

    public boolean flying() {
        return this != IDLE && this != LANDED;
    }
}
