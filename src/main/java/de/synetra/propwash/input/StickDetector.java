package de.synetra.propwash.input;

/** Single-channel capture state machine. */
public sealed interface StickDetector permits ChannelDetector, ThrottleDetector {
    static StickDetector forChannel(StickChannel channel, float[] baseline, boolean[] excluded) {
        return forChannel(channel, baseline, excluded, null);
    }

    /**
     * @param expected axis this channel is already mapped to, or null for none. Only used for
     *     throttle.
     */
    static StickDetector forChannel(
            StickChannel channel, float[] baseline, boolean[] excluded, ChannelMapping expected) {
        // Roll, pitch and yaw ignore expected. Only throttle starts from an existing mapping.
        if (channel.centered()) {
            return ChannelDetector.centered(baseline, excluded);
        }
        // An expected mapping that is not assigned is treated as none.
        if (expected != null && expected.assigned()) {
            return new ThrottleDetector(baseline, excluded, expected.axis, expected.invert);
        }
        return new ThrottleDetector(baseline, excluded);
    }

    Detection update(float[] axes, long now);

    int leadingAxis();

    float progress(long now);

    DetectionStage stage();

    /** A detected axis and its direction. */
    record Detection(int axis, boolean invert) {
        /**
         * The mapping for this detection. The previous mapping is copied whenever it sits on the
         * detected axis, so its other settings are kept; only axis and direction are replaced.
         */
        public ChannelMapping toMapping(ChannelMapping previous) {
            // Other settings survive only when the axis is unchanged. A detection on a different
            // axis starts from a default mapping.
            ChannelMapping mapping = previous != null && previous.axis == axis
                    ? previous.copy() : new ChannelMapping();
            mapping.axis = axis;
            mapping.invert = invert;
            return mapping;
        }
    }
}
