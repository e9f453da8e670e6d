package de.synetra.propwash.video.record.h264;

/** Integer 4x4 core transform, Hadamard transform and (de)quantisation. Stateless. */
final class Transform {

    private Transform() {}

    /** Forward 4x4 core transform Y = Cf X Cf^T (exact integer arithmetic per the spec). */
    static void forward4x4(int[] src, int[] dst) {
        // horizontal
        for (int i = 0; i < 4; i++) {
            int o = i * 4;
            // Each row is read into locals before its outputs are written, so src and dst may be
            // the same array.
            int s03 = src[o] + src[o + 3];
            int d03 = src[o] - src[o + 3];
            int s12 = src[o + 1] + src[o + 2];
            int d12 = src[o + 1] - src[o + 2];
            // Unnormalised: a block of all 1s yields dst[0] = 16 and zeros elsewhere.
            dst[o] = s03 + s12;
            dst[o + 1] = (d03 << 1) + d12;
            dst[o + 2] = s03 - s12;
            dst[o + 3] = d03 - (d12 << 1);
        }
        // vertical
        for (int j = 0; j < 4; j++) {
            // The vertical pass works in place on dst, reading the whole column first.
            int a0 = dst[j], a1 = dst[4 + j], a2 = dst[8 + j], a3 = dst[12 + j];
            int s03 = a0 + a3;
            int d03 = a0 - a3;
            int s12 = a1 + a2;
            int d12 = a1 - a2;
            dst[j] = s03 + s12;
            dst[4 + j] = (d03 << 1) + d12;
            dst[8 + j] = s03 - s12;
            dst[12 + j] = d03 - (d12 << 1);
        }
    }

    /** Inverse 4x4 core transform with the (x+32)>>6 rounding. Input pre-scaled via {@link #dequant}. */
    static void inverse4x4(int[] in, int[] out) {
        // horizontal
        for (int i = 0; i < 4; i++) {
            int o = i * 4;
            int e = in[o] + in[o + 2];
            int f = in[o] - in[o + 2];
            // >> on negative values rounds toward negative infinity. in and out may alias, as each
            // row is read before it is written.
            int g = (in[o + 1] >> 1) - in[o + 3];
            int h = in[o + 1] + (in[o + 3] >> 1);
            out[o] = e + h;
            out[o + 1] = f + g;
            out[o + 2] = f - g;
            out[o + 3] = e - h;
        }
        // vertical
        for (int j = 0; j < 4; j++) {
            int a0 = out[j], a1 = out[4 + j], a2 = out[8 + j], a3 = out[12 + j];
            int e = a0 + a2;
            int f = a0 - a2;
            int g = (a1 >> 1) - a3;
            int h = a1 + (a3 >> 1);
            // DC-only input d gives (d+32)>>6 in every pixel, so d = 640 gives 10.
            out[j] = (e + h + 32) >> 6;
            out[4 + j] = (f + g + 32) >> 6;
            out[8 + j] = (f - g + 32) >> 6;
            out[12 + j] = (e - h + 32) >> 6;
        }
    }

    /** 4x4 Hadamard transform. */
    static void hadamard4x4(int[] src, int[] dst) {
        for (int i = 0; i < 4; i++) {
            int o = i * 4;
            int s01 = src[o] + src[o + 1];
            int d01 = src[o] - src[o + 1];
            int s23 = src[o + 2] + src[o + 3];
            int d23 = src[o + 2] - src[o + 3];
            // Also unnormalised: all 1s give dst[0] = 16.
            dst[o] = s01 + s23;
            dst[o + 1] = s01 - s23;
            dst[o + 2] = d01 - d23;
            dst[o + 3] = d01 + d23;
        }
        for (int j = 0; j < 4; j++) {
            int a0 = dst[j], a1 = dst[4 + j], a2 = dst[8 + j], a3 = dst[12 + j];
            int s01 = a0 + a1;
            int d01 = a0 - a1;
            int s23 = a2 + a3;
            int d23 = a2 - a3;
            dst[j] = s01 + s23;
            dst[4 + j] = s01 - s23;
            dst[8 + j] = d01 - d23;
            dst[12 + j] = d01 + d23;
        }
    }

    /** Quantise one coefficient, clamping the magnitude to 2047. */
    static int quant(int coeff, int mf, int offset, int qbits) {
        if (coeff == 0) {
            return 0;
        }
        // Widened to long so |coeff| * mf cannot overflow before the shift. For example, 100*13107
        // >> 15 = 39 with zero offset.
        int magnitude = (int) (((long) Math.abs(coeff) * mf + offset) >> qbits);
        if (magnitude > 2047) {
            magnitude = 2047;
        }
        // Rounding works on the magnitude, so +x and -x quantise symmetrically.
        return coeff < 0 ? -magnitude : magnitude;
    }

    /** Dequantise one coefficient (input to the inverse transform). */
    static int dequant(int level, int qp, int posClass) {
        if (level == 0) {
            return 0;
        }
        // Row qp % 6 of DEQUANT_V, scaled by 2^(qp/6).
        return dequantMul(level, H264Tables.DEQUANT_V[qp % 6][posClass], qp / 6);
    }

    /** Luma 4x4 DC (Hadamard) dequantisation. */
    static int dequantLumaDc(int level, int qp) {
        int scale = 16 * H264Tables.DEQUANT_V[qp % 6][0];
        int qpDiv6 = qp / 6;
        if (qpDiv6 >= 6) {
            // From qp 36 up the scale is shifted left. Below that it is divided by 2^(6-qp/6) with
            // rounding, so qp 12 gives (level*scale+8)>>4.
            return (level * scale) << (qpDiv6 - 6);
        }
        int shift = 6 - qpDiv6;
        return (level * scale + (1 << (shift - 1))) >> shift;
    }

    /** Chroma DC (2x2 Hadamard) dequantisation. */
    static int dequantChromaDc(int level, int qp) {
        // Multiply, shift left by qp/6, then floor by 32 with no rounding term. At qp 0 this is
        // level*v/2 rounded down.
        return (level * (16 * H264Tables.DEQUANT_V[qp % 6][0]) << (qp / 6)) >> 5;
    }

    /**
     * Decimation score of the zigzag-ordered coefficients in {@code [from, to)}: each +-1 adds
     * {@link H264Tables#DECIMATE_SCORE} weighted by its preceding zero-run, and any magnitude
     * above 1 returns 9 at once.
     */
    static int decimateScore(int[] zigzag, int from, int to) {
        // Trailing zeros are skipped, so an empty or all-zero range scores 0.
        int i = to - 1;
        while (i >= from && zigzag[i] == 0) {
            i--;
        }
        int score = 0;
        while (i >= from) {
            int level = zigzag[i--];
            if (level > 1 || level < -1) {
                // A larger level ends the scan at once, whatever score has accumulated.
                return 9;
            }
            // Zeros before the first nonzero in the range also count as a run, so DECIMATE_SCORE
            // needs entries for runs up to to-from-1.
            int runBefore = 0;
            while (i >= from && zigzag[i] == 0) {
                i--;
                runBefore++;
            }
            score += H264Tables.DECIMATE_SCORE[runBefore];
        }
        return score;
    }

    /** Scales {@code level} by {@code 16 * v * 2^qpDiv6 / 16}, rounding when shifting right. */
    private static int dequantMul(int level, int v, int qpDiv6) {
        // 16*v is divisible by 2^shift for shift <= 4, so the rounding term never changes the
        // result. Both branches equal level*v << qpDiv6.
        if (qpDiv6 >= 4) {
            return (level * (16 * v)) << (qpDiv6 - 4);
        }
        int shift = 4 - qpDiv6;
        return (level * (16 * v) + (1 << (shift - 1))) >> shift;
    }
}
