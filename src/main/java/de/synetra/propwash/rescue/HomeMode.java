package de.synetra.propwash.rescue;

import java.util.Locale;

/** Wie der Heimpunkt festgelegt wird. */
public enum HomeMode {
    FIRST_ARM,
    EVERY_ARM,
    PILOT,
    MANUAL;

    /** Übersetzungsschlüssel des Modus. */
    public String translationKey() {
        // Example: FIRST_ARM gives "propwash.rescue.home_mode.first_arm".
        return "propwash.rescue.home_mode." + name().toLowerCase(Locale.ROOT);
    }
}
