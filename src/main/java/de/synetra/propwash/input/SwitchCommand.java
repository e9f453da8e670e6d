package de.synetra.propwash.input;

import java.util.Objects;

/**
 * The two commands run when a switch is turned on and off.
 *
 * <p>Empty means <em>no command</em>.
 */
public final class SwitchCommand {
    /** Sent when the mode becomes active. */
    public String on = "";

    /** Sent when it stops. */
    public String off = "";

    public SwitchCommand() {
    }

    public SwitchCommand(String on, String off) {
        // A null command is stored as empty, meaning no command.
        this.on = on == null ? "" : on;
        this.off = off == null ? "" : off;
    }

    public boolean hasOn() {
        // The fields are public and may be set to null directly, so null also counts as no
        // command.
        return on != null && !on.isEmpty();
    }

    public boolean hasOff() {
        return off != null && !off.isEmpty();
    }

    /** Whether there is nothing to send at all. */
    public boolean empty() {
        return !hasOn() && !hasOff();
    }

    /** The command for the given switch state. */
    public String text(boolean on) {
        return on ? this.on : off;
    }

    public SwitchCommand copy() {
        return new SwitchCommand(on, off);
    }

    /** Cleans both commands after loading. */
    public void sanitize() {
        on = SwitchCommands.cleanStored(on);
        off = SwitchCommands.cleanStored(off);
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals also matches two null fields.
        return o instanceof SwitchCommand c
                && Objects.equals(c.on, on)
                && Objects.equals(c.off, off);
    }

    @Override
    public int hashCode() {
        return Objects.hash(on, off);
    }

    @Override
    public String toString() {
        return "SwitchCommand[" + on + " | " + off + "]";
    }
}
