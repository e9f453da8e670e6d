package de.synetra.propwash.video.record.external;

import de.synetra.propwash.video.record.FrameEncoder;
import de.synetra.propwash.video.record.RecordingFormat;
import de.synetra.propwash.video.record.RecordingQuality;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A hardware H.264 encoder driven through a system ffmpeg: raw frames into stdin, raw H.264
 * access-unit data out of stdout.
 *
 * <p>Threading: {@link #encode} writes frames to stdin. A dedicated reader parses stdout into
 * access units queued for the caller; a dedicated error drainer keeps ffmpeg's stderr pipe from
 * filling and blocking it; a watchdog kills ffmpeg when a write stalls. {@link #encode}/{@link #finish}
 * consume only the queue and the parsed parameter sets, never stdout directly.
 */
public final class FfmpegEncoder implements FrameEncoder {

	/**
	 * Numbers the helper threads so several encoders stay distinguishable.
	 */
	private static final AtomicInteger IDS = new AtomicInteger();
	/** Frames are written to ffmpeg in chunks of this size. */
	private static final int CHUNK = 1 << 20;
	/** The stderr tail kept for diagnostics; the stream is drained, never fully accumulated. */
	private static final int ERROR_TAIL = 2048;
	private static final long FINISH_TIMEOUT_MILLIS = 30_000;
	/** Default time a single frame write may block before the watchdog kills ffmpeg. */
	public static final long STALL_MILLIS = 10_000;
	private static final long WATCH_MILLIS = 250;

	private final FfmpegCodec codec;
	private final RecordingFormat format;
	private final Process process;
	private final OutputStream stdin;
	private final Thread reader;
	private final Thread errors;
	private final Thread watchdog;
	private final long stallNanos;
	/** When the current frame write began (writer sets, watchdog reads) — 0 while not writing. */
	private volatile long busySince;
	private volatile boolean stalled;
	private final LinkedBlockingQueue<AnnexB.AccessUnit> ready = new LinkedBlockingQueue<>();
	private final StringBuilder errorTail = new StringBuilder();
	private final byte[] chunk = new byte[CHUNK];
	/** The last frame received, resent by {@link #repeat}. */
	private final byte[] lastFrame;
	private volatile byte[] sps = new byte[0];
	private volatile byte[] pps = new byte[0];
	private volatile IOException readFailure;
	/**
	 * hasFrame, sent and received are touched only by the thread calling encode, repeat and
	 * finish.
	 */
	private boolean hasFrame;
	private long sent;
	private long received;
	private volatile boolean closed;

	private FfmpegEncoder(FfmpegCodec codec, RecordingFormat format, List<String> command, long stallMillis) throws IOException {
		this.codec = codec;
		// At least 1 ms. Example: the 10,000 ms default gives 10,000,000,000 ns.
		stallNanos = Math.max(1, stallMillis) * 1_000_000L;
		this.format = format;
		this.lastFrame = new byte[format.frameBytes()];
		ProcessBuilder builder = new ProcessBuilder(command);
		// All three streams are pipes. stderr must be read continuously by the error thread, or
		// ffmpeg blocks once that pipe fills.
		builder.redirectInput(ProcessBuilder.Redirect.PIPE);
		builder.redirectOutput(ProcessBuilder.Redirect.PIPE);
		builder.redirectError(ProcessBuilder.Redirect.PIPE);
		this.process = builder.start();
		this.stdin = process.getOutputStream();
		int id = IDS.incrementAndGet();
		this.reader = new Thread(this::readLoop, "Propwash ffmpeg reader " + id);
		this.reader.setDaemon(true);
		this.errors = new Thread(this::errorLoop, "Propwash ffmpeg errors " + id);
		this.errors.setDaemon(true);
		this.watchdog = new Thread(this::watchLoop, "Propwash ffmpeg watchdog " + id);
		this.watchdog.setDaemon(true);
		// The threads start only after the process exists, so the reader is consuming stdout
		// before the first frame is written.
		this.reader.start();
		this.errors.start();
		this.watchdog.start();
	}

	/**
	 * Starts an encode, or throws when ffmpeg cannot be spawned (missing binary, no permission).
	 *
	 * @throws IOException when the process cannot start
	 */
	public static FfmpegEncoder start(Path ffmpeg, FfmpegCodec codec, int variant, RecordingFormat format, RecordingQuality quality) throws IOException {
		return start(ffmpeg, codec, variant, format, quality, STALL_MILLIS);
	}

	/** {@code stallMillis} overrides {@link #STALL_MILLIS}. */
	public static FfmpegEncoder start(Path ffmpeg, FfmpegCodec codec, int variant, RecordingFormat format, RecordingQuality quality, long stallMillis) throws IOException {
		return new FfmpegEncoder(codec, format, codec.command(ffmpeg.toString(), format, quality, variant), stallMillis);
	}

	/** A factory starting this encoder; the thread count is left to ffmpeg. */
	public static Factory factory(Path ffmpeg, FfmpegCodec codec, int variant) {
		return (format, quality, threads) -> start(ffmpeg, codec, variant, format, quality);
	}

	@Override
	public String label() {
		return "Propwash H.264 (" + codec.label() + ")";
	}

	@Override
	public boolean hardware() {
		return true;
	}

	public FfmpegCodec codec() {
		return codec;
	}

	@Override
	public byte[] sps() {
		return sps.clone();
	}

	@Override
	public byte[] pps() {
		return pps.clone();
	}

	/** Frames written to ffmpeg so far. */
	public long sent() {
		return sent;
	}

	public long received() {
		return received;
	}

	@Override
	public void encode(ByteBuffer frame, int preset, SampleSink sink) throws IOException {
		int bytes = format.frameBytes();
		if (frame.limit() < bytes) {
			throw new IOException("frame too small: " + frame.limit());
		}
		// An absolute get: it copies the first frameBytes bytes and leaves the buffer's position
		// unchanged.
		frame.get(0, lastFrame, 0, bytes);
		hasFrame = true;
		send(sink);
	}

	@Override
	public void repeat(SampleSink sink) throws IOException {
		if (!hasFrame) {
			return; // no frame to repeat yet
		}
		send(sink);
	}

	/** Writes the last frame into ffmpeg, then forwards everything it has produced so far. */
	private void send(SampleSink sink) throws IOException {
		check();
		int bytes = format.frameBytes();
		// Nonzero only during the write loop. The finally block resets it so the watchdog never
		// counts time between frames.
		busySince = System.nanoTime();
		try {
			for (int at = 0; at < bytes; at += CHUNK) {
				stdin.write(lastFrame, at, Math.min(CHUNK, bytes - at));
			}
		} catch (IOException e) {
			// When the watchdog has killed ffmpeg, the resulting write error is reported as a
			// stall.
			throw failure(stalled ? "stalled" : "write", e);
		} finally {
			busySince = 0;
		}
		sent++;
		// Non-blocking. ffmpeg lags the input, so units for earlier frames usually arrive during
		// later calls, and finish() delivers the rest.
		drain(sink);
	}

	@Override
	public void finish(SampleSink sink) throws IOException {
		try {
			// EOF on stdin makes ffmpeg flush its remaining frames and exit.
			stdin.close();
		} catch (IOException e) {
			throw failure("close", e);
		}
		try {
			// Join the reader first, so every unit it parses is queued before the final drain.
			reader.join(FINISH_TIMEOUT_MILLIS);
			if (!process.waitFor(FINISH_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
				kill();
				throw new IOException("ffmpeg did not finish");
			}
			// Lets the stderr tail complete before it goes into an exit message.
			errors.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		}
		// Deliver what was produced before check() or the exit code can throw.
		drain(sink);
		check();
		int exit = process.exitValue();
		if (exit != 0) {
			throw new IOException("ffmpeg exit " + exit + errorSuffix());
		}
	}

	private void drain(SampleSink sink) throws IOException {
		AnnexB.AccessUnit unit;
		while ((unit = ready.poll()) != null) {
			received++;
			// toSample() drops SPS, PPS and AUD. The parameter sets are exposed through sps() and
			// pps() instead.
			sink.accept(unit.toSample(), unit.keyframe());
		}
	}

	/** Fail fast: a dead process must end the recording here, not time out at finish(). */
	private void check() throws IOException {
		IOException failure = readFailure;
		if (failure != null) {
			throw failure;
		}
		// A clean exit is not an error here. finish() checks the final exit code.
		if (!process.isAlive() && process.exitValue() != 0) {
			throw new IOException("ffmpeg exit " + process.exitValue() + errorSuffix());
		}
	}

	private IOException failure(String what, IOException cause) {
		return new IOException("ffmpeg " + what + " failed: " + cause.getMessage() + errorSuffix(), cause);
	}

	private String errorSuffix() {
		synchronized (errorTail) {
			String text = errorTail.toString().strip();
			return text.isEmpty() ? "" : " (" + text.replace('\n', ' ') + ")";
		}
	}

	private void readLoop() {
		AnnexB parser = new AnnexB(this::accept);
		byte[] buffer = new byte[1 << 16];
		try (InputStream in = process.getInputStream()) {
			int read;
			while ((read = in.read(buffer)) >= 0) {
				parser.feed(buffer, 0, read);
			}
			parser.finish();
		} catch (IOException e) {
			// Not thrown on this thread; the next check() on the caller's thread rethrows it.
			readFailure = new IOException("ffmpeg read failed: " + e.getMessage(), e);
		}
	}

	private void accept(AnnexB.AccessUnit unit) {
		// Only the first unit carrying both an SPS and a PPS is captured. The SPS must hold at
		// least four bytes: the header plus the profile, constraint and level bytes.
		if (sps.length == 0) {
			byte[] foundSps = unit.find(AnnexB.SPS);
			byte[] foundPps = unit.find(AnnexB.PPS);
			if (foundSps != null && foundPps != null && foundSps.length >= 4) {
				this.pps = foundPps;
				this.sps = foundSps; // SPS last: once it is non-empty, the PPS is set too
			}
		}
		// The queue is unbounded, so the reader never blocks on a slow caller.
		ready.add(unit);
	}

	/** Kills ffmpeg's child processes first, then ffmpeg itself. */
	private void kill() {
		// Children first, so none outlive a killed parent.
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
	}

	/** True once the watchdog has killed ffmpeg for a stalled write. */
	public boolean stalled() {
		return stalled;
	}

	/** Kills ffmpeg when a single frame write has been blocked longer than the stall limit. */
	private void watchLoop() {
		try {
			// Exits once closed or when ffmpeg dies, and kills at most once.
			while (!closed && process.isAlive()) {
				Thread.sleep(WATCH_MILLIS);
				long since = busySince;
				if (since != 0 && System.nanoTime() - since > stallNanos) {
					stalled = true;
					kill();
					return;
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void errorLoop() {
		byte[] buffer = new byte[1024];
		try (InputStream in = process.getErrorStream()) {
			int read;
			while ((read = in.read(buffer)) >= 0) {
				synchronized (errorTail) {
					errorTail.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
					// Keeps only the last ERROR_TAIL characters.
					if (errorTail.length() > ERROR_TAIL) {
						errorTail.delete(0, errorTail.length() - ERROR_TAIL);
					}
				}
			}
		} catch (IOException ignored) {
			// the stream ends with the process
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		// Wakes the watchdog from its sleep so it exits promptly.
		watchdog.interrupt();
		try {
			stdin.close();
		} catch (IOException ignored) {
			// may already be closed by finish()
		}
		// Only reached when ffmpeg is still running, as after an aborted recording.
		if (process.isAlive()) {
			// Give ffmpeg two seconds to exit, then kill it.
			try {
				if (!process.waitFor(2000, TimeUnit.MILLISECONDS)) {
					kill();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				kill();
			}
		}
	}

}
