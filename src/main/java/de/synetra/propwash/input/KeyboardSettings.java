package de.synetra.propwash.input;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The client-side keyboard input options: how fast the keys move the sticks, the stick
 * ceilings, how fast the throttle walks, whether a session starts in angle mode, and the
 * rebindable switch keys.
 *
 * <p>Missing fields keep their defaults; {@link #sanitize()} repairs out-of-range values.
 */
public final class KeyboardSettings {
    /** Key-to-stick rate in 1/s: higher reaches full deflection faster. */
    public float response = 7.0f;
    /** Roll/pitch keyboard ceiling (0-1). */
    public float rollPitchLimit = 0.6f;
    /** Yaw keys' ceiling (0-1). */
    public float yawLimit = 0.6f;
    /** How fast the throttle keys move the commanded throttle, per second. */
    public float throttleRate = 0.5f;
    /** A fresh session starts in angle mode. */
    public boolean startInAngle = true;
    /** The keyboard's rebindable switch keys: key names to their switch command. */
    public Map<String, SwitchCommand> commands = new LinkedHashMap<>();

    /** Deep enough to keep editing state and saved state isolated. */
    public KeyboardSettings copy() {
        KeyboardSettings copy = new KeyboardSettings();
        copy.response = this.response;
        copy.rollPitchLimit = this.rollPitchLimit;
        copy.yawLimit = this.yawLimit;
        copy.throttleRate = this.throttleRate;
        copy.startInAngle = this.startInAngle;
        // The map goes through SwitchCommands.copy instead of being shared by reference. The other
        // fields are primitives, so plain assignment already separates them.
        copy.commands = SwitchCommands.copy(this.commands);
        return copy;
    }

    /** Clamps values into safe ranges (non-finite numbers fall back to the defaults). */
    public void sanitize() {
        // Ranges are response 1-30 per second, both limits 0.1-1 and throttle rate 0.05-3 per
        // second. For example, rollPitchLimit 1.5 becomes 1.0 and NaN becomes 0.6. startInAngle
        // has no invalid value.
        this.response = finite(this.response, 7.0f, 1.0f, 30.0f);
        this.rollPitchLimit = finite(this.rollPitchLimit, 0.6f, 0.1f, 1.0f);
        this.yawLimit = finite(this.yawLimit, 0.6f, 0.1f, 1.0f);
        this.throttleRate = finite(this.throttleRate, 0.5f, 0.05f, 3.0f);
        this.commands = SwitchCommands.sanitize(this.commands);
    }

    /**
     * Non-finite input takes the fallback instead of being clamped, so +Infinity yields the
     * default rather than the maximum.
     */
    private static float finite(float value, float fallback, float min, float max) {
        return Float.isFinite(value) ? ChannelMapping.clamp(value, min, max) : fallback;
    }
}
