/*
 * Encodes three synthetic 64×48 frames with H264Encoder into an Annex B byte stream. The stream
 * holds the SPS and PPS, each behind a 4-byte start code, followed by each frame's units. AnnexB
 * parses the stream back into access units, and the private Bits reader walks each slice header to
 * check its fields against the settings. The test then compares the encoder's own reconstruction
 * of the last frame with that input by PSNR. A second test checks that every CAVLC code table is
 * prefix-free, so each code decodes to exactly one symbol.
 */
package de.synetra.propwash.video.record.h264;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.synetra.propwash.video.record.external.AnnexB;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class H264StreamTest {

    /**
     * 64 / 16 gives 4 macroblocks per row and 48 / 16 gives 3 rows, which is why the three slices
     * are expected to start at macroblocks 0, 4 and 8.
     */
    private static final int W = 64;
    private static final int H = 48;

    @Test
    void streamParsesBackAndReconstructsTheInput() {
        // Three slices of one macroblock row each, deblocking on, quality QP 24.
        EncoderSettings settings = new EncoderSettings(1, 3, 2_000_000, 30, 10, 51, true, 24, 0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        List<Integer> qps = new ArrayList<>();
        byte[] frame = null;
        byte[] recon = null;
        try (H264Encoder encoder = new H264Encoder(W, H, 30, settings)) {
            stream.writeBytes(new byte[] {0, 0, 0, 1});
            stream.writeBytes(encoder.sps());
            stream.writeBytes(new byte[] {0, 0, 0, 1});
            stream.writeBytes(encoder.pps());
            for (int i = 0; i < 3; i++) {
                frame = frame(i);
                EncodedFrame encoded = encoder.encode(frame, 0);
                stream.writeBytes(encoded.toAnnexB());
                qps.add(encoded.qp());
            }
            // This is read inside the try block, before close, and it matches the third frame,
            // which is the one still held in frame.
            recon = encoder.reconstructionI420();
        }

        List<AnnexB.AccessUnit> units = new ArrayList<>();
        AnnexB parser = new AnnexB(units::add);
        byte[] bytes = stream.toByteArray();
        parser.feed(bytes, 0, bytes.length);
        parser.finish();
        // The test expects one access unit per encoded frame, with the SPS and PPS grouped into
        // the first one.
        assertEquals(3, units.size());
        assertNotNull(units.getFirst().find(Nal.SPS));
        assertNotNull(units.getFirst().find(Nal.PPS));

        for (int f = 0; f < units.size(); f++) {
            AnnexB.AccessUnit unit = units.get(f);
            assertEquals(f == 0, unit.keyframe());
            List<Integer> firstMbs = new ArrayList<>();
            for (byte[] nal : unit.nals()) {
                int type = Nal.type(nal, 0);
                if (type != Nal.SLICE && type != Nal.IDR) continue;
                Bits header = new Bits(Nal.unwrap(nal, 0, nal.length));
                // The first Exp-Golomb field of the header is first_mb_in_slice, collected for the
                // row check below.
                firstMbs.add(header.ue());
                assertEquals(f == 0 ? 2 : 0, header.ue()); // slice_type I or P
                assertEquals(0, header.ue()); // pps id
                // frame_num is read as exactly 8 bits, so the test relies on the SPS declaring
                // that width. The value counts 0, 1, 2 with the frame index.
                assertEquals(f, header.bits(8)); // frame_num
                if (f == 0) {
                    assertEquals(0, header.ue()); // idr_pic_id
                    header.bits(2); // no_output_of_prior_pics, long_term_reference
                } else {
                    header.bits(3); // num_ref_idx override, reordering, adaptive marking
                }
                // slice_qp_delta is signed and relative to 26. For example, QP 24 is coded as ue
                // 4, which se maps to -2, and 26 - 2 gives 24.
                assertEquals(qps.get(f), 26 + header.se());
                assertEquals(0, header.ue()); // deblocking on
            }
            // Slices start at the first macroblock of each row: 4 macroblocks per row.
            assertEquals(List.of(0, 4, 8), firstMbs);
        }

        // The local reconstruction, which a decoder reproduces, stays close to the input.
        assertTrue(psnr(frame, recon) > 30, "PSNR " + psnr(frame, recon));
    }

    @Test
    void cavlcCodeTablesArePrefixFree() {
        // A mistyped code would make the decoder read a different symbol than the one written.
        for (int t = 0; t < 4; t++) {
            // There are four coeff_token tables. The 15 total_zeros tables match TotalCoeff 1 to
            // 15, the 3 chroma DC tables match TotalCoeff 1 to 3, and the 7 run_before tables
            // match zerosLeft 1 to 6 and above.
            assertPrefixFree(H264Tables.COEFF_TOKEN_BITS[t], H264Tables.COEFF_TOKEN_LEN[t]);
        }
        assertPrefixFree(H264Tables.CHROMA_DC_COEFF_TOKEN_BITS, H264Tables.CHROMA_DC_COEFF_TOKEN_LEN);
        for (int n = 0; n < 15; n++) {
            assertPrefixFree(H264Tables.TOTAL_ZEROS_BITS[n], H264Tables.TOTAL_ZEROS_LEN[n]);
        }
        for (int n = 0; n < 3; n++) {
            assertPrefixFree(H264Tables.CHROMA_DC_TOTAL_ZEROS_BITS[n], H264Tables.CHROMA_DC_TOTAL_ZEROS_LEN[n]);
        }
        for (int z = 0; z < 7; z++) {
            assertPrefixFree(H264Tables.RUN_BEFORE_BITS[z], H264Tables.RUN_BEFORE_LEN[z]);
        }
    }

    /**
     * Entries whose length is 0 are unused slots and are skipped. Each remaining code is checked
     * against all earlier ones in both directions, so neither may start the other.
     */
    private static void assertPrefixFree(int[] bits, int[] lengths) {
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < bits.length; i++) {
            if (lengths[i] == 0) continue;
            // Setting the bit at the code's length keeps its leading zeros. For example, bits
            // 0b011 with length 3 gives "1011", and dropping the first character leaves "011". A
            // set bit above the length makes the string too long, which the next line catches.
            String code = Integer.toBinaryString(bits[i] | 1 << lengths[i]).substring(1);
            assertEquals(lengths[i], code.length(), "code " + i + " wider than its length");
            for (String other : codes) {
                assertTrue(!code.startsWith(other) && !other.startsWith(code), other + " and " + code);
            }
            codes.add(code);
        }
    }

    /**
     * Builds an I420 frame: a W×H luma plane followed by two quarter-size chroma planes, 3/2 of
     * W×H bytes in all. The luma is a sine-cosine pattern that shifts 2 pixels per frame index,
     * plus an x XOR y texture, clamped to 0 to 255.
     */
    private static byte[] frame(int index) {
        byte[] out = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                double v = 128 + 60 * Math.sin((x + 2 * index) / 6.0) * Math.cos(y / 5.0) + ((x ^ y) & 15);
                out[y * W + x] = (byte) Math.max(0, Math.min(255, (int) v));
            }
        }
        for (int i = W * H; i < out.length; i++) {
            // (i * 7 + index) % 56 lies in 0 to 55, so the chroma bytes form a repeating ramp from
            // 100 to 155.
            out[i] = (byte) (100 + (i * 7 + index) % 56);
        }
        return out;
    }

    /**
     * Takes the mean squared error over all bytes, luma and chroma together, reading each byte as
     * unsigned. The 1e-9 floor keeps identical buffers finite at about 138 dB. A mean squared
     * error of 10 gives about 38.1 dB, and the threshold of 30 dB allows up to about 65.
     */
    private static double psnr(byte[] a, byte[] b) {
        double sum = 0;
        for (int i = 0; i < a.length; i++) {
            double d = (a[i] & 0xFF) - (b[i] & 0xFF);
            sum += d * d;
        }
        return 10 * Math.log10(255.0 * 255.0 / Math.max(1e-9, sum / a.length));
    }

    /** MSB-first reader for the Exp-Golomb header fields. */
    private static final class Bits {
        private final byte[] data;
        private int position;

        Bits(byte[] data) {
            this.data = data;
        }

        /**
         * Reads count bits, most significant first. position >> 3 picks the byte and 7 - (position
         * & 7) picks the bit inside it. Reading past the end of data throws
         * ArrayIndexOutOfBoundsException.
         */
        int bits(int count) {
            int value = 0;
            for (int i = 0; i < count; i++, position++) {
                value = (value << 1) | ((data[position >> 3] >> (7 - (position & 7))) & 1);
            }
            return value;
        }

        /**
         * Counts zero bits up to the first 1, then adds the next zeros bits to 2^zeros - 1. For
         * example, 00101 has 2 zeros, giving 3 + 1 = 4.
         */
        int ue() {
            int zeros = 0;
            while (bits(1) == 0) zeros++;
            return (1 << zeros) - 1 + bits(zeros);
        }

        /**
         * Odd codes map to positive values and even codes to negative ones: 1 gives 1, 2 gives -1,
         * 3 gives 2 and 4 gives -2.
         */
        int se() {
            int k = ue();
            return (k & 1) != 0 ? (k + 1) / 2 : -(k / 2);
        }
    }
}
