package de.synetra.propwash.input;

import java.util.Locale;

/**
 * Which transport carries the controls.
 */
public enum RadioSource {
    NONE,
    JOYSTICK,
    GAMEPAD,
    KEYBOARD;

    /** Stable lang key derived from the enum name, not from controller display names. */
    public String translationKey() {
        // ROOT locale keeps the key the same under any default locale, for example
        // "propwash.input.source.gamepad".
        return "propwash.input.source." + name().toLowerCase(Locale.ROOT);
    }
}
