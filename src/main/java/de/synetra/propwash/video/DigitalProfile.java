package de.synetra.propwash.video;

/**
 * Which digital failure behaviour applies: how much latency is added on a bad
 * link, how long the loss grace is, whether bitrate adapts, and how few frames
 * still arrive at the floor.
 */
public enum DigitalProfile {

    /** Latency climbs as the link degrades, bitrate adapts, long loss grace. */
    ADAPTIVE(40_000_000L, 700_000_000L, true, 0.30),

    /** Latency stays flat while the picture breaks up, short loss grace. */
    FIXED_RATE(0L, 250_000_000L, false, 0.60);

    /** Latency (ms) at or below which the fixed-rate profile applies. */
    public static final int FIXED_RATE_MAX_LATENCY_MS = 18;

    /** Extra latency added at a dead link. */
    private final long maxExtraLatencyNanos;
    /** Grace before the feed is declared lost. */
    private final long lossGraceNanos;
    /** Whether the bitrate adapts to the link. */
    private final boolean adaptiveBitrate;
    /** Fraction of a frame that still arrives at the link floor. */
    private final double minFrameArrival;

    /**
     * All durations are in nanoseconds; minFrameArrival is the floor passed to
     * DigitalBreakup.frameArrival.
     */
    DigitalProfile(long maxExtraLatencyNanos, long lossGraceNanos, boolean adaptiveBitrate,
                   double minFrameArrival) {
        this.maxExtraLatencyNanos = maxExtraLatencyNanos;
        this.lossGraceNanos = lossGraceNanos;
        this.adaptiveBitrate = adaptiveBitrate;
        this.minFrameArrival = minFrameArrival;
    }

    /**
     * Profile for a configured video latency: fixed-rate at or below
     * {@link #FIXED_RATE_MAX_LATENCY_MS}, adaptive above.
     */
    public static DigitalProfile of(int latencyMs) {
        // The boundary is inclusive: 18 ms gives FIXED_RATE and 19 ms gives ADAPTIVE.
        return latencyMs <= FIXED_RATE_MAX_LATENCY_MS ? FIXED_RATE : ADAPTIVE;
    }

    public long maxExtraLatencyNanos() {
        return maxExtraLatencyNanos;
    }

    /** Extra latency at this link, shaped by {@link DigitalBreakup#latencyRise}. */
    public long extraLatencyNanos(double link) {
        // The cast truncates toward zero. ADAPTIVE at a latency rise of 0.5 adds 20 ms; FIXED_RATE
        // has a maximum of 0, so it always adds 0.
        return (long) (maxExtraLatencyNanos * DigitalBreakup.latencyRise(link));
    }

    public long lossGraceNanos() {
        return lossGraceNanos;
    }

    public boolean adaptiveBitrate() {
        return adaptiveBitrate;
    }

    /** Fraction of a frame that arrived under this profile. */
    public double frameArrival(double link) {
        // The floors differ by profile: at a dead link, FIXED_RATE still delivers 60% of a frame
        // and ADAPTIVE delivers 30%.
        return DigitalBreakup.frameArrival(link, minFrameArrival);
    }

}
