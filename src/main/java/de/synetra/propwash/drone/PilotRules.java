package de.synetra.propwash.drone;

import de.synetra.propwash.build.VideoSystem;

import org.jspecify.annotations.Nullable;

/** Pure rules deciding how a pilot flies a drone. */
public final class PilotRules {

    /** The outcome of matching goggles against the drone's video system. */
    public enum Decision {
        LINE_OF_SIGHT(PilotMode.LINE_OF_SIGHT),
        FPV(PilotMode.FPV),
        /**
         * NO_VIDEO still maps to line-of-sight mode, but connects() is false for it, so the pilot
         * does not connect.
         */
        NO_VIDEO(PilotMode.LINE_OF_SIGHT);

        private final PilotMode mode;

        Decision(PilotMode mode) {
            this.mode = mode;
        }

        public PilotMode mode() {
            return mode;
        }

        /** Whether the pilot connects; goggles that cannot receive the video do not. */
        public boolean connects() {
            return this != NO_VIDEO;
        }

        /** Whether the goggles cannot receive the drone's video. */
        public boolean blind() {
            return this == NO_VIDEO;
        }
    }

    private PilotRules() {}

    /** What the pilot may fly and see through given goggles and the aircraft's camera. */
    public static Decision decide(@Nullable VideoSystem goggles, VideoSystem droneVideo) {
        // No goggles means flying by line of sight, which connects; only goggles that cannot
        // receive the video give NO_VIDEO.
        if (goggles == null) return Decision.LINE_OF_SIGHT;
        return goggles.receives(droneVideo) ? Decision.FPV : Decision.NO_VIDEO;
    }

    /** Whether a previously known decision differs from the current one. */
    public static boolean changed(@Nullable Decision before, Decision now) {
        // A null before, meaning no earlier decision, never counts as a change.
        return before != null && before != now;
    }
}
