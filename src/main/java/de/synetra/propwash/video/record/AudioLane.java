package de.synetra.propwash.video.record;

import de.synetra.propwash.video.record.aac.AacEncoder;
import de.synetra.propwash.video.record.mp4.Mp4Writer;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

/** Queues PCM samples from producers and encodes them to AAC in 1024-sample frames. */
public final class AudioLane {

    /**
     * Also the rate start uses to turn video slots into audio samples.
     */
    public static final int RATE = 48000;

    /**
     * Producers may run on other threads; queued counts samples, not chunks.
     */
    private final ConcurrentLinkedQueue<short[]> incoming = new ConcurrentLinkedQueue<>();
    private final AtomicLong queued = new AtomicLong();

    private final AacEncoder encoder;
    /**
     * One AAC frame of 1024 samples; filled is the next free index.
     */
    private final float[] frame = new float[1024];
    private int filled;

    /** Samples still to skip before audio is written; negative until {@link #start} is called. */
    private long drop = -1L;
    private long accepted;
    private long frames;
    private long peak;

    public AudioLane(int bitrate) {
        this.encoder = new AacEncoder(RATE, bitrate);
    }

    public int bitrate() { return encoder.bitrate(); }
    public long accepted() { return accepted; }
    public long frames() { return frames; }
    public long queuedSamples() { return queued.get(); }
    public long peak() { return peak; }

    /** Copies into the lane, so the caller may reuse its buffer. */
    public void submit(short[] pcm, int offset, int count) {
        if (count <= 0) return;
        short[] chunk = new short[count];
        System.arraycopy(pcm, offset, chunk, 0, count);
        incoming.add(chunk);
        queued.addAndGet(count);
    }

    public void submitSilence(int samples) {
        if (samples <= 0) return;
        incoming.add(new short[samples]);
        queued.addAndGet(samples);
    }

    public boolean started() { return drop >= 0L; }

    /** Skips the audio that lies before the first video slot. Only the first call counts. */
    public void start(long startSlot, int fps) {
        // Multiplying before dividing keeps the count exact: slot 90 at 30 fps drops 90 × 48000 /
        // 30 = 144000 samples.
        if (drop < 0L) drop = Math.max(0L, startSlot) * RATE / Math.max(1, fps);
    }

    /** Encodes everything queued; does nothing until the lane is started. */
    public void pump(Mp4Writer writer) throws IOException {
        // Until start, chunks stay queued and count toward queuedSamples.
        if (drop < 0L) return;
        short[] chunk;
        while ((chunk = incoming.poll()) != null) {
            queued.addAndGet(-chunk.length);
            int at = 0;
            if (drop > 0L) {
                // The skip can span several chunks; only this chunk's leading part is dropped, and
                // the rest is fed.
                int skipped = (int) Math.min(drop, chunk.length);
                drop -= skipped;
                at = skipped;
            }
            for (int i = at; i < chunk.length; i++) {
                feed(writer, chunk[i]);
                // Peak covers only samples that are written, not skipped ones.
                peak = Math.max(peak, Math.abs(chunk[i]));
            }
        }
    }

    /** Pads with silence to {@code targetSamples} and a whole frame, then flushes the encoder.
     * An unstarted lane writes its whole backlog without skipping. */
    public void finish(Mp4Writer writer, long targetSamples) throws IOException {
        if (drop < 0L) {
            drop = 0L;
        }
        pump(writer);
        // Pads with silence up to the target but never trims audio already past it.
        while (accepted < targetSamples) {
            feed(writer, 0.0f);
        }
        // Completes the last partial frame, so the encoder only ever sees whole 1024-sample
        // frames.
        if (filled > 0) {
            while (filled > 0) feed(writer, 0.0f);
        }
        // The encoder's flushed output is written as one more 1024-sample frame after the padding.
        writer.writeAudioSample(encoder.flush(), 1024);
        frames++;
        writer.setAudioPresentation(1024L, targetSamples);
    }

    /**
     * accepted counts every fed sample, silence included, and finish compares it against
     * targetSamples.
     */
    private void feed(Mp4Writer writer, float sample) throws IOException {
        frame[filled++] = sample;
        accepted++;
        if (filled == 1024) {
            writer.writeAudioSample(encoder.encode(frame, 0), 1024);
            frames++;
            filled = 0;
        }
    }
}
