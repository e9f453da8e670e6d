package de.synetra.propwash.video.record;

import de.synetra.propwash.video.record.aac.AacEncoder;
import de.synetra.propwash.video.record.mp4.Mp4Writer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The video encoding pipeline. One encode thread, fed through a bounded queue
 * of frames; frames the queue cannot hold are counted as drops, which is
 * reported in the recording summary.
 *
 * <p>Producer contract: acquire a scratch buffer, fill it with a frame, hand
 * it back via {@link #submit} together with the capture time slot; release
 * buffers with no frame via {@link #release}. Time slots do not have to be
 * contiguous — gaps are bridged by repeating the last frame. Slot numbers
 * must rise; a buffer with a slot that does not is released unused.</p>
 */
public final class RecordingJob {

    /** Ticks per video frame in the video track's timescale. */
    public static final int FRAME_TICKS = 1000;

    private static final AtomicInteger IDS = new AtomicInteger();

    /** Poll interval of the worker. */
    private static final long TAKE_TIMEOUT_MILLIS = 100;

    /** The builtin encoder's name, used as the label until the worker has
     *  created the encoder. */
    public static final String COMPRESSOR = "Propwash H.264";

    public enum State {RECORDING, FINISHING, DONE, FAILED, CANCELLED}

    public static final record Options(Path file, Path spoolDirectory, RecordingFormat format,
                                       int threads, long memoryCapBytes, long spoolCapBytes,
                                       boolean audio, RecordingQuality quality,
                                       FrameEncoder.Factory encoder) {
        /** The short constructors default to the standard quality and the
         *  builtin encoder. */
        public Options(Path file, Path spoolDirectory, RecordingFormat format,
                       int threads, long memoryCapBytes, long spoolCapBytes, boolean audio,
                       RecordingQuality quality) {
            this(file, spoolDirectory, format, threads, memoryCapBytes, spoolCapBytes, audio,
                    quality, BuiltinEncoder.FACTORY);
        }

        public Options(Path file, Path spoolDirectory, RecordingFormat format,
                       int threads, long memoryCapBytes, long spoolCapBytes, boolean audio) {
            this(file, spoolDirectory, format, threads, memoryCapBytes, spoolCapBytes, audio,
                    RecordingQuality.DEFAULT);
        }

        public Options(Path file, Path spoolDirectory, RecordingFormat format,
                       int threads, long memoryCapBytes, long spoolCapBytes) {
            this(file, spoolDirectory, format, threads, memoryCapBytes, spoolCapBytes, false,
                    RecordingQuality.DEFAULT);
        }

        public Options {
            if (quality == null) quality = RecordingQuality.DEFAULT;
            if (encoder == null) encoder = BuiltinEncoder.FACTORY;
        }
    }

    public static final record Progress(State state, long encodedSlots, long totalSlots,
                                        long submittedFrames, int queuedFrames,
                                        int spilledFrames, long spilledTotal, long droppedFrames,
                                        long repeatedFrames, long bytesWritten,
                                        int preset, Path result, String error,
                                        long encodeNanos) {
        /** Encode progress 0..1. From the first encoded frame slot, not from
         *  slot 0. */
        public float fraction() {
            if (state == State.DONE) return 1f;
            return totalSlots <= 0 ? 0f : Math.min(1f, (float) encodedSlots / totalSlots);
        }

        public boolean finished() {
            return state == State.DONE || state == State.FAILED || state == State.CANCELLED;
        }
    }

    private final Options options;
    private final RecordingFormat format;
    private final FrameQueue queue;
    private final Path partFile;
    private final Thread worker;
    /** Null when the recording has no audio. */
    private final AudioLane audio;
    /** Live pipeline counters of this recording. */
    private final PipelineStats stats;

    private volatile State state = State.RECORDING;
    private volatile long endSlot = -1;
    private volatile boolean cancelled;

    private volatile long encodedSlots;
    private volatile long encodedFrames;
    /** Slots that were not encoded but repeated the last frame instead. */
    private volatile long repeatedFrames;
    private volatile long submitted;
    private volatile long lastSubmittedSlot = -1;
    private volatile long bytesWritten;
    private volatile int preset;
    private volatile String error = "";
    /** Which encoder writes this file, set once the worker has created it. */
    private volatile String encoderLabel = COMPRESSOR;
    /** Whether that encoder is a hardware encoder. */
    private volatile boolean hardware;
    /** A hardware encoder failed after it had delivered frames; the file was
     *  finished with what had been written. */
    private volatile boolean encoderFailed;
    private volatile Path result;
    /** When the worker terminated, 0 while running. */
    private volatile long finishedNanos;
    private volatile long encodeNanos;
    private volatile long firstSlot = -1;
    /** Audio samples carried into this file; 0 without audio. */
    private volatile long audioSamples;

    /** Holds back one encoded frame until its successor is known, because the
     *  final frame's duration is only derivable once the total slot count is
     *  fixed. */
    private byte[] pendingSample;
    private boolean pendingSync;
    private long samplesWritten;

    private RecordingJob(Options options) {
        this.options = options;
        this.format = options.format();
        String name = options.file().getFileName().toString();
        // The part file sits next to the target so the final atomic move stays within one
        // directory.
        this.partFile = options.file().resolveSibling(name + ".part");
        Path spool = options.spoolDirectory().resolve(name + ".frames");
        this.stats = new PipelineStats(format.fps());
        this.queue = new FrameQueue(format.frameBytes(), options.memoryCapBytes(),
                options.spoolCapBytes(), spool, stats);
        this.audio = options.audio() ? new AudioLane(160_000) : null;
        this.worker = new Thread(this::run,
                "Propwash video recording " + IDS.incrementAndGet());
        // Daemon, so a running recording does not keep the JVM alive; one step below normal
        // priority.
        worker.setDaemon(true);
        worker.setPriority(Thread.NORM_PRIORITY - 1);
    }

    /** Creates the output directory and starts the worker. Writing starts
     *  immediately (streaming). */
    public static RecordingJob start(Options options) throws IOException {
        Files.createDirectories(options.file().getParent());
        RecordingJob job = new RecordingJob(options);
        job.worker.start();
        return job;
    }

    /** The format being recorded. */
    public RecordingFormat format() {
        return format;
    }

    public Path file() {
        return options.file();
    }

    /** The quality profile this recording uses. */
    public RecordingQuality quality() {
        return options.quality();
    }

    /** The live pipeline counters of this recording. */
    public PipelineStats stats() {
        return stats;
    }

    /** The label of the encoder writing this file; {@link #COMPRESSOR}
     *  until the worker has created it. */
    public String encoderLabel() {
        return encoderLabel;
    }

    public boolean hardware() {
        return hardware;
    }

    /** Whether anything other than the builtin encoder writes this file. */
    public boolean externalEncoder() {
        return options.encoder() != BuiltinEncoder.FACTORY;
    }

    /** Whether a hardware encoder stopped mid-recording. Set by the encode
     *  worker, read by the producer. */
    public boolean encoderFailed() {
        return encoderFailed;
    }

    /** Whether this recording carries an audio track at all. */
    public boolean hasAudio() {
        return audio != null;
    }

    /** Audio samples carried into the finished file. */
    public long audioSamples() {
        return audioSamples;
    }

    /**
     * Hands mixed audio to the audio lane. Ignored without audio or once
     * the recording has stopped.
     */
    public void submitAudio(short[] pcm, int offset, int count) {
        if (audio != null && state == State.RECORDING) {
            audio.submit(pcm, offset, count);
        }
    }

    /** Adds silence to the audio timeline. Ignored without audio or once
     *  the recording has stopped. */
    public void submitSilence(int count) {
        if (audio != null && state == State.RECORDING) {
            audio.submitSilence(count);
        }
    }

    public boolean recording() {
        return state == State.RECORDING;
    }

    /** Provides a frame-sized buffer to fill. Null after finish/cancel. */
    public ByteBuffer acquire() {
        if (state != State.RECORDING) {
            return null;
        }
        return queue.acquire();
    }

    /** Whether the queue's memory is full. */
    public boolean memoryFull() {
        return queue.memoryFull();
    }

    /** Returns an acquired buffer without submitting a frame. */
    public void release(ByteBuffer buffer) {
        queue.release(buffer);
    }

    /** Hands over a filled buffer with its capture time slot. Slots must
     *  only go up (missed slots are bridged). Consumes acquire/release. */
    public void submit(long slot, ByteBuffer buffer) {
        // Duplicate or falling slots go straight back to the queue; the caller gives up the buffer
        // either way.
        if (state != State.RECORDING || slot <= lastSubmittedSlot) {
            queue.release(buffer);
            return;
        }
        lastSubmittedSlot = slot;
        submitted++;
        queue.submit(slot, buffer);
    }

    /** A tick without a frame. Drops are recorded through the queue so the
     *  summary contains them. */
    public void countDrop() {
        queue.countDrop();
    }

    /** How many slots the producer may tick across before capturing; see
     *  {@link Backpressure#stride}. */
    public int captureStride() {
        // an unarmed or failed spool counts as full
        return Backpressure.stride(queue.fill(), queue.spoolFailed() || options.spoolCapBytes() <= 0);
    }

    /** The producer-side numbers for everything that tunes pacing. */
    public static final record Backlog(int queued, int spilled, boolean spoolFailed,
                                       boolean spoolFull, double fill) {
    }

    public Backlog backlog() {
        return new Backlog(queue.size(), queue.spilled(), queue.spoolFailed(), queue.spoolFull(),
                queue.fill());
    }

    /** Ends the recording with {@code endSlot} (exclusive) as the final
     *  length. Queued frames are still encoded; the last frame is repeated
     *  up to the end slot. Idempotent. */
    public void finish(long endSlot) {
        if (state != State.RECORDING) {
            return;
        }
        // Never ends before the last submitted frame: finish(100) after slot 120 was submitted
        // ends at 121.
        this.endSlot = Math.max(endSlot, lastSubmittedSlot + 1);
        // endSlot is written before the state, so the worker, once it sees FINISHING, also sees
        // the final endSlot.
        state = State.FINISHING;
        // wake the worker so it does not wait out the take timeout
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /** Stops immediately without keeping the partial file. Idempotent. */
    public void cancel() {
        // The flag is set first so the worker loop stops; a finished DONE or FAILED state is left
        // as it is.
        cancelled = true;
        if (state == State.RECORDING || state == State.FINISHING) {
            state = State.CANCELLED;
        }
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    /** True while the worker is active. */
    public boolean running() {
        return state == State.RECORDING || state == State.FINISHING;
    }

    /** Waits up to {@code millis} for the worker to end. */
    public void awaitDone(long millis) throws InterruptedException {
        // May return before the worker ends; check running() afterwards.
        worker.join(millis);
    }

    /** A snapshot of the progress. */
    public Progress progress() {
        long first = Math.max(0, firstSlot);
        // Counted from the first encoded slot, e.g. first slot 10 with slot 99 submitted gives 90.
        long total = endSlot >= 0
                ? Math.max(0, endSlot - first)
                : Math.max(0, lastSubmittedSlot + 1 - first);
        return new Progress(state, encodedSlots, total, submitted,
                queue.size(), queue.spilled(), queue.spilledTotal(),
                queue.dropped(), repeatedFrames,
                bytesWritten, preset, result, error, encodeNanos);
    }

    private void run() {
        Mp4Writer writer = null;
        FrameEncoder encoder = null;
        try {
            encoder = options.encoder().create(format, options.quality(), options.threads());
            encoderLabel = encoder.label();
            hardware = encoder.hardware();
            // Timescale of fps × 1000, so one frame is FRAME_TICKS long; 60 fps gives 60,000.
            writer = new Mp4Writer(partFile, format.width(), format.height(),
                    format.fps() * FRAME_TICKS, encoder.sps(), encoder.pps(), encoder.label());
            if (audio != null) {
                writer.addAudioTrack(48000, 1, AacEncoder.audioSpecificConfig(),
                        audio.bitrate());
            }
            Mp4Writer out = writer;
            FrameEncoder.SampleSink sink = (sample, sync) -> sample(out, sample, sync);
            long nextSlot = -1;
            boolean broken = false;
            while (!cancelled && !broken) {
                pumpAudio(writer);
                FrameQueue.Taken taken = queue.take(TAKE_TIMEOUT_MILLIS);
                if (taken == null) {
                    // Only ends after a take timed out with nothing left queued, so queued frames
                    // are always encoded.
                    if (state == State.FINISHING && queue.size() == 0) {
                        break;
                    }
                    continue;
                }
                try {
                    // The first frame taken fixes the start of the timeline; progress and audio
                    // align to it.
                    if (nextSlot < 0) {
                        firstSlot = taken.slot();
                        nextSlot = taken.slot();
                    }
                    // Next slot 5 with a frame for slot 8 writes three repeats, for 5, 6 and 7.
                    while (nextSlot < taken.slot() && !cancelled) {
                        // a slot in between was never captured: show the
                        // last frame and keep the timeline intact
                        encoder.repeat(sink);
                        repeated();
                        nextSlot++;
                    }
                    int backlog = queue.size();
                    // The +1 counts the frame in hand.
                    stats.queue(backlog + 1); // including the frame in hand
                    long frameStart = System.nanoTime();
                    preset = presetFor(backlog);
                    encoder.encode(taken.data(), preset, sink);
                    long took = System.nanoTime() - frameStart;
                    encodeNanos += took;
                    stats.encoded(took, preset);
                    encodedFrames++;
                    nextSlot++;
                    encodedSlots = nextSlot - firstSlot;
                } catch (IOException e) {
                    // A hardware encoder that already delivered frames ends
                    // the recording early and keeps what it produced; any
                    // other failure is fatal.
                    if (encoder.hardware()
                            && samplesWritten + (pendingSample == null ? 0 : 1) != 0) {
                        encoderFailed = true;
                        error = "hardware encoder: " + e.getMessage();
                        broken = true;
                    } else {
                        throw e;
                    }
                } finally {
                    // Only pooled buffers go back to the queue's pool.
                    if (taken.pooled()) {
                        queue.release(taken.data());
                    }
                }
            }
            // Routes cancellation to the catch that sets CANCELLED and deletes the part file.
            if (cancelled) {
                throw new InterruptedException("cancelled");
            }
            if (encodedFrames == 0) {
                throw new IOException("no frames captured");
            }
            if (!broken) {
                try {
                    // Pads to endSlot with repeats so the file has the requested length.
                    while (nextSlot < endSlot && !cancelled) {
                        encoder.repeat(sink);
                        repeated();
                        nextSlot++;
                        encodedSlots = nextSlot - firstSlot;
                    }
                    // Lets the encoder hand out frames it still holds through the sink.
                    encoder.finish(sink);
                } catch (IOException e) {
                    // same handling for failures while filling the tail
                    if (encoder.hardware()
                            && samplesWritten + (pendingSample == null ? 0 : 1) != 0) {
                        encoderFailed = true;
                        error = "hardware encoder: " + e.getMessage();
                        broken = true;
                    } else {
                        throw e;
                    }
                }
            }
            // nothing was encoded into the file: leave it to the catch to
            // discard
            if (pendingSample == null && samplesWritten == 0) {
                throw new IOException("encoder produced no frames"
                        + (error.isEmpty() ? "" : " (" + error + ")"));
            }
            // The broken path keeps only what was encoded, counting the
            // held-back sample, instead of stretching it to the requested
            // length.
            long slots = Math.max(1, broken
                    ? samplesWritten + 1
                    : nextSlot - firstSlot);
            // the last frame gets the remaining duration
            flushPending(writer, (int) Math.max(1, slots - samplesWritten) * FRAME_TICKS);
            // Reports the written length. Intact: 100 slots with 97 written and one held back give
            // that last frame 3 × 1000 ticks. Broken: samplesWritten + 1, so the held-back frame
            // gets one frame's duration.
            encodedSlots = slots;
            // fall back to the encoder's parameter sets if the writer has none yet
            if (!writer.hasParameterSets()) {
                // Done before finish() so the file always has parameter sets.
                writer.parameterSets(encoder.sps(), encoder.pps());
            }
            if (audio != null) {
                // align the audio to the first video slot and cut it to the
                // video length
                audio.start(firstSlot, format.fps());
                // Cuts the audio to the video length: 600 slots at 60 fps give 480,000 samples, 10
                // s.
                audio.finish(writer, slots * 48000L / format.fps());
                audioSamples = audio.accepted();
            }
            writer.finish();
            // A cancel that arrived while the tail was padded or the file finalized still discards it.
            if (cancelled) {
                throw new InterruptedException("cancelled");
            }
            // Picked only at the end, so an existing file is never overwritten.
            Path target = uniqueTarget(options.file());
            Files.move(partFile, target, StandardCopyOption.ATOMIC_MOVE);
            result = target;
            // Set after the result, so a reader that sees DONE also sees the path.
            state = State.DONE;
        } catch (InterruptedException e) {
            state = State.CANCELLED;
            discard(writer);
        } catch (Exception | OutOfMemoryError e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
            state = cancelled ? State.CANCELLED : State.FAILED;
            discard(writer);
        } finally {
            // Runs on every path, so the encoder and the queue are always closed.
            if (encoder != null) {
                encoder.close();
            }
            queue.close();
            finishedNanos = System.nanoTime();
        }
    }

    /** Takes a finished sample and writes the previous one with the
     *  duration of one frame. */
    private void sample(Mp4Writer writer, byte[] data, boolean sync) throws IOException {
        // A sample's duration is fixed only when its successor arrives, so the held-back one is
        // written with one frame.
        flushPending(writer, FRAME_TICKS);
        pendingSample = data;
        pendingSync = sync;
    }

    private void flushPending(Mp4Writer writer, int duration) throws IOException {
        if (pendingSample == null) {
            return;
        }
        long writeStart = System.nanoTime();
        writer.writeSample(pendingSample, duration, pendingSync);
        stats.written(System.nanoTime() - writeStart);
        pendingSample = null;
        samplesWritten++;
        bytesWritten = writer.bytesWritten();
    }

    /** Counts one slot filled with the unchanged previous frame. */
    private void repeated() {
        repeatedFrames++;
        stats.repeated();
    }

    /** Throws the partial file away. */
    private void discard(Mp4Writer writer) {
        if (writer != null) {
            writer.abort();
        }
        try {
            Files.deleteIfExists(partFile);
        } catch (IOException ignored) {
            // best effort
        }
    }

    private void pumpAudio(Mp4Writer writer) throws IOException {
        if (audio == null) {
            return;
        }
        // Audio is only aligned once the first video frame has set firstSlot.
        if (firstSlot >= 0) {
            audio.start(firstSlot, format.fps());
        }
        audio.pump(writer);
        bytesWritten = writer.bytesWritten();
    }

    /** Maps the current queue backlog below half a second to preset 0,
     *  below two seconds to preset 1, beyond that to preset 2. */
    private int presetFor(int backlog) {
        int fps = format.fps();
        // At 60 fps: under 30 queued gives preset 0, under 120 preset 1, else 2.
        if (backlog < fps / 2) {
            return 0;
        }
        if (backlog < fps * 2) {
            return 1;
        }
        return 2;
    }

    /** "file.mp4", "file_2.mp4", "file_3.mp4" ... as long as one exists.
     *  Nothing is deleted. */
    static Path uniqueTarget(Path wanted) {
        if (!Files.exists(wanted)) {
            return wanted;
        }
        String name = wanted.getFileName().toString();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Tries _2 to _999, then falls back to a nanoTime suffix. A leading dot is not taken as an
        // extension, so ".mp4" becomes ".mp4_2".
        for (int index = 2; index < 1000; index++) {
            Path candidate = wanted.resolveSibling(base + "_" + index + extension);
            if (!Files.exists(candidate)) {
                return candidate;
            }
        }
        return wanted.resolveSibling(base + "_" + System.nanoTime() + extension);
    }
}
