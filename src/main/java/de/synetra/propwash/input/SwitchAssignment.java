package de.synetra.propwash.input;

/**
 * What one flight mode is switched by.
 *
 * <p>A mode is on while its button is pressed, or while its axis sits inside the range between
 * {@code low} and {@code high}. Inversion mirrors the range of an axis and flips the output of
 * buttons and toggles.
 */
public final class SwitchAssignment {
    /** The largest controller index accepted. */
    public static final int MAX_INDEX = 127;

    /** Half the width of a range placed around a stick position. */
    public static final float RANGE_HALF_WIDTH = 0.2f;

    /** A range reaching this far towards an end of travel is widened to include it outright. */
    public static final float EDGE_SNAP = 0.9f;

    public SwitchSource source = SwitchSource.NONE;
    public int index = -1;
    public float low = 0.5f;
    public float high = 1.0f;
    public boolean invert = false;
    public boolean toggle = false;
    public boolean startOn = false;

    /** An unbound assignment. */
    public static SwitchAssignment none() {
        return new SwitchAssignment();
    }

    /** A button that is on while held. */
    public static SwitchAssignment button(int index, boolean invert) {
        SwitchAssignment b = new SwitchAssignment();
        b.source = SwitchSource.BUTTON;
        b.index = index;
        b.invert = invert;
        return b;
    }

    /** A button that flips the mode on every press. */
    public static SwitchAssignment toggleButton(int index) {
        SwitchAssignment b = button(index, false);
        b.toggle = true;
        return b;
    }

    /** Makes a toggle start in the on state; has no effect on other assignments. */
    public SwitchAssignment startingOn() {
        // startOn copies the toggle flag, so it can only become true on a toggle.
        startOn = toggle;
        return this;
    }

    /** An axis held somewhere inside this range keeps the mode engaged. Takes the bounds in either
     *  order and stores them as given, without widening them. */
    public static SwitchAssignment axisRange(int index, float low, float high) {
        SwitchAssignment b = new SwitchAssignment();
        b.source = SwitchSource.AXIS;
        b.index = index;
        b.low = Math.min(low, high);
        b.high = Math.max(low, high);
        return b;
    }

    /** An axis range given in microseconds, snapped and stored as axis travel. */
    public static SwitchAssignment axisMicros(int index, int lowMicros, int highMicros) {
        return axisRange(
                index,
                ChannelMath.fromRangeMicros(ChannelMath.snapRangeMicros(lowMicros)),
                ChannelMath.fromRangeMicros(ChannelMath.snapRangeMicros(highMicros)));
    }

    /**
     * A range around the stick's current position. A range close to an end of travel is widened
     * past that end.
     */
    public static SwitchAssignment axisAround(int index, float value) {
        float low = value - RANGE_HALF_WIDTH;
        float high = value + RANGE_HALF_WIDTH;
        // Example: value 0.75 gives low 0.55 and high 0.95. Since 0.95 >= EDGE_SNAP, high becomes
        // 1.2 and the range covers the top end.
        if (high >= EDGE_SNAP) {
            high = 1.2f;
        }
        if (low <= -EDGE_SNAP) {
            low = -1.2f;
        }
        return axisRange(index, ChannelMath.snapRange(low), ChannelMath.snapRange(high));
    }

    /** The range's lower bound in microseconds. */
    public int lowMicros() {
        return ChannelMath.rangeMicros(low);
    }

    public int highMicros() {
        return ChannelMath.rangeMicros(high);
    }

    /** The lower bound follows a drag but never crosses the upper one. */
    public void setLowMicros(int micros) {
        // The snapped value is capped at the current upper bound, so low never exceeds high.
        low = ChannelMath.fromRangeMicros(Math.min(ChannelMath.snapRangeMicros(micros), highMicros()));
    }

    public void setHighMicros(int micros) {
        high = ChannelMath.fromRangeMicros(Math.max(ChannelMath.snapRangeMicros(micros), lowMicros()));
    }

    /** Whether this assignment has a source and an index. */
    public boolean bound() {
        return source != SwitchSource.NONE && index >= 0;
    }

    /** Whether inversion is expressed as a mirrored range rather than as a flipped reading. A
     *  toggle has no range, so it can only ever be inverted in its logic. */
    public boolean mirrored() {
        return invert && !toggle && source == SwitchSource.AXIS;
    }

    /**
     * Whether inversion flips the output. True for an inverted toggle or button, which have no
     * range to mirror.
     */
    public boolean flipsOutput() {
        return invert && !mirrored();
    }

    /** The range in travel terms, once {@linkplain #mirrored mirroring} is accounted for. */
    public float activeLow() {
        return mirrored() ? -high : low;
    }

    public float activeHigh() {
        return mirrored() ? -low : high;
    }

    /** Microseconds of {@link #activeLow()}. */
    public int activeLowMicros() {
        return ChannelMath.rangeMicros(activeLow());
    }

    public int activeHighMicros() {
        return ChannelMath.rangeMicros(activeHigh());
    }

    public void setActiveLowMicros(int micros) {
        if (mirrored()) {
            // When mirrored, the active low is the mirror of the stored high, so dragging it edits
            // high. An active low of 1200 stores high at 1800.
            setHighMicros(mirrorMicros(micros));
        } else {
            setLowMicros(micros);
        }
    }

    public void setActiveHighMicros(int micros) {
        if (mirrored()) {
            setLowMicros(mirrorMicros(micros));
        } else {
            setHighMicros(micros);
        }
    }

    public void setActiveLow(float value) {
        if (mirrored()) {
            // The float form follows the same rule: the active low edits the negated stored high,
            // kept at or above low.
            high = Math.max(-value, low);
        } else {
            low = Math.min(value, high);
        }
    }

    public void setActiveHigh(float value) {
        if (mirrored()) {
            low = Math.min(-value, high);
        } else {
            high = Math.max(value, low);
        }
    }

    /** Mirror a reading through centre: 2000 and 1000 just exchange places. */
    public static int mirrorMicros(int micros) {
        // Mirrors around 1500: 1200 gives 1800, and 900 gives 2100.
        return 2000 + 1000 - micros;
    }

    /**
     * Whether the button is pressed or the axis sits inside its active range, before the output is
     * flipped.
     */
    public boolean engaged(float[] axes, boolean[] buttons) {
        if (!readable(axes, buttons)) {
            return false;
        }
        return switch (source) {
            case BUTTON -> buttons[index];
            case AXIS -> {
                float v = axes[index];
                yield !Float.isNaN(v) && v >= activeLow() && v <= activeHigh();
            }
            default -> false;
        };
    }

    /**
     * Whether the mode is on, after inversion and accounting for {@link #readable(float[], boolean[])
     * whether anything is there to read at all}.
     */
    public boolean rawActive(float[] axes, boolean[] buttons) {
        // Engaged XOR flipped output. An unreadable control is always off, even when the output
        // would flip.
        return readable(axes, buttons) && engaged(axes, buttons) != flipsOutput();
    }

    /**
     * Converts an inverted binding saved in the older representation. Toggles drop the flag, and
     * an inverted axis range touching one end of travel is replaced by the mirrored complement of
     * that range.
     */
    public void migrateLegacyInvert() {
        if (!invert || source == SwitchSource.NONE) {
            return;
        }
        if (toggle) {
            invert = false;
            return;
        }
        if (source != SwitchSource.AXIS) {
            // Buttons keep inversion as a flipped output.
            return;
        }
        int lowUs = lowMicros();
        int highUs = highMicros();
        // "Top" means the range reaches 2100 µs, and "bottom" means it reaches 900 µs.
        boolean top = highUs >= 2100;
        boolean bottom = lowUs <= 900;
        if (top == bottom) {
            // The range touches both ends or neither: there is no complement to mirror.
            invert = false;
            return;
        }
        // The complement leaves a 25 µs gap. Example: a saved 1700..2100 gives active 900..1675,
        // stored mirrored as 1325..2100 with invert kept.
        int activeLow = top ? 900 : highUs + 25;
        int activeHigh = top ? lowUs - 25 : 2100;
        low = ChannelMath.fromRangeMicros(mirrorMicros(activeHigh));
        high = ChannelMath.fromRangeMicros(mirrorMicros(activeLow));
    }

    /** Whether the indexed control exists on this device at all. */
    public boolean readable(float[] axes, boolean[] buttons) {
        return switch (source) {
            case AXIS -> index >= 0 && index < axes.length;
            case BUTTON -> index >= 0 && index < buttons.length;
            default -> false;
        };
    }

    public SwitchAssignment copy() {
        SwitchAssignment copy = new SwitchAssignment();
        copy.source = source;
        copy.index = index;
        copy.low = low;
        copy.high = high;
        copy.invert = invert;
        copy.toggle = toggle;
        copy.startOn = startOn;
        return copy;
    }

    /**
     * Makes a loaded value consistent: a {@code null} source, an out-of-range index or
     * non-finite bounds are repaired.
     */
    public void sanitize() {
        if (source == null) {
            source = SwitchSource.NONE;
        }
        // -1 marks an unbound index and stays allowed.
        if (index < -1 || index > MAX_INDEX) {
            index = -1;
        }
        if (source != SwitchSource.NONE && index < 0) {
            source = SwitchSource.NONE;
        }
        if (!Float.isFinite(low) || !Float.isFinite(high)) {
            low = 0.5f;
            high = 1.0f;
        }
        // Bounds are limited to ±1.2, the same limit axisAround widens to.
        low = ChannelMapping.clamp(low, -1.2f, 1.2f);
        high = ChannelMapping.clamp(high, -1.2f, 1.2f);
        if (low > high) {
            float t = low;
            low = high;
            high = t;
        }
        if (source == SwitchSource.NONE) {
            toggle = false;
            invert = false;
        }
        if (!toggle) {
            startOn = false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SwitchAssignment b
                && b.source == source
                && b.index == index
                && b.invert == invert
                && b.toggle == toggle
                && b.startOn == startOn
                && Float.compare(b.low, low) == 0
                && Float.compare(b.high, high) == 0;
    }

    @Override
    public int hashCode() {
        // low and high are left out of the hash. This stays consistent with equals, which compares
        // them as well.
        int h = source.hashCode();
        h = h * 31 + index;
        // The three flags occupy separate bits 1, 2 and 4.
        h = h * 31 + (invert ? 1 : 0) + (toggle ? 2 : 0) + (startOn ? 4 : 0);
        return h;
    }

    @Override
    public String toString() {
        return "SwitchAssignment[" + source + " " + index + " " + low + ".." + high
                + (invert ? " inv" : "") + (toggle ? " toggle" : "") + (startOn ? " on" : "") + "]";
    }
}
