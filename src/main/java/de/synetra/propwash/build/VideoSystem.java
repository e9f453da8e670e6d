package de.synetra.propwash.build;

import de.synetra.propwash.api.part.VideoLink;

/**
 * Videosysteme. {@link #CREATIVE} empfängt jedes System.
 */
public enum VideoSystem {
    ANALOG,
    DIGITAL,
    CREATIVE;

    /** Ob dieser Empfänger das Signal des Senders empfängt. */
    public boolean receives(VideoSystem transmitter) {
        // Not symmetric: ANALOG.receives(CREATIVE) is false.
        return this == CREATIVE || this == transmitter;
    }

    public static VideoSystem of(VideoLink link) {
        // No VideoLink maps to CREATIVE. Without a default, a new VideoLink constant stops this
        // switch from compiling.
        return switch (link) {
            case ANALOG -> ANALOG;
            case DIGITAL -> DIGITAL;
        };
    }
}
