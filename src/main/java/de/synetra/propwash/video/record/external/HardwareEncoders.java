package de.synetra.propwash.video.record.external;

import de.synetra.propwash.video.record.FrameEncoder;
import de.synetra.propwash.video.record.RecordingFormat;
import de.synetra.propwash.video.record.RecordingQuality;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Which hardware encoder new recordings can use. A probe locates ffmpeg ({@link FfmpegLocator}),
 * asks for its version and runs a short trial encode through {@link FfmpegEncoder} for every
 * candidate codec of this platform.
 *
 * <p>{@link #status} never blocks: the first ask for a settings and format pair starts the probe
 * in the background and answers {@link State#CHECKING} until it is done. Results are kept until
 * {@link #retest}. Probes run one at a time, so trials never compete for the encoder hardware.
 */
public final class HardwareEncoders {

	/** Frames of one trial encode. */
	private static final int TRIAL_FRAMES = 30;
	/** A trial frame write that blocks longer than this fails the trial. */
	private static final long TRIAL_STALL_MILLIS = 5_000;
	private static final long VERSION_TIMEOUT_MILLIS = 10_000;
	/** Each failed trial contributes at most this many characters to the detail text. */
	private static final int DETAIL_LENGTH = 160;

	public enum State {
		/** Hardware encoding is not wanted. */
		OFF,
		/** The probe is still running. */
		CHECKING,
		/** No ffmpeg was found. */
		NO_FFMPEG,
		/** ffmpeg was found but does not run. */
		UNUSABLE,
		/** ffmpeg runs, but no hardware encoder passed its trial. */
		NO_HARDWARE,
		/** At least one hardware encoder passed its trial. */
		READY,
		/** The encoder failed during a recording; the built-in one is used until a retest. */
		BROKEN
	}

	/**
	 * What to probe: whether hardware encoding is wanted at all, the custom ffmpeg path (may be
	 * empty) and the folders searched before the system PATH.
	 */
	public record Settings(boolean enabled, String ffmpegPath, List<Path> folders) {
	}

	/** A trial encode that worked: the codec, the command variant and the speed it reached. */
	public record Trial(FfmpegCodec codec, int variant, double fps) {
	}

	/**
	 * The probe result. {@code codec} is the preferred working codec, {@code working} lists every
	 * working trial in preference order, {@code detail} explains a failure.
	 */
	public record Status(State state, @Nullable Path ffmpeg, String version, FfmpegLocator.CustomPath custom,
			@Nullable FfmpegCodec codec, List<Trial> working, String detail) {

		/** Nothing probed. */
		public static final Status NONE = new Status(State.OFF, null, "", FfmpegLocator.CustomPath.NONE,
				null, List.of(), "");

		/** Whether a custom path was set but led to no usable ffmpeg. */
		public boolean customMissing() {
			return custom == FfmpegLocator.CustomPath.MISSING || custom == FfmpegLocator.CustomPath.NOT_EXECUTABLE;
		}
	}

	private record Key(Settings settings, RecordingFormat format) {
	}

	/** One probe; a retest drops it from the map, so a late result of an old probe goes nowhere. */
	private static final class Probe {
		volatile Status status = new Status(State.CHECKING, null, "", FfmpegLocator.CustomPath.NONE,
				null, List.of(), "");
	}

	private static final Map<Key, Probe> PROBES = new ConcurrentHashMap<>();
	private static final ExecutorService RUNNER = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "Propwash ffmpeg probe");
		thread.setDaemon(true);
		return thread;
	});
	/** Why the hardware encoder failed during a recording; null while it is not broken. */
	private static volatile @Nullable String broken;

	private HardwareEncoders() {
	}

	/** The status for these settings and this format; starts the probe when there is none yet. */
	public static Status status(Settings settings, RecordingFormat format) {
		if (!settings.enabled()) {
			return Status.NONE;
		}
		Key key = new Key(settings, format);
		Probe probe = PROBES.get(key);
		if (probe == null) {
			Probe fresh = new Probe();
			probe = PROBES.putIfAbsent(key, fresh);
			if (probe == null) {
				probe = fresh;
				RUNNER.execute(() -> fresh.status = probe(settings, format));
			}
		}
		Status status = probe.status;
		String error = broken;
		if (error != null && status.state() == State.READY) {
			return new Status(State.BROKEN, status.ffmpeg(), status.version(), status.custom(),
					status.codec(), status.working(), error);
		}
		return status;
	}

	/** Forgets every result and the broken mark, then probes these settings again. */
	public static void retest(Settings settings, RecordingFormat format) {
		PROBES.clear();
		broken = null;
		status(settings, format);
	}

	/** An encoder factory for the preferred working trial; empty unless the status is READY. */
	public static Optional<FrameEncoder.Factory> factory(Status status) {
		if (status.state() != State.READY || status.ffmpeg() == null || status.working().isEmpty()) {
			return Optional.empty();
		}
		Trial trial = status.working().getFirst();
		return Optional.of(FfmpegEncoder.factory(status.ffmpeg(), trial.codec(), trial.variant()));
	}

	/** Marks the hardware encoder broken after it failed during a recording, until a retest. */
	public static void markBroken(@Nullable String error) {
		broken = error == null ? "" : error;
	}

	private static Status probe(Settings settings, RecordingFormat format) {
		FfmpegLocator.Located located = FfmpegLocator.locate(settings.ffmpegPath(), settings.folders());
		Path ffmpeg = located.ffmpeg();
		if (ffmpeg == null) {
			return new Status(State.NO_FFMPEG, null, "", located.custom(), null, List.of(), "");
		}
		String version;
		try {
			version = version(ffmpeg);
		} catch (IOException e) {
			return new Status(State.UNUSABLE, ffmpeg, "", located.custom(), null, List.of(),
					shorten(String.valueOf(e.getMessage())));
		}
		List<Trial> working = new ArrayList<>();
		List<String> failures = new ArrayList<>();
		for (FfmpegCodec codec : FfmpegCodec.candidates(FfmpegCodec.Platform.current())) {
			// The variants are tried in order; the first that works stands for the codec, and the
			// last failure explains a codec that has none.
			String failure = null;
			for (int variant = 0; variant < codec.variants(); variant++) {
				try {
					working.add(new Trial(codec, variant, trial(ffmpeg, codec, variant, format)));
					failure = null;
					break;
				} catch (IOException e) {
					failure = codec.label() + ": " + shorten(String.valueOf(e.getMessage()));
				}
			}
			if (failure != null) {
				failures.add(failure);
			}
		}
		if (working.isEmpty()) {
			return new Status(State.NO_HARDWARE, ffmpeg, version, located.custom(), null, List.of(),
					String.join("; ", failures));
		}
		return new Status(State.READY, ffmpeg, version, located.custom(), working.getFirst().codec(),
				List.copyOf(working), "");
	}

	/**
	 * The version word of {@code ffmpeg -version}, e.g. "7.1" from "ffmpeg version 7.1 Copyright
	 * ...". Throws when ffmpeg does not start, hangs, fails or does not look like ffmpeg.
	 */
	private static String version(Path ffmpeg) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(ffmpeg.toString(), "-hide_banner", "-version");
		builder.redirectErrorStream(true);
		Process process = builder.start();
		try {
			// No input, so a binary that waits for some ends at once. The version text is a few
			// kilobytes and fits the pipe, so it can be read after the exit.
			process.getOutputStream().close();
			if (!process.waitFor(VERSION_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
				throw new IOException("ffmpeg -version did not finish");
			}
			byte[] output;
			try (InputStream in = process.getInputStream()) {
				output = in.readNBytes(4096);
			}
			String first = new String(output, StandardCharsets.UTF_8).lines().findFirst().orElse("").strip();
			if (process.exitValue() != 0) {
				throw new IOException("ffmpeg exit " + process.exitValue() + (first.isEmpty() ? "" : " (" + first + ")"));
			}
			String[] words = first.split("\\s+");
			if (words.length < 3 || !words[0].equals("ffmpeg") || !words[1].equals("version")) {
				throw new IOException("not ffmpeg: " + first);
			}
			return words[2];
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		} finally {
			process.destroyForcibly();
		}
	}

	/**
	 * Encodes {@link #TRIAL_FRAMES} gray frames and returns the frames per second after the first
	 * one (which carries the encoder's start-up). Throws unless every frame came back with
	 * parameter sets.
	 */
	private static double trial(Path ffmpeg, FfmpegCodec codec, int variant, RecordingFormat format) throws IOException {
		ByteBuffer frame = ByteBuffer.allocate(format.frameBytes());
		// Mid gray in all three planes.
		Arrays.fill(frame.array(), (byte) 128);
		int[] samples = new int[1];
		FrameEncoder.SampleSink sink = (sample, keyframe) -> samples[0]++;
		try (FfmpegEncoder encoder = FfmpegEncoder.start(ffmpeg, codec, variant, format, RecordingQuality.DEFAULT,
				TRIAL_STALL_MILLIS)) {
			encoder.encode(frame, 0, sink);
			long start = System.nanoTime();
			for (int i = 1; i < TRIAL_FRAMES; i++) {
				encoder.encode(frame, 0, sink);
			}
			encoder.finish(sink);
			long nanos = Math.max(1, System.nanoTime() - start);
			if (samples[0] != TRIAL_FRAMES || encoder.sps().length == 0) {
				throw new IOException(samples[0] + " of " + TRIAL_FRAMES + " frames came back");
			}
			return (TRIAL_FRAMES - 1) * 1e9 / nanos;
		}
	}

	private static String shorten(String text) {
		String flat = text.replace('\n', ' ').strip();
		return flat.length() <= DETAIL_LENGTH ? flat : flat.substring(0, DETAIL_LENGTH - 3) + "...";
	}

}
