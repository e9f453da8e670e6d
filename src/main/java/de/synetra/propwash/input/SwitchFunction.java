package de.synetra.propwash.input;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Switch functions that can be bound to a device input via {@link SwitchAssignment}
 * and are evaluated by {@link SwitchEvaluator}: flight switches, accessory actions
 * and a fixed number of command slots starting with {@link #COMMAND_1}.
 */
public enum SwitchFunction {
    /**
     * Ordinals are bit positions in SwitchEvaluator and define the accessory and command ranges.
     * Inserting or reordering constants shifts stored bits and ranges.
     */
    ARM,
    ANGLE,
    HORIZON,
    RESCUE,
    FLIP_OVER,
    SET_HOME,
    BEEPER,
    RESET,
    RECORD,
    LEDS_OFF,
    ALT_HOLD,
    POS_HOLD,
    CARGO_DROP,
    MODE_3D,
    BLACKBOX,
    VTX_POWER,
    TURTLE,

    /*
     * accessory actions, numbered 1..4.
     */
    ACCESSORY_1,
    ACCESSORY_2,
    ACCESSORY_3,
    ACCESSORY_4,

    /*
     * command slots. The order of the constants defines the order of the commands.
     */
    COMMAND_1,
    COMMAND_2,
    COMMAND_3,
    COMMAND_4,
    COMMAND_5,
    COMMAND_6,
    COMMAND_7,
    COMMAND_8;

    /** number of command slots */
    public static final int COMMAND_COUNT = 8;

    /** number of accessory actions, ACCESSORY_1..ACCESSORY_4 */
    public static final int ACCESSORY_COUNT = 4;

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final SwitchFunction[] VALUES = values();

    public String translationKey() {
        // Example: MODE_3D gives "propwash.input.switch.mode_3d". Locale.ROOT keeps the
        // lowercasing independent of the default locale.
        return "propwash.input.switch." + name().toLowerCase(Locale.ROOT);
    }

    /** a command slot switch */
    public boolean command() {
        return ordinal() >= COMMAND_1.ordinal();
    }

    /** slot position of a command switch, otherwise -1 */
    public int commandIndex() {
        return command() ? ordinal() - COMMAND_1.ordinal() : -1;
    }

    /** a switch that triggers an accessory action */
    public boolean accessoryAction() {
        return ordinal() >= ACCESSORY_1.ordinal() && ordinal() <= ACCESSORY_4.ordinal();
    }

    /** accessory number 1..4 of a switch, otherwise 0 */
    public int accessoryNumber() {
        // Example: ACCESSORY_3 gives 3.
        return accessoryAction() ? ordinal() - ACCESSORY_1.ordinal() + 1 : 0;
    }

    /** accessory action by number 1..4 */
    public static SwitchFunction accessory(int number) {
        if (number < 1 || number > ACCESSORY_COUNT) {
            throw new IllegalArgumentException("Zubehör-Aktion " + number);
        }
        return VALUES[ACCESSORY_1.ordinal() + number - 1];
    }

    /** command switch by slot position 0..{@link #COMMAND_COUNT} - 1 */
    public static SwitchFunction command(int index) {
        if (index < 0 || index >= COMMAND_COUNT) {
            throw new IllegalArgumentException("Befehl " + index);
        }
        return VALUES[COMMAND_1.ordinal() + index];
    }

    /** everything except the command slots */
    public static List<SwitchFunction> flightFunctions() {
        List<SwitchFunction> out = new ArrayList<>();
        for (SwitchFunction function : values()) {
            if (!function.command()) {
                out.add(function);
            }
        }
        return out;
    }

    /** the command slots in order */
    public static List<SwitchFunction> commands() {
        List<SwitchFunction> out = new ArrayList<>();
        for (int i = 0; i < COMMAND_COUNT; i++) {
            out.add(command(i));
        }
        return out;
    }

    /**
     * Whether this switch may be bound as a toggle. Momentary flight switches
     * and accessory actions may not; command slots may.
     */
    public boolean supportsToggle() {
        // The switch has no default, so every new constant must be listed here before it compiles.
        return switch (this) {
            case ARM, ANGLE, HORIZON, RESCUE, BEEPER, RECORD, LEDS_OFF, ALT_HOLD,
                 POS_HOLD, MODE_3D, BLACKBOX, TURTLE -> true;
            case FLIP_OVER, SET_HOME, RESET, CARGO_DROP, VTX_POWER -> false;
            case ACCESSORY_1, ACCESSORY_2, ACCESSORY_3, ACCESSORY_4 -> false;
            case COMMAND_1, COMMAND_2, COMMAND_3, COMMAND_4,
                 COMMAND_5, COMMAND_6, COMMAND_7, COMMAND_8 -> true;
        };
    }

    /**
     * Whether a new binding of this switch to a gamepad button latches by default.
     */
    public boolean latchesOnGamepad() {
        // This list matches the flight switches that support toggling. Command slots never latch
        // by default.
        return this == ARM || this == ANGLE || this == HORIZON
                || this == RESCUE || this == BEEPER || this == RECORD
                || this == LEDS_OFF || this == ALT_HOLD
                || this == POS_HOLD || this == MODE_3D || this == BLACKBOX
                || this == TURTLE;
    }
}
