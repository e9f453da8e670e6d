/*
 * Adapts the built-in H264Encoder to the FrameEncoder interface. Width, height and fps come from
 * the format, and bitrate and QP come from the quality. Each encode call produces exactly one
 * coded sample and hands it straight to the sink, so finish has nothing buffered to drain.
 */
package de.synetra.propwash.video.record;

import de.synetra.propwash.video.record.h264.EncodedFrame;
import de.synetra.propwash.video.record.h264.EncoderSettings;
import de.synetra.propwash.video.record.h264.H264Encoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The built-in software H.264 encoder as a {@link FrameEncoder}.
 */
public final class BuiltinEncoder implements FrameEncoder {

    public static final String LABEL = "Propwash H.264";
    /**
     * Matches Factory.create, so the factory's maxInFlight argument arrives here as the thread
     * count.
     */
    public static final Factory FACTORY = BuiltinEncoder::new;

    private final H264Encoder encoder;

    public BuiltinEncoder(RecordingFormat format, RecordingQuality quality, int threads) {
        this.encoder = new H264Encoder(format.width(), format.height(), format.fps(),
                EncoderSettings.of(threads, quality.maxBitrate(format), format.fps(), quality.qp()));
    }

    @Override
    public String label() {
        return LABEL;
    }

    @Override
    public boolean hardware() {
        return false;
    }

    @Override
    public byte[] sps() {
        return encoder.sps();
    }

    @Override
    public byte[] pps() {
        return encoder.pps();
    }

    @Override
    public void encode(ByteBuffer frame, int shift, SampleSink sink) throws IOException {
        EncodedFrame encoded = encoder.encode(frame, shift);
        // The keyframe flag comes from the encoder, so the sink can mark sync samples.
        sink.accept(encoded.toSample(), encoded.keyframe());
    }

    @Override
    public void repeat(SampleSink sink) throws IOException {
        // Before the first frame there is nothing to repeat, so the sink receives nothing.
        // Repeated samples are always passed as non-keyframes.
        if (encoder.frames() == 0) {
            return;
        }
        sink.accept(encoder.repeat().toSample(), false);
    }

    @Override
    public void finish(SampleSink sink) {
        // No delayed frame.
    }

    @Override
    public void close() {
        encoder.close();
    }
}
