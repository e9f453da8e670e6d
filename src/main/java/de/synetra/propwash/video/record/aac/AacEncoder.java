package de.synetra.propwash.video.record.aac;

import de.synetra.propwash.video.record.h264.BitWriter;

/**
 * Mono AAC-LC encoder at 48 kHz (ISO/IEC 14496-3). Each call turns 1024 samples into one
 * raw_data_block: a single channel element (SCE) and END, long sine windows only
 * (ONLY_LONG_SEQUENCE), the escape codebook 11 for bands that carry signal and zero sections for
 * the rest.
 *
 * <p>Every block transforms the previous 1024 samples together with the new ones, so the output
 * lags one frame: the first frame decodes to 1024 samples of silence (the priming the MP4 edit
 * skips), and {@link #flush} delivers the last real samples.
 *
 * <p>Samples are floats on the 16-bit scale, -32768 to 32767.
 */
public final class AacEncoder {

    private static final int FRAME = 1024;
    private static final int BLOCK = 2 * FRAME;
    /** The largest frame a mono decoder must buffer (6144 bits per channel). */
    private static final int MAX_FRAME_BITS = 6144;
    /** The largest magnitude the escape codebook can carry. */
    private static final int MAX_QUANT = 8191;
    private static final int ESC_CB = 11;
    private static final int ZERO_CB = 0;
    private static final int ID_SCE = 0;
    private static final int ID_END = 7;
    /** Bits outside the section, scalefactor and spectral data: element id and tag, global
     * gain, ics_info, the three "present" flags and END. */
    private static final int FIXED_BITS = 3 + 4 + 8 + 1 + 2 + 1 + 6 + 1 + 3 + 3;

    /** Scalefactor band offsets for long windows at 48 kHz: 49 bands over 1024 lines. */
    private static final int[] SWB_OFFSET = {
            0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 48, 56, 64, 72, 80, 88, 96, 108, 120,
            132, 144, 160, 176, 196, 216, 240, 264, 292, 320, 352, 384, 416, 448, 480, 512,
            544, 576, 608, 640, 672, 704, 736, 768, 800, 832, 864, 896, 928, 1024
    };

    /**
     * Scalefactor Huffman codes (14496-3 table 4.A.1), indexed by difference + 60. Every code but
     * the one-bit "0" for a difference of 0 starts with a 1 bit, so the lengths follow from the
     * values.
     */
    private static final int[] SF_CODE = {
            0x3ffe8, 0x3ffe6, 0x3ffe7, 0x3ffe5, 0x7fff5, 0x7fff1, 0x7ffed, 0x7fff6,
            0x7ffee, 0x7ffef, 0x7fff0, 0x7fffc, 0x7fffd, 0x7ffff, 0x7fffe, 0x7fff7,
            0x7fff8, 0x7fffb, 0x7fff9, 0x3ffe4, 0x7fffa, 0x3ffe3, 0x1ffef, 0x1fff0,
            0x0fff5, 0x1ffee, 0x0fff2, 0x0fff3, 0x0fff4, 0x0fff1, 0x07ff6, 0x07ff7,
            0x03ff9, 0x03ff5, 0x03ff7, 0x03ff3, 0x03ff6, 0x03ff2, 0x01ff7, 0x01ff5,
            0x00ff9, 0x00ff7, 0x00ff6, 0x007f9, 0x00ff4, 0x007f8, 0x003f9, 0x003f7,
            0x003f5, 0x001f8, 0x001f7, 0x000fa, 0x000f8, 0x000f6, 0x00079, 0x0003a,
            0x00038, 0x0001a, 0x0000b, 0x00004, 0x00000, 0x0000a, 0x0000c, 0x0001b,
            0x00039, 0x0003b, 0x00078, 0x0007a, 0x000f7, 0x000f9, 0x001f6, 0x001f9,
            0x003f4, 0x003f6, 0x003f8, 0x007f5, 0x007f4, 0x007f6, 0x007f7, 0x00ff5,
            0x00ff8, 0x01ff4, 0x01ff6, 0x01ff8, 0x03ff8, 0x03ff4, 0x0fff0, 0x07ff4,
            0x0fff6, 0x07ff5, 0x3ffe2, 0x7ffd9, 0x7ffda, 0x7ffdb, 0x7ffdc, 0x7ffdd,
            0x7ffde, 0x7ffd8, 0x7ffd2, 0x7ffd3, 0x7ffd4, 0x7ffd5, 0x7ffd6, 0x7fff2,
            0x7ffdf, 0x7ffe7, 0x7ffe8, 0x7ffe9, 0x7ffea, 0x7ffeb, 0x7ffe6, 0x7ffe0,
            0x7ffe1, 0x7ffe2, 0x7ffe3, 0x7ffe4, 0x7ffe5, 0x7ffd7, 0x7ffec, 0x7fff4,
            0x7fff3
    };
    private static final int[] SF_BITS = new int[SF_CODE.length];

    /**
     * Spectrum codebook 11 (14496-3 table 4.A.12): unsigned pairs, row y and column z, each 0 to
     * 16, where 16 stands for an escape.
     */
    private static final int[][] ESC_CODE = {
            {0x000, 0x006, 0x019, 0x03d, 0x09c, 0x0c6, 0x1a7, 0x390, 0x3c2, 0x3df, 0x7e6, 0x7f3, 0xffb, 0x7ec, 0xffa, 0xffe, 0x38e},
            {0x005, 0x001, 0x008, 0x014, 0x037, 0x042, 0x092, 0x0af, 0x191, 0x1a5, 0x1b5, 0x39e, 0x3c0, 0x3a2, 0x3cd, 0x7d6, 0x0ae},
            {0x017, 0x007, 0x009, 0x018, 0x039, 0x040, 0x08e, 0x0a3, 0x0b8, 0x199, 0x1ac, 0x1c1, 0x3b1, 0x396, 0x3be, 0x3ca, 0x09d},
            {0x03c, 0x015, 0x016, 0x01a, 0x03b, 0x044, 0x091, 0x0a5, 0x0be, 0x196, 0x1ae, 0x1b9, 0x3a1, 0x391, 0x3a5, 0x3d5, 0x094},
            {0x09a, 0x036, 0x038, 0x03a, 0x041, 0x08c, 0x09b, 0x0b0, 0x0c3, 0x19e, 0x1ab, 0x1bc, 0x39f, 0x38f, 0x3a9, 0x3cf, 0x093},
            {0x0bf, 0x03e, 0x03f, 0x043, 0x045, 0x09e, 0x0a7, 0x0b9, 0x194, 0x1a2, 0x1ba, 0x1c3, 0x3a6, 0x3a7, 0x3bb, 0x3d4, 0x09f},
            {0x1a0, 0x08f, 0x08d, 0x090, 0x098, 0x0a6, 0x0b6, 0x0c4, 0x19f, 0x1af, 0x1bf, 0x399, 0x3bf, 0x3b4, 0x3c9, 0x3e7, 0x0a8},
            {0x1b6, 0x0ab, 0x0a4, 0x0aa, 0x0b2, 0x0c2, 0x0c5, 0x198, 0x1a4, 0x1b8, 0x38c, 0x3a4, 0x3c4, 0x3c6, 0x3dd, 0x3e8, 0x0ad},
            {0x3af, 0x192, 0x0bd, 0x0bc, 0x18e, 0x197, 0x19a, 0x1a3, 0x1b1, 0x38d, 0x398, 0x3b7, 0x3d3, 0x3d1, 0x3db, 0x7dd, 0x0b4},
            {0x3de, 0x1a9, 0x19b, 0x19c, 0x1a1, 0x1aa, 0x1ad, 0x1b3, 0x38b, 0x3b2, 0x3b8, 0x3ce, 0x3e1, 0x3e0, 0x7d2, 0x7e5, 0x0b7},
            {0x7e3, 0x1bb, 0x1a8, 0x1a6, 0x1b0, 0x1b2, 0x1b7, 0x39b, 0x39a, 0x3ba, 0x3b5, 0x3d6, 0x7d7, 0x3e4, 0x7d8, 0x7ea, 0x0ba},
            {0x7e8, 0x3a0, 0x1bd, 0x1b4, 0x38a, 0x1c4, 0x392, 0x3aa, 0x3b0, 0x3bc, 0x3d7, 0x7d4, 0x7dc, 0x7db, 0x7d5, 0x7f0, 0x0c1},
            {0x7fb, 0x3c8, 0x3a3, 0x395, 0x39d, 0x3ac, 0x3ae, 0x3c5, 0x3d8, 0x3e2, 0x3e6, 0x7e4, 0x7e7, 0x7e0, 0x7e9, 0x7f7, 0x190},
            {0x7f2, 0x393, 0x1be, 0x1c0, 0x394, 0x397, 0x3ad, 0x3c3, 0x3c1, 0x3d2, 0x7da, 0x7d9, 0x7df, 0x7eb, 0x7f4, 0x7fa, 0x195},
            {0x7f8, 0x3bd, 0x39c, 0x3ab, 0x3a8, 0x3b3, 0x3b9, 0x3d0, 0x3e3, 0x3e5, 0x7e2, 0x7de, 0x7ed, 0x7f1, 0x7f9, 0x7fc, 0x193},
            {0xffd, 0x3dc, 0x3b6, 0x3c7, 0x3cc, 0x3cb, 0x3d9, 0x3da, 0x7d3, 0x7e1, 0x7ee, 0x7ef, 0x7f5, 0x7f6, 0xffc, 0xfff, 0x19d},
            {0x1c2, 0x0b5, 0x0a1, 0x096, 0x097, 0x095, 0x099, 0x0a0, 0x0a2, 0x0ac, 0x0a9, 0x0b1, 0x0b3, 0x0bb, 0x0c0, 0x18f, 0x004}
    };
    private static final int[][] ESC_BITS = {
            {4, 5, 6, 7, 8, 8, 9, 10, 10, 10, 11, 11, 12, 11, 12, 12, 10},
            {5, 4, 5, 6, 7, 7, 8, 8, 9, 9, 9, 10, 10, 10, 10, 11, 8},
            {6, 5, 5, 6, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 8},
            {7, 6, 6, 6, 7, 7, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 8},
            {8, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 8},
            {8, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10, 8},
            {9, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 10, 8},
            {9, 8, 8, 8, 8, 8, 8, 9, 9, 9, 10, 10, 10, 10, 10, 10, 8},
            {10, 9, 8, 8, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 11, 8},
            {10, 9, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 10, 11, 11, 8},
            {11, 9, 9, 9, 9, 9, 9, 10, 10, 10, 10, 10, 11, 10, 11, 11, 8},
            {11, 10, 9, 9, 10, 9, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 8},
            {11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 9},
            {11, 10, 9, 9, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11, 9},
            {11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11, 9},
            {12, 10, 10, 10, 10, 10, 10, 10, 11, 11, 11, 11, 11, 11, 12, 12, 9},
            {9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 5}
    };

    static {
        for (int i = 0; i < SF_CODE.length; i++) {
            SF_BITS[i] = i == 60 ? 1 : 32 - Integer.numberOfLeadingZeros(SF_CODE[i]);
        }
    }

    /**
     * Band energies below this mean square are shaped as if they were this loud; it is about the
     * spectral level of one 16-bit step of noise, so near-silent bands end up all zero.
     */
    private static final double FLOOR_ENERGY = 512.0;
    /**
     * Lowest offset the rate search tries: here the step of a band at the floor matches that
     * floor's level, so finer steps would only spend bits on inaudible detail.
     */
    private static final int MIN_OFFSET = 110;
    private static final int MAX_OFFSET = 255;

    private final int bitrate;
    /** The average frame size the bitrate allows. */
    private final int frameBits;
    private final int maxSfb;
    /** Bits saved by smaller frames, spent when a frame needs more than the average. */
    private int reservoir;

    /** The previous 1024 samples, the first half of the next block. */
    private final float[] previous = new float[FRAME];
    private final double[] window = new double[BLOCK];
    private final double[] block = new double[BLOCK];
    private final double[] spectrum = new double[FRAME];
    /** The spectrum after the 3/4 power law, so the rate search need not recompute it. */
    private final double[] magnitude = new double[FRAME];
    private final int[] quantized = new int[FRAME];
    private final int[] scalefactor = new int[SWB_OFFSET.length - 1];
    private final int[] codebook = new int[SWB_OFFSET.length - 1];
    private final double[] energy = new double[SWB_OFFSET.length - 1];

    // The MDCT runs as a DCT-IV through a complex FFT of a quarter of the block.
    private final double[] folded = new double[FRAME];
    private final double[] re = new double[FRAME / 2];
    private final double[] im = new double[FRAME / 2];
    private final double[] twiddleCos = new double[FRAME / 2];
    private final double[] twiddleSin = new double[FRAME / 2];
    private final double[] preCos = new double[FRAME / 2];
    private final double[] preSin = new double[FRAME / 2];
    private final double[] postCos = new double[FRAME / 2];
    private final double[] postSin = new double[FRAME / 2];
    private final int[] reversed = new int[FRAME / 2];

    public AacEncoder(int rate, int bitrate) {
        // The band table and the audioSpecificConfig are those of 48 kHz.
        if (rate != 48000) {
            throw new IllegalArgumentException("rate " + rate);
        }
        // A mono frame may not exceed 6144 bits, which caps the bitrate at 288 kbit/s.
        if (bitrate <= 0 || (long) bitrate * FRAME / rate > MAX_FRAME_BITS) {
            throw new IllegalArgumentException("bitrate " + bitrate);
        }
        this.bitrate = bitrate;
        this.frameBits = (int) ((long) bitrate * FRAME / rate);
        // Low-pass by bitrate: 64 kbit/s keeps 13 kHz, 128 kbit/s and up keep 20 kHz.
        double cutoff = Math.min(20000.0, 5000.0 + bitrate / 8.0);
        int lines = (int) (cutoff * BLOCK / rate);
        int bands = 0;
        while (bands < SWB_OFFSET.length - 1 && SWB_OFFSET[bands] < lines) bands++;
        this.maxSfb = bands;
        for (int n = 0; n < BLOCK; n++) {
            window[n] = Math.sin(Math.PI * (n + 0.5) / BLOCK);
        }
        int quarter = FRAME / 2;
        int log = Integer.numberOfTrailingZeros(quarter);
        for (int n = 0; n < quarter; n++) {
            twiddleCos[n] = Math.cos(2 * Math.PI * n / quarter);
            twiddleSin[n] = -Math.sin(2 * Math.PI * n / quarter);
            preCos[n] = Math.cos(Math.PI * n / FRAME);
            preSin[n] = -Math.sin(Math.PI * n / FRAME);
            postCos[n] = Math.cos(Math.PI * (n + 0.25) / FRAME);
            postSin[n] = -Math.sin(Math.PI * (n + 0.25) / FRAME);
            reversed[n] = Integer.reverse(n) >>> (32 - log);
        }
    }

    public int bitrate() {
        return bitrate;
    }

    /** AudioSpecificConfig: object type 2 (AAC LC), sampling index 3 (48 kHz), one channel,
     * 1024-sample frames. */
    public static byte[] audioSpecificConfig() {
        // 00010 0011 0001 0 0 0: type, rate index, channel configuration, then frameLengthFlag,
        // dependsOnCoreCoder and extensionFlag.
        return new byte[] {0x11, (byte) 0x88};
    }

    /** Encodes the 1024 samples from {@code offset} into one raw AAC frame. */
    public byte[] encode(float[] pcm, int offset) {
        for (int i = 0; i < FRAME; i++) {
            block[i] = previous[i];
            block[FRAME + i] = pcm[offset + i];
        }
        System.arraycopy(pcm, offset, previous, 0, FRAME);
        return frame();
    }

    /** The frame that completes the last encoded samples; its second half is silence. */
    public byte[] flush() {
        for (int i = 0; i < FRAME; i++) {
            block[i] = previous[i];
            block[FRAME + i] = 0.0;
            previous[i] = 0.0f;
        }
        return frame();
    }

    private byte[] frame() {
        for (int n = 0; n < BLOCK; n++) {
            block[n] *= window[n];
        }
        mdct();
        for (int b = 0; b < maxSfb; b++) {
            double sum = 0;
            for (int k = SWB_OFFSET[b]; k < SWB_OFFSET[b + 1]; k++) {
                sum += spectrum[k] * spectrum[k];
                magnitude[k] = Math.pow(Math.abs(spectrum[k]), 0.75);
            }
            energy[b] = Math.max(FLOOR_ENERGY, sum / (SWB_OFFSET[b + 1] - SWB_OFFSET[b]));
        }
        // The smallest offset (the finest steps) whose frame fits the bits at hand. Larger offsets
        // never cost more bits, so a binary search finds it.
        int limit = Math.min(MAX_FRAME_BITS, frameBits + reservoir);
        int low = MIN_OFFSET;
        int high = MAX_OFFSET;
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (quantize(middle) <= limit) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        int used = quantize(low);
        BitWriter out = new BitWriter(used / 8 + 16);
        write(out);
        // The reservoir may only hold what a decoder can buffer beyond the average frame.
        reservoir = Math.max(0, Math.min(MAX_FRAME_BITS - frameBits,
                reservoir + frameBits - (int) out.bitLength()));
        return out.toByteArray();
    }

    /**
     * Picks scalefactors and codebooks for the given offset, quantizes the spectrum and returns the
     * frame size in bits (before byte alignment).
     */
    private int quantize(int offset) {
        int bits = FIXED_BITS;
        int previousSf = -1;
        for (int b = 0; b < maxSfb; b++) {
            // A step that grows with the square root of the band's energy: louder bands get
            // coarser steps, but keep a better signal-to-noise ratio than quiet ones.
            double shaped = offset + Math.log(energy[b]) / Math.log(2);
            int sf = (int) Math.max(0, Math.min(255, Math.round(shaped)));
            // Transmitted scalefactors may differ from the previous one by at most 60.
            if (previousSf >= 0) sf = Math.max(previousSf - 60, Math.min(previousSf + 60, sf));
            // |x| is coded as q^(4/3) * 2^((sf - 100) / 4), so q = (|x| / step)^(3/4), rounded with
            // the usual bias of 0.4054 toward zero.
            double scale = Math.pow(2.0, -0.1875 * (sf - 100));
            boolean any = false;
            for (int k = SWB_OFFSET[b]; k < SWB_OFFSET[b + 1]; k++) {
                int q = (int) Math.min(MAX_QUANT, magnitude[k] * scale + 0.4054);
                quantized[k] = spectrum[k] < 0 ? -q : q;
                any |= q != 0;
            }
            if (!any) {
                codebook[b] = ZERO_CB;
                continue;
            }
            codebook[b] = ESC_CB;
            // The first scalefactor is the global gain itself, a difference of 0.
            bits += previousSf < 0 ? SF_BITS[60] : SF_BITS[sf - previousSf + 60];
            scalefactor[b] = sf;
            previousSf = sf;
            for (int k = SWB_OFFSET[b]; k < SWB_OFFSET[b + 1]; k += 2) {
                bits += pairBits(quantized[k], quantized[k + 1]);
            }
        }
        // Lines above the last band stay zero.
        for (int k = SWB_OFFSET[maxSfb]; k < FRAME; k++) quantized[k] = 0;
        for (int b = 0; b < maxSfb; ) {
            int end = b;
            while (end < maxSfb && codebook[end] == codebook[b]) end++;
            bits += sectionBits(end - b);
            b = end;
        }
        return bits;
    }

    private static int sectionBits(int length) {
        // sect_cb, then the length in 5-bit pieces where 31 means "31 more follow".
        return 4 + 5 * (length / 31 + 1);
    }

    private static int pairBits(int y, int z) {
        int ay = Math.abs(y);
        int az = Math.abs(z);
        int bits = ESC_BITS[Math.min(ay, 16)][Math.min(az, 16)];
        if (ay != 0) bits++;
        if (az != 0) bits++;
        return bits + escapeBits(ay) + escapeBits(az);
    }

    private static int escapeBits(int value) {
        if (value < 16) return 0;
        // A prefix of n - 4 ones and a zero, then n bits: 16 takes 5 bits, 8191 takes 23.
        int n = 31 - Integer.numberOfLeadingZeros(value);
        return 2 * n - 3;
    }

    /** Writes the raw_data_block for the last {@link #quantize} call. */
    private void write(BitWriter out) {
        int globalGain = 100;
        for (int b = 0; b < maxSfb; b++) {
            if (codebook[b] != ZERO_CB) {
                globalGain = scalefactor[b];
                break;
            }
        }
        out.bits(ID_SCE, 3);
        out.bits(0, 4); // element_instance_tag
        out.bits(globalGain, 8);
        // ics_info: reserved bit, ONLY_LONG_SEQUENCE, sine window, max_sfb, no prediction
        out.bits(0, 1);
        out.bits(0, 2);
        out.bits(0, 1);
        out.bits(maxSfb, 6);
        out.bits(0, 1);
        // section_data
        for (int b = 0; b < maxSfb; ) {
            int end = b;
            while (end < maxSfb && codebook[end] == codebook[b]) end++;
            out.bits(codebook[b], 4);
            int length = end - b;
            while (length >= 31) {
                out.bits(31, 5);
                length -= 31;
            }
            out.bits(length, 5);
            b = end;
        }
        // scale_factor_data: differences to the previous one, starting from the global gain
        int last = globalGain;
        for (int b = 0; b < maxSfb; b++) {
            if (codebook[b] == ZERO_CB) continue;
            int index = scalefactor[b] - last + 60;
            out.bits(SF_CODE[index], SF_BITS[index]);
            last = scalefactor[b];
        }
        // no pulse data, no TNS, no gain control
        out.bits(0, 3);
        // spectral_data
        for (int b = 0; b < maxSfb; b++) {
            if (codebook[b] == ZERO_CB) continue;
            for (int k = SWB_OFFSET[b]; k < SWB_OFFSET[b + 1]; k += 2) {
                int y = quantized[k];
                int z = quantized[k + 1];
                int ay = Math.min(Math.abs(y), 16);
                int az = Math.min(Math.abs(z), 16);
                out.bits(ESC_CODE[ay][az], ESC_BITS[ay][az]);
                // Sign bits follow the codeword, 1 for negative.
                if (y != 0) out.bits(y < 0 ? 1 : 0, 1);
                if (z != 0) out.bits(z < 0 ? 1 : 0, 1);
                escape(out, Math.abs(y));
                escape(out, Math.abs(z));
            }
        }
        out.bits(ID_END, 3);
        out.align();
    }

    private static void escape(BitWriter out, int value) {
        if (value < 16) return;
        // value = 2^n + word with n >= 4: n - 4 ones, a zero, then the word in n bits.
        int n = 31 - Integer.numberOfLeadingZeros(value);
        for (int i = 4; i < n; i++) out.bits(1, 1);
        out.bits(0, 1);
        out.bits(value - (1 << n), n);
    }

    /**
     * X[k] = 2 times the sum over n of z[n] cos(2 pi / 2048 (n + 512.5)(k + 1/2)) for the windowed block z: the
     * block is folded into 1024 values, whose DCT-IV is computed through a 512-point complex FFT.
     */
    private void mdct() {
        int half = FRAME / 2;
        for (int n = 0; n < half; n++) {
            folded[n] = -block[3 * half - 1 - n] - block[3 * half + n];
            folded[half + n] = block[n] - block[FRAME - 1 - n];
        }
        for (int n = 0; n < half; n++) {
            double a = folded[2 * n];
            double b = folded[FRAME - 1 - 2 * n];
            int at = reversed[n];
            re[at] = a * preCos[n] - b * preSin[n];
            im[at] = a * preSin[n] + b * preCos[n];
        }
        fft();
        for (int k = 0; k < half; k++) {
            double yr = re[k] * postCos[k] - im[k] * postSin[k];
            double yi = re[k] * postSin[k] + im[k] * postCos[k];
            // The factor 2 of the standard's forward transform, which its inverse divides out.
            spectrum[2 * k] = 2 * yr;
            spectrum[FRAME - 1 - 2 * k] = -2 * yi;
        }
    }

    /** In-place radix-2 FFT (e^-i) of the bit-reversed input in re/im. */
    private void fft() {
        int size = re.length;
        for (int span = 1; span < size; span <<= 1) {
            int stride = size / (2 * span);
            for (int start = 0; start < size; start += 2 * span) {
                for (int j = 0; j < span; j++) {
                    double c = twiddleCos[j * stride];
                    double s = twiddleSin[j * stride];
                    int p = start + j;
                    int q = p + span;
                    double tr = re[q] * c - im[q] * s;
                    double ti = re[q] * s + im[q] * c;
                    re[q] = re[p] - tr;
                    im[q] = im[p] - ti;
                    re[p] += tr;
                    im[p] += ti;
                }
            }
        }
    }
}
