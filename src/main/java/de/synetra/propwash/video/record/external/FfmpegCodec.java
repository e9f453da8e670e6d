package de.synetra.propwash.video.record.external;

import de.synetra.propwash.video.record.RecordingFormat;
import de.synetra.propwash.video.record.RecordingQuality;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hardware H.264 encoders Propwash can drive through a system ffmpeg, in preference order.
 *
 * <p>{@link #command} builds the encoder process the {@link FfmpegEncoder} streams raw frames into on
 * stdin, reading raw H.264 (Annex B) on stdout.
 */
public enum FfmpegCodec {

	/**
	 * Declaration order is the preference order, because candidates() walks values().
	 */
	VIDEOTOOLBOX("h264_videotoolbox", "VideoToolbox", Platform.MAC),
	NVENC("h264_nvenc", "NVENC", Platform.WINDOWS, Platform.LINUX),
	QSV("h264_qsv", "Quick Sync", Platform.WINDOWS, Platform.LINUX),
	AMF("h264_amf", "AMD AMF", Platform.WINDOWS),
	VAAPI("h264_vaapi", "VA-API", Platform.LINUX),
	MEDIA_FOUNDATION("h264_mf", "Media Foundation", Platform.WINDOWS);

	private final String encoder;
	private final String label;
	private final List<Platform> platforms;

	FfmpegCodec(String encoder, String label, Platform... platforms) {
		this.encoder = encoder;
		this.label = label;
		this.platforms = List.of(platforms);
	}

	/** The ffmpeg encoder name, eg {@code "h264_videotoolbox"}. */
	public String encoder() {
		return encoder;
	}

	/** Human-readable name for status lines. */
	public String label() {
		return label;
	}

	public boolean runsOn(Platform platform) {
		return platforms.contains(platform);
	}

	/** Encoders worth trying on {@code platform}, in preference order. */
	public static List<FfmpegCodec> candidates(Platform platform) {
		// Empty for Platform.OTHER, since no constant lists it.
		List<FfmpegCodec> out = new ArrayList<>();
		for (FfmpegCodec codec : values()) {
			if (codec.runsOn(platform)) {
				out.add(codec);
			}
		}
		return out;
	}

	/** The DRM render node VA-API encodes on. */
	public static final String VAAPI_DEVICE = "/dev/dri/renderD128";

	/** Variants {@link #command} produces: 0 = tuned and rate-capped, 1 = minimal fallback options. */
	public int variants() {
		// command() treats variant 0 as the tuned form and any other value as the fallback.
		return 2;
	}

	/**
	 * The ffmpeg command line for {@code quality} and variant, reading raw yuv420p video on stdin and
	 * writing H.264 access units (Annex B) to stdout.
	 *
	 * <ul>
	 *   <li>The target bitrate is at most 1.5× the preset's typical bitrate and never above its maximum;
	 *       variant 0 also passes the maximum as {@code -maxrate} (and {@code -bufsize} where used).</li>
	 *   <li>The color tags mark the stream as BT.709 with limited range.</li>
	 *   <li>{@code -bf 0} disables B-frames, so each access unit is one displayed frame in order.</li>
	 *   <li>{@code -g} sets a keyframe every 2 seconds; {@code -an} keeps the output video-only.</li>
	 * </ul>
	 */
	public List<String> command(String ffmpeg, RecordingFormat format, RecordingQuality quality, int variant) {
		// Example: typical 8 Mbit/s with a 10 Mbit/s cap gives min(10M, 12M) = 10M. Typical 4M
		// with a 20M cap gives 6M.
		long cap = quality.maxBitrate(format);
		long target = Math.min(cap, Math.round(quality.typicalBitrate(format) * 1.5));
		String t = Long.toString(target);
		String c = Long.toString(cap);
		// With loglevel error, stderr holds only errors, which the encoder keeps as a short tail
		// for exception messages.
		List<String> args = new ArrayList<>(List.of(ffmpeg, "-hide_banner", "-nostats", "-loglevel", "error"));
		if (this == VAAPI) {
			// A global option, so it must come before -i.
			args.addAll(List.of("-vaapi_device", VAAPI_DEVICE));
		}
		// These options sit before -i, so they describe the raw stdin input and must match the
		// frames written: width x height yuv420p at fps. The same color tags repeat after the
		// encoder to mark the output.
		args.addAll(List.of(
				"-f", "rawvideo", "-pix_fmt", "yuv420p",
				"-video_size", format.width() + "x" + format.height(),
				"-framerate", Integer.toString(format.fps()),
				"-color_range", "tv",
				"-colorspace", "bt709",
				"-color_primaries", "bt709",
				"-color_trc", "bt709",
				"-i", "pipe:0",
				"-an"));
		if (this == VAAPI) {
			// Converts to nv12 and uploads to the device set above, before -c:v selects the
			// encoder.
			args.addAll(List.of("-vf", "format=nv12,hwupload")); // VA-API encodes GPU surfaces only
		}
		args.addAll(List.of("-c:v", encoder));
		boolean first = variant == 0;
		switch (this) {
			case VIDEOTOOLBOX -> args.addAll(first
					? List.of("-profile:v", "main", "-b:v", t, "-maxrate", c, "-bufsize", c)
					: List.of("-b:v", t));
			case NVENC -> args.addAll(first
					? List.of("-preset", "p4", "-tune", "hq", "-profile:v", "main", "-rc", "vbr",
							"-cq", Integer.toString(quality.qp() + 1),
							"-b:v", t, "-maxrate", c, "-bufsize", c)
					// Variant 1: older preset name, no tune or constant-quality options.
					: List.of("-preset", "fast", "-profile:v", "main", "-b:v", t, "-maxrate", c, "-bufsize", c));
			case QSV -> args.addAll(first
					? List.of("-preset", "veryfast", "-profile:v", "main", "-b:v", t, "-maxrate", c, "-bufsize", c)
					: List.of("-b:v", t));
			case AMF -> args.addAll(first
					? List.of("-usage", "transcoding", "-quality", "balanced", "-profile:v", "main",
							"-rc", "vbr_peak", "-b:v", t, "-maxrate", c, "-bufsize", c)
					: List.of("-b:v", t));
			case VAAPI -> args.addAll(first
					? List.of("-profile:v", "main", "-b:v", t, "-maxrate", c)
					: List.of("-b:v", t));
			case MEDIA_FOUNDATION -> args.addAll(first
					? List.of("-hw_encoding", "1", "-b:v", t)
					: List.of("-b:v", t));
		}
		// Example: 30 fps gives -g 60, a keyframe every 60 frames. -f h264 writes raw Annex B,
		// which AnnexB parses.
		args.addAll(List.of(
				"-g", Integer.toString(format.fps() * 2),
				"-bf", "0", // no B-frames
				"-color_range", "tv",
				"-colorspace", "bt709",
				"-color_primaries", "bt709",
				"-color_trc", "bt709",
				"-f", "h264",
				"pipe:1"));
		return args;
	}

	public enum Platform {
		WINDOWS, MAC, LINUX, OTHER;

		public static Platform current() {
			// The substrings are tested in this order and the first match wins. Anything
			// unrecognized, including a missing property, is OTHER.
			String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
			if (name.contains("win")) {
				return WINDOWS;
			}
			if (name.contains("mac") || name.contains("darwin")) {
				return MAC;
			}
			if (name.contains("nux") || name.contains("nix") || name.contains("bsd")) {
				return LINUX;
			}
			return OTHER;
		}
	}

}
