package de.synetra.propwash.input;

import java.util.Locale;

/** A stick channel a user can assign to a physical axis. */
public enum StickChannel {
    ROLL,
    PITCH,
    YAW,
    THROTTLE;

    public String translationKey() {
        // Built from the constant name lower-cased with Locale.ROOT, so renaming a constant
        // changes its key. THROTTLE gives "propwash.input.channel.throttle".
        return "propwash.input.channel." + name().toLowerCase(Locale.ROOT);
    }

    /** Short label. */
    public String shortKey() {
        return "propwash.input.channel_short." + name().toLowerCase(Locale.ROOT);
    }

    /** Prompt asking the user to move this stick. */
    public String promptKey() {
        return "propwash.input.wizard.move." + name().toLowerCase(Locale.ROOT);
    }

    /** Whether the channel rests at centre; throttle does not. */
    public boolean centered() {
        return this != THROTTLE;
    }
}
