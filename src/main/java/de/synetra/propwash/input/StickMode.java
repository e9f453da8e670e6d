package de.synetra.propwash.input;

/**
 * Which physical stick carries which control channel. Mode 2 is throttle and yaw on the left,
 * pitch and roll on the right.
 */
public enum StickMode {
    /**
     * Arguments are number, throttleLeft and yawLeft. Pitch always sits opposite throttle, and
     * roll opposite yaw.
     */
    MODE_1(1, false, true),
    MODE_2(2, true, true),
    MODE_3(3, false, false),
    MODE_4(4, true, false);

    /** The mode used when none is set. */
    public static final StickMode DEFAULT = MODE_2;

    private final int number;
    private final boolean throttleLeft;
    private final boolean yawLeft;

    StickMode(int number, boolean throttleLeft, boolean yawLeft) {
        this.number = number;
        this.throttleLeft = throttleLeft;
        this.yawLeft = yawLeft;
    }

    public int number() {
        return number;
    }

    /** An unknown number falls back to {@link #DEFAULT}. */
    public static StickMode byNumber(int number) {
        for (StickMode mode : values()) {
            if (mode.number == number) {
                return mode;
            }
        }
        // Unknown numbers such as 0 or 5 give MODE_2.
        return DEFAULT;
    }

    /** A {@code null} mode means {@link #DEFAULT}. */
    public static StickMode orDefault(StickMode mode) {
        return mode == null ? DEFAULT : mode;
    }

    /** Whether the channel sits on a stick's vertical axis. */
    public static boolean vertical(StickChannel channel) {
        return channel == StickChannel.THROTTLE || channel == StickChannel.PITCH;
    }

    /** Whether this mode places the channel on the left stick. */
    public boolean left(StickChannel channel) {
        return switch (channel) {
            case THROTTLE -> throttleLeft;
            case PITCH -> !throttleLeft;
            case YAW -> yawLeft;
            case ROLL -> !yawLeft;
        };
    }

    /**
     * The channel placed at a physical position: the vertical axis holds throttle or pitch, the
     * horizontal axis yaw or roll.
     */
    public StickChannel channel(boolean left, boolean vertical) {
        if (vertical) {
            // Example: MODE_1 has throttle on the right, so channel(true, true) is PITCH.
            return left == throttleLeft ? StickChannel.THROTTLE : StickChannel.PITCH;
        }
        return left == yawLeft ? StickChannel.YAW : StickChannel.ROLL;
    }

    /** Whether the channel sits on the same side in this mode and in {@code other}. */
    public boolean sameSide(StickChannel channel, StickMode other) {
        return left(channel) == other.left(channel);
    }

    /** The four channels as physical stick positions in this mode. */
    public Sticks place(float roll, float pitch, float yaw, float throttle) {
        float leftX = yawLeft ? yaw : roll;
        float rightX = yawLeft ? roll : yaw;
        float leftY = throttleLeft ? throttle : pitch;
        float rightY = throttleLeft ? pitch : throttle;
        return new Sticks(leftX, leftY, rightX, rightY);
    }

    /** Places sticks given in mode-2 layout as they sit in this mode. */
    public Sticks fromMode2(float leftX, float leftY, float rightX, float rightY) {
        // Mode-2 layout is left X yaw, left Y throttle, right X roll, right Y pitch. That is why
        // the arguments are reordered into place.
        return place(rightX, rightY, leftX, leftY);
    }

    public String translationKey() {
        return "propwash.input.stick_mode.mode_" + number;
    }

    /** Describes the layout of the mode. */
    public String layoutKey() {
        return translationKey() + ".layout";
    }

    /** Mode 2 uses the base key; other modes get a mode suffix. */
    public String variantKey(String base) {
        // Example: MODE_3 with "foo" gives "foo.mode3".
        return this == MODE_2 ? base : base + ".mode" + number;
    }

    public String sideKey(String base, StickChannel channel) {
        return base + (left(channel) ? ".left" : ".right");
    }

    /**
     * Four stick channels as physical stick positions.
     *
     * @param leftX yaw in modes 1 and 2, roll in modes 3 and 4
     * @param leftY throttle in modes 2 and 4, pitch in modes 1 and 3
     */
    public record Sticks(float leftX, float leftY, float rightX, float rightY) {}
}
