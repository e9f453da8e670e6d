package de.synetra.propwash.video.record.aac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class AacEncoderTest {

    @Test
    void audioSpecificConfigIsLcAt48kMono() {
        Bits config = new Bits(AacEncoder.audioSpecificConfig());
        assertEquals(2, config.bits(5));  // AAC LC
        assertEquals(3, config.bits(4));  // 48000 Hz
        assertEquals(1, config.bits(4));  // one channel
        assertEquals(0, config.bits(3));  // 1024-sample frames, no core coder, no extension
    }

    @Test
    void toneFramesAreSingleLongChannelElements() {
        float[] tone = new float[1024];
        List<byte[]> frames = new ArrayList<>();
        AacEncoder encoder = new AacEncoder(48000, 160_000);
        for (int f = 0; f < 20; f++) {
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (float) (8000 * Math.sin(2 * Math.PI * 1000 * (f * 1024 + i) / 48000.0));
            }
            frames.add(encoder.encode(tone, 0));
        }
        frames.add(encoder.flush());

        for (byte[] frame : frames) {
            // A mono frame may not exceed 6144 bits.
            assertTrue(frame.length <= 768, "frame of " + frame.length + " bytes");
            Bits bits = new Bits(frame);
            assertEquals(0, bits.bits(3)); // SCE
            assertEquals(0, bits.bits(4)); // element_instance_tag
            int globalGain = bits.bits(8);
            assertEquals(0, bits.bits(1)); // ics_reserved_bit
            assertEquals(0, bits.bits(2)); // ONLY_LONG_SEQUENCE
            bits.bits(1);                  // window_shape
            int maxSfb = bits.bits(6);
            assertTrue(maxSfb > 0 && maxSfb <= 49, "max_sfb " + maxSfb);
            assertEquals(0, bits.bits(1)); // no prediction in LC
            // The sections cover max_sfb bands with the zero or the escape codebook; the tone
            // needs at least one escape section, and the band around 1 kHz carries it.
            int band = 0;
            int toneBand = -1;
            while (band < maxSfb) {
                int codebook = bits.bits(4);
                assertTrue(codebook == 0 || codebook == 11, "codebook " + codebook);
                int length = 0;
                int piece;
                while ((piece = bits.bits(5)) == 31) length += 31;
                length += piece;
                assertTrue(length > 0);
                // 1 kHz is line 42.7, in band 11 (lines 40 to 47).
                if (codebook == 11 && band <= 11 && band + length > 11) toneBand = band;
                band += length;
            }
            assertEquals(maxSfb, band);
            assertTrue(toneBand >= 0, "no escape section over 1 kHz");
            // The tone is coded with steps well inside the scalefactor range.
            assertTrue(globalGain > 100 && globalGain < 200, "global gain " + globalGain);
        }
    }

    @Test
    void noiseIsCodedAtTheBitrate() {
        AacEncoder encoder = new AacEncoder(48000, 96_000);
        Random random = new Random(7);
        float[] noise = new float[1024];
        long bytes = 0;
        int frames = 100;
        for (int f = 0; f < frames; f++) {
            for (int i = 0; i < noise.length; i++) noise[i] = (float) (random.nextGaussian() * 6000);
            bytes += encoder.encode(noise, 0).length;
        }
        // Noise needs more bits than any bitrate gives, so the rate control spends them all.
        double rate = bytes * 8.0 / (frames * 1024 / 48000.0);
        assertEquals(96_000, rate, 96_000 * 0.05);
    }

    @Test
    void silenceIsOneZeroSection() {
        AacEncoder encoder = new AacEncoder(48000, 160_000);
        Bits bits = new Bits(encoder.encode(new float[1024], 0));
        bits.bits(3 + 4 + 8 + 1 + 2 + 1);
        int maxSfb = bits.bits(6);
        bits.bits(1);
        assertEquals(0, bits.bits(4));
        int length = 0;
        int piece;
        while ((piece = bits.bits(5)) == 31) length += 31;
        assertEquals(maxSfb, length + piece);
        // No scalefactors or spectral data follow: pulse, TNS and gain control absent, then END.
        assertEquals(0, bits.bits(3));
        assertEquals(7, bits.bits(3));
    }

    private static final class Bits {
        private final byte[] data;
        private int position;

        Bits(byte[] data) {
            this.data = data;
        }

        int bits(int count) {
            int value = 0;
            for (int i = 0; i < count; i++, position++) {
                value = (value << 1) | ((data[position >> 3] >> (7 - (position & 7))) & 1);
            }
            return value;
        }
    }
}
