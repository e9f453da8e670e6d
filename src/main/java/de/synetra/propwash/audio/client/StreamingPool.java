package de.synetra.propwash.audio.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Budget arithmetic over the sound engine's streaming pool, read from the channel
 * debug string (e.g. {@code "0+0 / 30"}). Of the streaming capacity,
 * {@link #RESERVED_CHANNELS} stay free for other sounds.
 */
public final class StreamingPool {
    private StreamingPool() {}

    /** Streaming slots held back from the synth voices, see {@link #synthCap}. */
    public static final int RESERVED_CHANNELS = 2;

    /** {@link #parseMax} result when the gauge could not be read or parsed. */
    public static final int UNKNOWN = -1;

    /** Matches the streaming part of getChannelDebugString(), e.g. {@code "0+0 / 30"}. */
    private static final Pattern STREAMING = Pattern.compile("\\+\\s*(\\d+)\\s*/\\s*(\\d+)");

    /** The streaming-pool maximum out of the debug string, or {@link #UNKNOWN}. */
    public static int parseMax(String channelDebug) {
        if (channelDebug == null) return UNKNOWN;
        Matcher streaming = STREAMING.matcher(channelDebug);
        if (!streaming.find()) return UNKNOWN;
        try {
            // A digit run too long for an int throws here and yields UNKNOWN.
            return Integer.parseInt(streaming.group(2));
        } catch (NumberFormatException e) {
            return UNKNOWN;
        }
    }

    /**
     * How many streams the synth voices may occupy: six when the pool size is unknown,
     * otherwise the pool minus the reserved channels, but at least one.
     */
    public static int synthCap(int streamingMax) {
        // A maximum of 0 counts as unknown too. Examples: 30 gives 28, 2 gives 1, and -1 gives 6.
        if (streamingMax <= 0) return 6;
        return Math.max(1, streamingMax - RESERVED_CHANNELS);
    }
}
