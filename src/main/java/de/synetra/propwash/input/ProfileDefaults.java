package de.synetra.propwash.input;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Defaults and migration for saved radio profiles. */
public final class ProfileDefaults {
    /**
     * Axis indices on a standard pad: the sticks use 0..3 and the triggers 4..5, so PAD_AXES
     * counts all six.
     */
    public static final int PAD_LEFT_X = 0;
    public static final int PAD_LEFT_Y = 1;
    public static final int PAD_RIGHT_X = 2;
    public static final int PAD_RIGHT_Y = 3;
    /** Extra gamepad axes: the triggers. */
    public static final int PAD_LEFT_TRIGGER = 4;
    public static final int PAD_RIGHT_TRIGGER = 5;
    public static final int PAD_AXES = 6;
    /**
     * Button indices on a standard pad. These are indices, not bit masks.
     */
    public static final int PAD_SOUTH = 0;
    public static final int PAD_EAST = 1;
    public static final int PAD_WEST = 2;
    public static final int PAD_NORTH = 3;
    public static final int PAD_BACK = 4;
    public static final int PAD_GUIDE = 5;
    public static final int PAD_START = 6;
    public static final int PAD_LEFT_STICK = 7;
    public static final int PAD_RIGHT_STICK = 8;
    public static final int PAD_LEFT_SHOULDER = 9;
    public static final int PAD_RIGHT_SHOULDER = 10;

    /** Number of standard gamepad buttons. */
    public static final int PAD_BUTTONS = 15;

    /**
     * Radio axis indices for ch5..ch8, so channel n is axis n-1. radio() binds each one only when
     * axisCount is greater than the index.
     */
    public static final int AUX_ARM = 4;
    public static final int AUX_MODE = 5;
    public static final int AUX_BEEPER = 6;
    public static final int AUX_RESCUE = 7;

    /**
     * Switch windows in microseconds. High runs 1700..2100 (see high()) and mid runs 1300..1675. A
     * reading between 1675 and 1700 falls in neither window.
     */
    public static final int SWITCH_HIGH_LOW_US = 1700;
    public static final int SWITCH_MID_LOW_US = 1300;
    public static final int SWITCH_MID_HIGH_US = 1675;

    private ProfileDefaults() {}

    private static final List<String> RADIO_WORDS = List.of(
            "edgetx", "opentx", "radiomaster", "frsky", "taranis", "horus", "jumper",
            "tbs", "tango", "mambo", "boxer", "zorro", "tx16", "tx12", "tx15", "pocket",
            "flysky", "literadio", "betafpv", "ethos", "rc transmitter", "rc joystick",
            "fpv", "radiolink", "futaba", "spektrum", "interlink", "rc simulator",
            "t-lite", "t-pro", "mt12", "gx12");

    /**
     * Case-insensitive substring match on the ROOT locale, so the default locale cannot change how
     * letters fold. Any single hit counts, and a null name never matches.
     */
    public static boolean looksLikeRadio(String deviceName) {
        if (deviceName == null) return false;
        String name = deviceName.toLowerCase(java.util.Locale.ROOT);
        for (String word : RADIO_WORDS) {
            if (name.contains(word)) return true;
        }
        return false;
    }

    /** gamepadLayout hints are unreliable (a radio can present as a "gamepad"); the name wins. */
    public static boolean prefersGamepadLayout(String deviceName, boolean gamepadHint) {
        return gamepadHint && !looksLikeRadio(deviceName);
    }

    /** Default mapping for the connected device. */
    public static DeviceProfile create(String deviceName, boolean gamepadLayout, int axisCount) {
        return create(deviceName, gamepadLayout, axisCount, StickMode.DEFAULT);
    }

    /** Default mapping; gamepad layouts use the player's chosen stick mode. */
    public static DeviceProfile create(String deviceName, boolean gamepadLayout, int axisCount, StickMode mode) {
        // The radio path ignores mode, and the gamepad path ignores axisCount.
        return prefersGamepadLayout(deviceName, gamepadLayout)
                ? gamepad(deviceName, mode) : radio(deviceName, axisCount);
    }

    public static DeviceProfile radio(String deviceName, int axisCount) {
        DeviceProfile p = new DeviceProfile();
        p.name = deviceName == null ? "" : deviceName;
        p.gamepadLayout = false;
        // Axes 0..3 become roll, pitch, throttle and yaw, none inverted. With axisCount 2,
        // throttle and yaw stay unassigned.
        p.roll = axisOrNone(0, axisCount, false);
        p.pitch = axisOrNone(1, axisCount, false);
        p.throttle = axisOrNone(2, axisCount, false);
        p.yaw = axisOrNone(3, axisCount, false);
        p.deadband = 0.01F;
        p.throttleMode = ThrottleMode.FULL_RANGE;

        // AUX channels ch5..ch8 land on axes 4..7: arm, flight mode (high = Angle,
        // mid = Horizon), beeper and rescue. Missing channels leave the binding unset.
        if (axisCount > AUX_ARM) p.setBinding(SwitchFunction.ARM, high(AUX_ARM));
        // On axis 5, 1700..2100 gives Angle and 1300..1675 gives Horizon. Below 1300 neither is
        // active.
        if (axisCount > AUX_MODE) {
            p.setBinding(SwitchFunction.ANGLE, high(AUX_MODE));
            p.setBinding(SwitchFunction.HORIZON,
                    SwitchAssignment.axisMicros(AUX_MODE, SWITCH_MID_LOW_US, SWITCH_MID_HIGH_US));
        }
        if (axisCount > AUX_BEEPER) p.setBinding(SwitchFunction.BEEPER, high(AUX_BEEPER));
        if (axisCount > AUX_RESCUE) p.setBinding(SwitchFunction.RESCUE, high(AUX_RESCUE));
        return p;
    }

    public static DeviceProfile gamepad(String deviceName) {
        return gamepad(deviceName, StickMode.DEFAULT);
    }

    public static DeviceProfile gamepad(String deviceName, StickMode mode) {
        DeviceProfile p = new DeviceProfile();
        p.name = deviceName == null ? "" : deviceName;
        p.gamepadLayout = true;
        StickMode m = StickMode.orDefault(mode);
        p.roll = padStick(m, StickChannel.ROLL);
        p.pitch = padStick(m, StickChannel.PITCH);
        p.yaw = padStick(m, StickChannel.YAW);
        p.throttle = padStick(m, StickChannel.THROTTLE);
        p.deadband = 0.08F;
        // A gamepad throttle uses the upper half of the stick, at a reduced rate.
        p.throttleMode = ThrottleMode.UPPER_HALF;
        p.throttleRate = 0.8F;

        // Arming toggles on each press of the right shoulder.
        p.setBinding(SwitchFunction.ARM, SwitchAssignment.toggleButton(PAD_RIGHT_SHOULDER));
        // Starts on. migrate() upgrades the older off-start toggle to this exact assignment, so
        // keep the two in step.
        p.setBinding(SwitchFunction.ANGLE, SwitchAssignment.toggleButton(PAD_LEFT_SHOULDER).startingOn());
        // Flip-over, set-home and reset are momentary buttons, not toggles.
        p.setBinding(SwitchFunction.FLIP_OVER, SwitchAssignment.button(PAD_WEST, false));
        p.setBinding(SwitchFunction.RESCUE, SwitchAssignment.toggleButton(PAD_EAST));
        p.setBinding(SwitchFunction.BEEPER, SwitchAssignment.toggleButton(PAD_NORTH));
        p.setBinding(SwitchFunction.SET_HOME, SwitchAssignment.button(PAD_START, false));
        p.setBinding(SwitchFunction.RESET, SwitchAssignment.button(PAD_BACK, false));
        return p;
    }

    /** The standard-pad axis a stick channel lands on for the given stick mode. */
    public static int padAxis(StickMode mode, StickChannel channel) {
        // Vertical channels go to a Y axis and the rest to X; the mode picks the hand. A channel
        // that is left and vertical lands on PAD_LEFT_Y (1).
        boolean left = mode.left(channel);
        if (StickMode.vertical(channel)) return left ? PAD_LEFT_Y : PAD_RIGHT_Y;
        return left ? PAD_LEFT_X : PAD_RIGHT_X;
    }

    /** Default gamepad stick mapping; vertical axes are inverted. */
    public static ChannelMapping padStick(StickMode mode, StickChannel channel) {
        return new ChannelMapping(padAxis(mode, channel), StickMode.vertical(channel));
    }

    /**
     * True when the four stick channels sit on the standard-pad axes exactly where
     * {@link #padAxis} puts them for {@code mode}. Polarity is checked too.
     */
    public static boolean padSticksMatch(DeviceProfile p, StickMode mode) {
        // Every channel must match, and a null mapping fails the whole check.
        for (StickChannel c : StickChannel.values()) {
            ChannelMapping got = p.channel(c);
            ChannelMapping want = padStick(mode, c);
            if (got == null || got.axis != want.axis || got.invert != want.invert) return false;
        }
        return true;
    }

    /** Result of {@link #remapPadSticks}. */
    public enum PadRemap {
        /** Not a gamepad profile; nothing to remap. */
        NOT_GAMEPAD,
        /** Sticks already sit where the target mode wants them. */
        ALREADY,
        /** Re-homed to the target hand. */
        REMAPPED,
        /** Sticks match neither the source nor the target mode; left untouched. */
        CUSTOM
    }

    /**
     * Change the stick homes to match the player's hand preference WITHOUT redoing
     * calibration: each axis keeps the min/center/max values the player measured, only the
     * channel→axis assignment moves. Returns what happened so the caller can say it plainly.
     */
    public static PadRemap remapPadSticks(DeviceProfile p, StickMode from, StickMode to) {
        // The target is tested before the source. A profile already in the target layout reports
        // ALREADY, even when from equals to. Anything matching neither layout is left as the
        // player set it.
        if (!p.gamepadLayout) return PadRemap.NOT_GAMEPAD;
        if (padSticksMatch(p, to)) return PadRemap.ALREADY;
        if (!padSticksMatch(p, from)) return PadRemap.CUSTOM;
        applyPadSticks(p, to);
        return PadRemap.REMAPPED;
    }

    /** Re-home the four sticks to {@code to}, carrying each axis's measured calibration along. */
    public static void applyPadSticks(DeviceProfile p, StickMode to) {
        // Calibration is keyed by physical axis, not by channel. Unassigned mappings are skipped.
        // If two channels share an axis, the later one in values() order wins.
        Map<Integer, ChannelMapping> byAxis = new HashMap<>();
        for (StickChannel c : StickChannel.values()) {
            ChannelMapping m = p.channel(c);
            if (m != null && m.assigned()) byAxis.put(m.axis, m);
        }
        // Build the new set first so no axis steals another channel's calibration mid-swap.
        Map<StickChannel, ChannelMapping> next = new EnumMap<>(StickChannel.class);
        for (StickChannel c : StickChannel.values()) {
            ChannelMapping fresh = padStick(to, c);
            // An axis with no assigned mapping before keeps the calibration padStick builds.
            ChannelMapping old = byAxis.get(fresh.axis);
            if (old != null) {
                fresh.min = old.min;
                fresh.center = old.center;
                fresh.max = old.max;
            }
            next.put(c, fresh);
        }
        for (StickChannel c : StickChannel.values()) p.setChannel(c, next.get(c));
    }

    private static SwitchAssignment high(int axis) {
        // 2100 is the top of every high window built here.
        return SwitchAssignment.axisMicros(axis, SWITCH_HIGH_LOW_US, 2100);
    }

    /** Field fixes for profiles saved by older builds. */
    public static void migrate(DeviceProfile p, int from) {
        // from is the saved profile version. Each step runs for every version below its threshold,
        // so a version-0 profile gets all of them.
        if (from < 2 && p.calibrated()) p.setupDone = true;
        if (from < 1 && p.gamepadLayout) {
            // Older gamepad defaults used a plain rescue button and an Angle toggle that started off.
            SwitchAssignment rescue = p.binding(SwitchFunction.RESCUE);
            // Only the exact old default is replaced, so a binding the player changed stays.
            if (rescue.equals(SwitchAssignment.button(PAD_EAST, false))) {
                p.setBinding(SwitchFunction.RESCUE, SwitchAssignment.toggleButton(PAD_EAST));
            }
            SwitchAssignment angle = p.binding(SwitchFunction.ANGLE);
            if (angle.equals(SwitchAssignment.toggleButton(PAD_LEFT_SHOULDER))) {
                p.setBinding(SwitchFunction.ANGLE,
                        SwitchAssignment.toggleButton(PAD_LEFT_SHOULDER).startingOn());
            }
        }
        if (from < 2) {
            // Convert legacy invert flags once.
            for (SwitchAssignment binding : p.switches.values()) binding.migrateLegacyInvert();
        }
    }

    /** Re-derive defaults for the connected kind, keeping the name. */
    public static DeviceProfile reset(DeviceProfile current, boolean gamepadCapable, int axisCount) {
        return reset(current, gamepadCapable, axisCount, StickMode.DEFAULT);
    }

    public static DeviceProfile reset(DeviceProfile current, boolean gamepadCapable, int axisCount, StickMode mode) {
        // Gamepad defaults apply only when the profile was already a gamepad and the device can
        // still act as one. The device name is not consulted here.
        boolean pad = current.gamepadLayout && gamepadCapable;
        return pad ? gamepad(current.name, mode) : radio(current.name, axisCount);
    }

    private static ChannelMapping axisOrNone(int axis, int axisCount, boolean invert) {
        // An axis index at or beyond axisCount yields an unassigned mapping.
        return axis < axisCount ? new ChannelMapping(axis, invert) : ChannelMapping.unassigned();
    }
}
