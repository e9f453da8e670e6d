package de.synetra.propwash.video.record;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A video encoder backend that turns converted frames into coded samples.
 */
public interface FrameEncoder extends AutoCloseable {

    /** Display name of the backend. */
    String label();

    /** Whether the backend encodes on hardware. */
    boolean hardware();

    byte[] sps();

    byte[] pps();

    /**
     * Feeds one converted frame; backends that don't use {@code shift} may ignore it.
     */
    void encode(ByteBuffer converted, int shift, SampleSink sink) throws IOException;

    /** Emits the previous frame again. No-op before the first real frame. */
    void repeat(SampleSink sink) throws IOException;

    /** Drains everything still in flight into the sink. */
    void finish(SampleSink sink) throws IOException;

    /**
     * Declared without throws, so try-with-resources callers need no checked exception handling.
     */
    @Override
    void close();

    @FunctionalInterface
    interface SampleSink {
        /**
         * Called once per coded sample. The keyframe flag marks samples a player can start
         * decoding from.
         */
        void accept(byte[] annexBAvcc, boolean keyframe) throws IOException;
    }

    /** Builds one recording's encoder; throws {@link IOException} when the backend fails to start. */
    @FunctionalInterface
    interface Factory {
        /**
         * The built-in backend uses maxInFlight as its thread count.
         */
        FrameEncoder create(RecordingFormat format, RecordingQuality quality, int maxInFlight) throws IOException;
    }
}
