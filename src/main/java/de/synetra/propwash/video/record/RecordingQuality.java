package de.synetra.propwash.video.record;

import java.util.Locale;

/**
 * How heavily to compress a recording: a quantizer ({@link #qp()}), a bitrate cap relative to the
 * format's bitrate, and a typical bits-per-pixel figure used for size estimates.
 */
public enum RecordingQuality {

    /** Lowest quantizer and highest cap. The largest files. */
    HIGH(20, 1.5, 0.20),

    /** The default. */
    STANDARD(23, 1.0, 0.12),

    /** Smaller files, at the cost of detail. */
    SMALL(27, 0.5, 0.065);

    public static final RecordingQuality DEFAULT = STANDARD;

    private final int qp;
    /** The multiple of {@link RecordingFormat#bitrate()} that this quality is allowed to reach. */
    private final double capFactor;
    /** What a recording typically spends, in bits per pixel per frame, before the cap is felt. */
    private final double typicalBitsPerPixel;

    RecordingQuality(int qp, double capFactor, double typicalBitsPerPixel) {
        this.qp = qp;
        this.capFactor = capFactor;
        this.typicalBitsPerPixel = typicalBitsPerPixel;
    }

    public int qp() {
        return this.qp;
    }

    /** The bitrate cap, rounded to 100 kbit/s. */
    public long maxBitrate(RecordingFormat format) {
        // E.g. an 8,000,000 bit/s format at SMALL gives 4,000,000. A raw 12,345,678 becomes
        // 12,300,000.
        return Math.round(format.bitrate() * this.capFactor / 100_000.0) * 100_000L;
    }

    /**
     * What a recording typically spends, for the size estimate.
     *
     * <p>Not the ceiling, though never above it.</p>
     */
    public long typicalBitrate(RecordingFormat format) {
        // Computed in double so a large frame times the frame rate cannot overflow int. E.g.
        // 1920x1080 at 60 fps is 124,416,000 pixels/s; at STANDARD that is about 14.9 Mbit/s
        // before the cap.
        final double pixelsPerSecond = (double) format.width() * format.height() * format.fps();
        // Up to 30 fps, each pixel is budgeted a quarter more bits.
        final double floor = format.fps() > 30 ? 1.0 : 1.25;
        final long typical = Math.round(pixelsPerSecond * this.typicalBitsPerPixel * floor);

        return Math.min(maxBitrate(format), typical);
    }

    /** The {@link #typicalBitrate typical} rate, as megabytes per minute, rounded to a steady figure. */
    public int typicalMegabytesPerMinute(RecordingFormat format) {
        return megabytesPerMinute(typicalBitrate(format));
    }

    /** The {@link #maxBitrate ceiling}, as megabytes per minute, rounded to a steady figure. */
    public int maxMegabytesPerMinute(RecordingFormat format) {
        return megabytesPerMinute(maxBitrate(format));
    }

    /**
     * Bits per second to megabytes per minute, then to the nearest multiple of 5. E.g. 9,000,000
     * bit/s is 67.5 MB, 13.5 steps, rounded to 14, giving 70.
     */
    static int megabytesPerMinute(long bitrate) {
        // Rounded to steps of 5 MB.
        return (int) Math.round(bitrate * 60.0 / 8.0 / 1_000_000.0 / 5.0) * 5;
    }

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "propwash.video.record.quality." + key();
    }
}
