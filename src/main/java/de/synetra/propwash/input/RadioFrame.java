/*
 * Holds one input frame as a record. The canonical constructor replaces null fields with empty or
 * idle values and clamps the sticks and the 3D throttle. When the source is NONE, it then resets
 * all other fields to idle. The eight-argument constructor takes the 3D throttle from the stick
 * throttle, or 0.5 when there are no sticks.
 */
package de.synetra.propwash.input;

/**
 * One complete input frame: source, device, sticks, switch state and the raw axes and
 * buttons together. A frame from {@link RadioSource#NONE} is always reset to idle values.
 */
public record RadioFrame(
        RadioSource source,
        String deviceName,
        String deviceGuid,
        StickPositions sticks,
        int activeSwitches,
        int readableSwitches,
        float[] axes,
        boolean[] buttons,
        float throttle3d) {

    private static final float[] NO_AXES = new float[0];
    private static final boolean[] NO_BUTTONS = new boolean[0];

    public static final RadioFrame NONE = new RadioFrame(RadioSource.NONE, "", "",
            StickPositions.IDLE, 0, 0, NO_AXES, NO_BUTTONS);

    public RadioFrame(
            RadioSource source,
            String deviceName,
            String deviceGuid,
            StickPositions sticks,
            int activeSwitches,
            int readableSwitches,
            float[] axes,
            boolean[] buttons) {
        // With null sticks, the canonical constructor substitutes IDLE anyway, so 0.5 here only
        // seeds throttle3d.
        this(source, deviceName, deviceGuid, sticks, activeSwitches, readableSwitches, axes, buttons,
                sticks == null ? 0.5F : sticks.throttle());
    }

    public RadioFrame {
        source = source == null ? RadioSource.NONE : source;
        deviceName = deviceName == null ? "" : deviceName;
        deviceGuid = deviceGuid == null ? "" : deviceGuid;
        sticks = sticks == null ? StickPositions.IDLE : sticks.clamped();
        axes = axes == null ? NO_AXES : axes;
        buttons = buttons == null ? NO_BUTTONS : buttons;
        // NaN becomes the 0.5 midpoint before any clamping; for example, 1.3 clamps to 1.0 and
        // -0.2 to 0.0.
        throttle3d = Float.isNaN(throttle3d)
                ? 0.5F
                : de.synetra.propwash.input.ChannelMapping.clamp(throttle3d, 0.0F, 1.0F);
        // Runs after normalisation, so a disconnected frame carries idle values whatever was
        // passed in.
        if (source == RadioSource.NONE) {
            deviceName = "";
            deviceGuid = "";
            sticks = StickPositions.IDLE;
            activeSwitches = 0;
            readableSwitches = 0;
            axes = NO_AXES;
            buttons = NO_BUTTONS;
            throttle3d = 0.5F;
        }
    }

    public boolean connected() {
        return source != RadioSource.NONE;
    }
}
