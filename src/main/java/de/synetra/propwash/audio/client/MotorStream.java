package de.synetra.propwash.audio.client;

import de.synetra.propwash.audio.MotorSynth;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;

/**
 * Renders the motor synthesiser through the sound engine's streaming path. The engine
 * pulls data via read(), so rendering is decoupled from the tick rate.
 */
public final class MotorStream implements AudioStream {
    /** Frames rendered per read: 15 ms at 48 kHz. */
    public static final int CHUNK_FRAMES = 720;

    /**
     * 48 kHz, 16-bit, signed, mono, so one chunk is 720 frames, which is 1440 bytes.
     */
    private static final AudioFormat FORMAT = new AudioFormat(48000f, 16, 1, true, false);

    private final MotorSynth synth;
    private final int sourceId;
    private final short[] pcm = new short[CHUNK_FRAMES];
    /**
     * The direct buffer is reused on every read. The next read overwrites whatever the previous
     * one returned.
     */
    private final ByteBuffer buffer = ByteBuffer.allocateDirect(CHUNK_FRAMES * 2).order(ByteOrder.nativeOrder());
    private final ShortBuffer shorts = this.buffer.asShortBuffer();

    private volatile boolean closed;
    private volatile boolean keepPlaying = true;
    private volatile long chunksRead;
    private volatile boolean failed;

    public MotorStream(MotorSynth synth) {
        this(synth, -1);
    }

    public MotorStream(MotorSynth synth, int sourceId) {
        this.synth = synth;
        this.sourceId = sourceId;
    }

    /** The id this stream publishes under in MotorAudioTap, or -1 for none. */
    public int sourceId() {
        return this.sourceId;
    }

    @Override
    public AudioFormat getFormat() {
        return FORMAT;
    }

    @Override
    public ByteBuffer read(int expectedSize) {
        // expectedSize is ignored. Every call yields exactly one chunk.
        try {
            if (this.closed || this.failed) {
                // Silence once closed or after a render failure.
                Arrays.fill(this.pcm, (short) 0);
            } else {
                this.synth.render(this.pcm, CHUNK_FRAMES);
                // Hand the rendered chunk to the audio tap as well.
                MotorAudioTap.publish(this.sourceId, this.pcm, CHUNK_FRAMES);
            }
        } catch (RuntimeException e) {
            // A failing synth latches to silence instead of propagating into the audio thread.
            this.failed = true;
            Arrays.fill(this.pcm, (short) 0);
        }

        // The short view shares the buffer's memory but not its position. After writing through
        // it, the byte buffer has to be reset and limited to 1440 bytes by hand.
        this.shorts.clear();
        this.shorts.put(this.pcm, 0, CHUNK_FRAMES);
        this.buffer.clear();
        this.buffer.limit(CHUNK_FRAMES * 2);
        // Silent chunks count too.
        this.chunksRead++;
        return this.buffer;
    }

    /** Marks the stream closed; further reads return silence. */
    @Override
    public void close() {
        this.closed = true;
        this.keepPlaying = false;
    }

    /** Whether close() has been called. */
    public boolean isClosed() {
        return this.closed;
    }

    /** A render threw; the stream now yields silence. */
    public boolean failed() {
        return this.failed;
    }

    @Override
    public boolean keepPlaying() {
        return this.keepPlaying && !this.closed;
    }

    /** Lets the stream stop playing. Irreversible. */
    public void release() {
        // Unlike close, this only clears keepPlaying. Reads keep rendering until the stream is
        // closed.
        this.keepPlaying = false;
    }

    public long chunksRead() {
        return this.chunksRead;
    }
}
