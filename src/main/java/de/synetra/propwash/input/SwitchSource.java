package de.synetra.propwash.input;

/** Physical activation source of a radio switch. */
public enum SwitchSource {
    /** Unbound — the radio does not drive this switch. */
    NONE,
    /** A device button function, push button or hat pad. */
    BUTTON,
    /** A joystick or trigger axis that is bound as ON/OFF. */
    AXIS
}
