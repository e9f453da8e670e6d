package de.synetra.propwash.input.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.synetra.propwash.input.KeyRepeatFilter;
import de.synetra.propwash.registry.client.ClientRegistrar;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;

/**
 * This module's key mappings, registered from the declarations in {@link KeyDefaults}.
 */
public final class InputKeys {
    // Flight axes
    public static final KeyMapping THROTTLE_UP = register(KeyDefaults.THROTTLE_UP);
    /**
     * Mappings register in field declaration order when the class initialises. COMMANDS comes
     * last, after every own mapping.
     */
    public static final KeyMapping THROTTLE_DOWN = register(KeyDefaults.THROTTLE_DOWN);
    public static final KeyMapping YAW_LEFT = register(KeyDefaults.YAW_LEFT);
    public static final KeyMapping YAW_RIGHT = register(KeyDefaults.YAW_RIGHT);
    public static final KeyMapping PITCH_FORWARD = register(KeyDefaults.PITCH_FORWARD);
    public static final KeyMapping PITCH_BACK = register(KeyDefaults.PITCH_BACK);
    public static final KeyMapping ROLL_LEFT = register(KeyDefaults.ROLL_LEFT);
    public static final KeyMapping ROLL_RIGHT = register(KeyDefaults.ROLL_RIGHT);
    public static final KeyMapping MOUSE_CENTER = register(KeyDefaults.MOUSE_CENTER);

    // Arming and flight modes
    public static final KeyMapping ARM = register(KeyDefaults.ARM);
    public static final KeyMapping FLIGHT_MODE = register(KeyDefaults.FLIGHT_MODE);
    public static final KeyMapping MODE_ACRO = register(KeyDefaults.MODE_ACRO);
    public static final KeyMapping MODE_ANGLE = register(KeyDefaults.MODE_ANGLE);
    public static final KeyMapping MODE_HORIZON = register(KeyDefaults.MODE_HORIZON);
    public static final KeyMapping ALT_HOLD = register(KeyDefaults.ALT_HOLD);
    public static final KeyMapping POS_HOLD = register(KeyDefaults.POS_HOLD);
    public static final KeyMapping MODE_3D = register(KeyDefaults.MODE_3D);
    public static final KeyMapping FLIP_UPRIGHT = register(KeyDefaults.FLIP_UPRIGHT);
    public static final KeyMapping TURTLE = register(KeyDefaults.TURTLE);
    public static final KeyMapping EXIT = register(KeyDefaults.EXIT);

    public static final KeyMapping BEEPER = register(KeyDefaults.BEEPER);
    public static final KeyMapping LEDS = register(KeyDefaults.LEDS);

    /** Opens the receiver wizard. */
    public static final KeyMapping RECEIVER_WIZARD = register(KeyDefaults.RECEIVER_WIZARD);

    /** The command actions, in {@link KeyDefaults#COMMANDS} order. */
    public static final List<KeyMapping> COMMANDS = KeyDefaults.COMMANDS.stream()
            .map(InputKeys::register)
            .toList();

    private InputKeys() {}

    /** Touching this class forces its key mappings to register. */
    public static void bootstrap() {}

    /** This module's own mappings, without the command actions. */
    public static List<KeyMapping> all() {
        // Same order as KeyDefaults.OWN. A new own mapping has to be added to both lists. The
        // command actions are not included.
        return List.of(
                THROTTLE_UP, THROTTLE_DOWN, YAW_LEFT, YAW_RIGHT,
                PITCH_FORWARD, PITCH_BACK, ROLL_LEFT, ROLL_RIGHT, MOUSE_CENTER,
                ARM, FLIGHT_MODE, MODE_ACRO, MODE_ANGLE, MODE_HORIZON,
                ALT_HOLD, POS_HOLD, MODE_3D, FLIP_UPRIGHT, TURTLE, EXIT, BEEPER, LEDS, RECEIVER_WIZARD);
    }

    /** True while any stick or throttle key is held. */
    public static boolean anyFlightKeyDown() {
        // Only the eight stick and throttle keys count, not mouse centering or the mode keys.
        // Going through down() means a held movement key counts for an unbound throttle or yaw
        // key.
        return down(THROTTLE_UP)
                || down(THROTTLE_DOWN)
                || down(YAW_LEFT)
                || down(YAW_RIGHT)
                || down(PITCH_FORWARD)
                || down(PITCH_BACK)
                || down(ROLL_LEFT)
                || down(ROLL_RIGHT);
    }

    /** Held-down state, with the unbound-key movement fallback applied. */
    public static boolean down(KeyMapping key) {
        return effective(key).isDown();
    }

    /** The key's label, from {@link #effective(KeyMapping)}. */
    public static Component label(KeyMapping key) {
        return KeyNames.of(effective(key));
    }

    /**
     * The key itself, or, when it is unbound, the movement key that stands in for it (see
     * {@link #movementFallback}).
     */
    public static KeyMapping effective(KeyMapping key) {
        // A bound key is always used as is, even when it is a throttle or yaw key.
        if (!key.isUnbound()) {
            return key;
        }
        KeyMapping movement = movementFallback(key);
        return movement == null ? key : movement;
    }

    /**
     * The movement key that stands in for the throttle and yaw mappings: forward/back for throttle
     * up/down, left/right for yaw left/right. Null for every other mapping, or when the options are
     * not available yet.
     */
    public static KeyMapping movementFallback(KeyMapping key) {
        // Early in startup the client or its options may not exist yet. Returning null then makes
        // effective() keep the original key.
        Minecraft mc = Minecraft.getInstance();
        Options options = mc == null ? null : mc.options;
        if (options == null) {
            return null;
        }
        if (key == THROTTLE_UP) {
            return options.keyUp;
        }
        if (key == THROTTLE_DOWN) {
            return options.keyDown;
        }
        if (key == YAW_LEFT) {
            return options.keyLeft;
        }
        if (key == YAW_RIGHT) {
            return options.keyRight;
        }
        return null;
    }

    /**
     * Consumes all queued clicks and lets the filter decide, from the click count and the held
     * state, whether this tick counts as a press.
     */
    public static boolean pressed(KeyMapping key, KeyRepeatFilter filter) {
        // Every queued click is drained, so the filter sees the whole tick's count, which may be
        // zero while the key is held.
        int clicks = 0;
        while (key.consumeClick()) {
            clicks++;
        }
        return filter.pressed(clicks, key.isDown());
    }

    /** Drains queued clicks without acting on them. */
    public static void drain(KeyMapping key) {
        // Queued clicks are dropped so they cannot fire on a later tick.
        while (key.consumeClick()) {
            // discard
        }
    }

    /** Declares one {@link KeyDefaults} entry, keyboard or mouse as its flag says. */
    private static KeyMapping register(KeyDefaults.Entry e) {
        // Only entries flagged mouse register with the MOUSE input type.
        return e.mouse()
                ? ClientRegistrar.keyMapping(e.name(), InputConstants.Type.MOUSE, e.key())
                : ClientRegistrar.keyMapping(e.name(), e.key());
    }
}
