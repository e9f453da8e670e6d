package de.synetra.propwash.video;

import de.synetra.propwash.build.VideoSystem;

/**
 * Which visual a feed draws, each carrying the mode index the shader selects on.
 */
public enum FeedLook {
    /**
     * Mode indices are explicit rather than ordinal(), so reordering constants doesn't change what
     * the shader receives.
     */
    CLEAN(0), ANALOG(1), DIGITAL(2);

    private final int shaderMode;

    FeedLook(int shaderMode) {
        this.shaderMode = shaderMode;
    }

    /** The mode index the shader selects against. */
    public int shaderMode() {
        return shaderMode;
    }

    /** The drawn look matching a video system. */
    public static FeedLook of(VideoSystem system) {
        // No default branch: a new VideoSystem constant stops this compiling until it is mapped.
        return switch (system) {
            case ANALOG -> ANALOG;
            case DIGITAL -> DIGITAL;
            case CREATIVE -> CLEAN;
        };
    }
}
