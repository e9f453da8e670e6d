/*
 * Maps each switch function to its KeyDefaults entry, and through that entry's mapping name finds
 * the registered KeyMapping and its labels. The chain runs entry, then mapping, then keyLabel, and
 * the class keeps no state.
 */
package de.synetra.propwash.input.client;

import de.synetra.propwash.input.SwitchFunction;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Ordnet jeder Schaltfunktion ihre Taste zu.
 */
public final class FunctionKeys
{
    private FunctionKeys()
    {
    }

    /** Der Tasteneintrag, der die Funktion bedient. */
    public static KeyDefaults.Entry entry(SwitchFunction function)
    {
        // A switch expression over an enum without a default must cover every constant, so a new
        // SwitchFunction constant fails to compile until it gets a case here.
        return switch (function)
        {
            case ARM -> KeyDefaults.ARM;
            case TURTLE -> KeyDefaults.TURTLE;
            case ANGLE -> KeyDefaults.MODE_ANGLE;
            case HORIZON -> KeyDefaults.MODE_HORIZON;
            case RESCUE -> KeyDefaults.RESCUE;
            case FLIP_OVER -> KeyDefaults.FLIP_UPRIGHT;
            case SET_HOME -> KeyDefaults.SET_HOME;
            case BEEPER -> KeyDefaults.BEEPER;
            case RESET -> KeyDefaults.RESET;
            case RECORD -> KeyDefaults.ACTION_CAM_RECORD;
            case LEDS_OFF -> KeyDefaults.LEDS;
            case ALT_HOLD -> KeyDefaults.ALT_HOLD;
            case POS_HOLD -> KeyDefaults.POS_HOLD;
            case CARGO_DROP -> KeyDefaults.CARGO_DROP;
            case MODE_3D -> KeyDefaults.MODE_3D;
            case BLACKBOX -> KeyDefaults.BLACKBOX;
            case VTX_POWER -> KeyDefaults.VTX_POWER;
            // The accessory and command groups each share one case and pass the function itself on
            // to KeyDefaults.
            case ACCESSORY_1, ACCESSORY_2, ACCESSORY_3, ACCESSORY_4 -> KeyDefaults.accessory(function);
            case COMMAND_1, COMMAND_2, COMMAND_3, COMMAND_4, COMMAND_5, COMMAND_6, COMMAND_7, COMMAND_8 -> KeyDefaults.command(function);
        };
    }

    /** Die registrierte Taste zur Funktion, {@code null}, wenn es keine gibt. */
    public static @Nullable KeyMapping mapping(SwitchFunction function)
    {
        return KeyMapping.get(entry(function).mappingName());
    }

    /** Die Beschriftung der belegten Taste, sonst der Hinweis, dass sie nicht belegt ist. */
    public static Component keyLabel(SwitchFunction function)
    {
        KeyMapping mapping = mapping(function);

        // A missing registration and an unbound key both give the same unbound label.
        if (mapping == null || mapping.isUnbound()) return Component.translatable("propwash.input.key.unbound");

        return KeyNames.of(mapping);
    }

    /** Der Name der Aktion zur Funktion. */
    public static Component actionLabel(SwitchFunction function)
    {
        // The mapping name also serves as the translation key, so this label needs no registered
        // KeyMapping.
        return Component.translatable(entry(function).mappingName());
    }
}
