package de.synetra.propwash.input.client.screen;

import de.synetra.propwash.input.DeviceNames;
import de.synetra.propwash.input.DeviceProfile;
import de.synetra.propwash.input.RadioSource;
import de.synetra.propwash.input.StickChannel;
import de.synetra.propwash.input.SwitchAssignment;
import de.synetra.propwash.input.SwitchSource;
import de.synetra.propwash.input.SwitchSources;
import de.synetra.propwash.input.client.DeviceInfo;
import de.synetra.propwash.input.client.RawInput;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Display names shared by every input tab: axes, buttons, bindings and devices.
 *
 * <p>Axis and button names use the gamepad layout's own names when the device
 * uses it. Every name falls back to a plain number past the end of its table,
 * so an unusual device never shows empty.
 */
public final class InputLabels {

    private InputLabels() {
    }

    /** Gamepad axes that have their own names. */
    private static final int PAD_AXES = 6;
    /** Gamepad buttons that have their own names. */
    private static final int PAD_BUTTONS = 15;

    /** The name of an axis, by gamepad layout or by number. */
    public static Component axis(int index, boolean gamepad) {
        // Pad names are used only for indices 0 to 5 on a gamepad layout. Anything else, including
        // negatives, shows a 1-based number.
        return gamepad && index >= 0 && index < PAD_AXES
                ? Component.translatable("propwash.input.pad.axis." + index)
                : Component.translatable("propwash.input.axis", index + 1);
    }

    /** The same axis name in compact form. */
    public static Component axisShort(int index, boolean gamepad) {
        return gamepad && index >= 0 && index < PAD_AXES
                ? Component.translatable("propwash.input.pad.axis_short." + index)
                : Component.translatable("propwash.input.axis_short", index + 1);
    }

    /**
     * The physical name of a button. Joystick buttons past the end of the
     * standard set are POV-hat bits and name the hat direction they stand for.
     */
    public static Component button(int index, boolean gamepad, int buttonCount) {
        // Gamepad button names take precedence over hat naming.
        if (gamepad && index >= 0 && index < PAD_BUTTONS) {
            return Component.translatable("propwash.input.pad.button." + index);
        }
        // A negative buttonCount means the count is unknown and turns hat naming off. Example:
        // buttonCount 12 and index 17 give offset 5, which names hat 2 with direction 1.
        if (buttonCount >= 0 && index >= buttonCount) {
            int hat = (index - buttonCount) / 4;
            int direction = (index - buttonCount) % 4;
            return Component.translatable("propwash.input.hat", hat + 1,
                    Component.translatable("propwash.input.hat.dir." + direction));
        }
        return Component.translatable("propwash.input.button", index + 1);
    }

    /** The name of one selectable switch source. */
    public static Component source(SwitchSources.Choice choice, DeviceProfile profile, int axes,
            boolean gamepad, int buttons) {
        return switch (choice.source()) {
            case BUTTON -> button(choice.index(), gamepad, buttons);
            case AXIS -> {
                // A positive aux number takes precedence over any stick mapped to the same axis.
                int aux = profile.auxNumber(choice.index(), axes);
                if (aux > 0) {
                    yield Component.translatable("propwash.input.aux_axis", aux,
                            axis(choice.index(), gamepad));
                }
                StickChannel stick = profile.stickOnAxis(choice.index());
                yield stick == null
                        ? axis(choice.index(), gamepad)
                        : Component.translatable("propwash.input.stick_axis",
                                axis(choice.index(), gamepad),
                                Component.translatable(stick.translationKey()));
            }
            case NONE -> Component.translatable("propwash.input.binding.none");
        };
    }

    /** The compact name of a binding's source. */
    public static Component sourceShort(SwitchAssignment binding, DeviceProfile profile, int axes,
            boolean gamepad, int buttons) {
        return switch (binding.source) {
            case NONE -> Component.translatable("propwash.input.binding.none");
            case BUTTON -> button(binding.index, gamepad, buttons);
            case AXIS -> {
                int aux = profile.auxNumber(binding.index, axes);
                yield aux > 0
                        ? Component.translatable("propwash.input.aux", aux)
                        : axisShort(binding.index, gamepad);
            }
        };
    }

    /** The full wording of a binding, including its invert state. */
    public static Component binding(SwitchAssignment binding, DeviceProfile profile, int axes,
            boolean gamepad, int buttons) {
        return binding(binding, profile, axes, gamepad, buttons, true);
    }

    public static Component binding(SwitchAssignment binding, DeviceProfile profile, int axes,
            boolean gamepad, int buttons, boolean showInvert) {
        // An unbound binding reads as none, whatever its invert and toggle flags say.
        if (!binding.bound()) {
            return Component.translatable("propwash.input.binding.none");
        }
        // Copied so the appends below work on a component of its own.
        MutableComponent label = source(SwitchSources.of(binding), profile, axes, gamepad, buttons).copy();
        // Only axis bindings carry an active range in micros.
        if (binding.source == SwitchSource.AXIS) {
            label.append(" ").append(Component.translatable("propwash.input.binding.range",
                    binding.activeLowMicros(), binding.activeHighMicros()));
        }
        if (showInvert && binding.invert) {
            label.append(" ").append(Component.translatable("propwash.input.binding.inverted"));
        }
        if (binding.toggle) {
            label.append(" ").append(Component.translatable("propwash.input.binding.toggled"));
        }
        return label;
    }

    /** {@link #binding} resolved against the given device state, if any. */
    public static Component bindingFor(SwitchAssignment binding, DeviceProfile profile, @Nullable RawInput raw) {
        boolean gamepad = raw != null && raw.usesGamepadLayout(profile);
        int axes = raw == null ? 0 : raw.axes(profile).length;
        // Without a live device, the labels use no gamepad names, zero axes and -1 buttons, so hat
        // names stay off.
        return binding(binding, profile, axes, gamepad, raw == null ? -1 : raw.buttonCount());
    }

    /** The kind id of a device: radio, gamepad or joystick. */
    public static String kindId(DeviceInfo device) {
        // The radio check comes first, so a radio is never labelled a gamepad.
        if (device.radio()) {
            return "radio";
        }
        return device.gamepad() ? "gamepad" : "joystick";
    }

    public static Component deviceKind(DeviceInfo device) {
        return Component.translatable("propwash.input.kind." + kindId(device));
    }

    public static Component badge() {
        return Component.literal("EdgeTX/OpenTX");
    }

    /** The tag line after a device name: its kind, and the EdgeTX/OpenTX badge where it earned one. */
    public static Component deviceTags(DeviceInfo device) {
        return device.edgeTxOrOpenTx()
                ? Component.translatable("propwash.input.device.tags", deviceKind(device), badge())
                : deviceKind(device);
    }

    /** A device as it is listed: name, then its tags. */
    public static Component deviceLabel(DeviceInfo device) {
        return Component.translatable("propwash.input.device.entry", device.displayName(), deviceTags(device));
    }

    /** A device's name, with the EdgeTX/OpenTX badge where it has one. */
    public static Component deviceTitle(DeviceInfo device) {
        return device.edgeTxOrOpenTx()
                ? Component.translatable("propwash.input.device.badged", device.displayName(), badge())
                : Component.literal(device.displayName());
    }

    /** A profile's name as shown beside its controller, falling back when it has none. */
    public static String profileName(DeviceProfile profile, String fallback) {
        String cleaned = DeviceNames.displayName(profile.name);
        // An empty cleaned name falls back to the caller's text.
        return cleaned.isEmpty() ? fallback : cleaned;
    }

    public static Component source(RadioSource radioSource) {
        return Component.translatable(radioSource.translationKey());
    }
}
