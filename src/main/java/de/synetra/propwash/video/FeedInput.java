package de.synetra.propwash.video;

/**
 * Mutable per-frame inputs for a feed: the link state plus the image-fidelity levers
 * (strength / flicker / noise / camera condition). One instance is reused and
 * {@link #set(FeedLook, boolean, float, long)} refills it in place.
 */
public final class FeedInput {
    public FeedLook look = FeedLook.CLEAN;
    public boolean connected;
    public float quality;

    public float imageQuality = 1.0f;
    public boolean snowOnLoss;
    public long baseLatencyNanos;

    public float strength = 0.7f;
    public boolean reduceFlicker = true;
    public float extraNoise;
    public float cameraCondition = 1.0f;
    public DigitalProfile digitalProfile = DigitalProfile.ADAPTIVE;
    public float multipath;

    /** Refills the link fields in place and returns this instance. */
    public FeedInput set(FeedLook look, boolean connected, float quality, long baseLatencyNanos) {
        // Only the link fields change here; imageQuality, snowOnLoss, strength and the other
        // levers keep whatever earlier frames set, so callers must reset those themselves.
        this.look = look;
        this.connected = connected;
        this.quality = quality;
        this.baseLatencyNanos = baseLatencyNanos;
        return this;
    }
}
