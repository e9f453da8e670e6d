package de.synetra.propwash.video.record.h264;

/**
 * Tuning knobs for the H.264 encoder.
 *
 * @param threads  worker threads (at least 1)
 * @param slices   slices per frame (at least 1)
 * @param bitrate  bitrate in bits/s (at least 100000)
 * @param gop      keyframe interval in frames
 * @param minQp    lower QP bound (10..51)
 * @param maxQp    upper QP bound (minQp..51)
 * @param deblock  whether to run the in-loop deblocking filter
 * @param quality  quality QP, clamped to minQp..maxQp; lower is higher quality
 * @param adaptiveQuant adaptive quantization strength (0..2)
 */
public record EncoderSettings(int threads, int slices, long bitrate, int gop, int minQp, int maxQp, boolean deblock, int quality, double adaptiveQuant) {

	public static final int DEFAULT_QUALITY = 23;
	public static final double DEFAULT_AQ = 0.8;

	public EncoderSettings {
		threads = Math.max(1, threads);
		slices = Math.max(1, slices);
		bitrate = Math.max(100_000, bitrate);
		gop = Math.max(1, gop);
		// minQp is clamped before maxQp. maxQp is then raised to at least minQp; for example,
		// minQp 40 and maxQp 30 become 40 and 40.
		minQp = Math.max(10, Math.min(51, minQp));
		maxQp = Math.max(minQp, Math.min(51, maxQp));
		// Quality is clamped into the final minQp..maxQp range, so it depends on the two lines
		// above.
		quality = Math.max(minQp, Math.min(maxQp, quality));
		adaptiveQuant = Math.max(0, Math.min(2, adaptiveQuant));
	}

	/** Uses quality {@value DEFAULT_QUALITY} and adaptive quant {@value DEFAULT_AQ}. */
	public EncoderSettings(int threads, int slices, long bitrate, int gop, int minQp, int maxQp, boolean deblock) {
		this(threads, slices, bitrate, gop, minQp, maxQp, deblock, DEFAULT_QUALITY, DEFAULT_AQ);
	}

	public static EncoderSettings of(int threads, long bitrate, int fps) {
		return of(threads, bitrate, fps, DEFAULT_QUALITY);
	}

	public static EncoderSettings of(int threads, long bitrate, int fps, int quality) {
		// Uses two slices per thread and a keyframe every two seconds of frames (for example, 30
		// fps gives a gop of 60), with QP limited to 12..46.
		return new EncoderSettings(threads, Math.max(1, threads) * 2, bitrate,
				Math.max(1, fps) * 2, 12, 46, true, quality, DEFAULT_AQ);
	}

	/** Returns a copy with a different quality/size preference. */
	public EncoderSettings withQuality(int quality, double adaptiveQuant) {
		return new EncoderSettings(threads, slices, bitrate, gop, minQp, maxQp, deblock, quality, adaptiveQuant);
	}
}
