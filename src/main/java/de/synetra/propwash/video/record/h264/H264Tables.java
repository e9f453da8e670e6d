package de.synetra.propwash.video.record.h264;

/**
 * Constant tables of the encoder. Scan order, dequantisation, chroma QP, coded_block_pattern
 * mapping, deblocking thresholds and the CAVLC code tables are those of ITU-T H.264; the forward
 * quantiser multipliers and decimation weights are encoder-side choices. Shared by every slice
 * and never written.
 */
final class H264Tables {

    private H264Tables() {}

    // --- scan and block order --------------------------------------------------------

    /** Frame zigzag scan: zigzag index to raster position inside a 4x4 block. */
    static final int[] ZIGZAG = {
            0, 1, 4, 8,
            5, 2, 3, 6,
            9, 12, 13, 10,
            7, 11, 14, 15
    };

    /**
     * 4x4 block column and row inside a macroblock, in coding order: four 8x8 quadrants, each read
     * top-left, top-right, bottom-left, bottom-right. Index 6 is block (2, 1).
     */
    static final int[] BLOCK_X = {0, 1, 0, 1, 2, 3, 2, 3, 0, 1, 0, 1, 2, 3, 2, 3};
    static final int[] BLOCK_Y = {0, 0, 1, 1, 0, 0, 1, 1, 2, 2, 3, 3, 2, 2, 3, 3};

    // --- quantisation ----------------------------------------------------------------

    /**
     * Scaling class of each raster position: 0 where row and column are both even, 1 where both
     * are odd, 2 otherwise. Selects the column of {@link #QUANT_MF} and {@link #DEQUANT_V}.
     */
    static final int[] POSITION_CLASS = {
            0, 2, 0, 2,
            2, 1, 2, 1,
            0, 2, 0, 2,
            2, 1, 2, 1
    };

    /**
     * Forward quantiser multipliers per qp % 6 and position class (shift 15 + qp / 6). Each one
     * times the matching {@link #DEQUANT_V} entry is the same for every qp % 6, so dequantising
     * brings a level back to the scale of the coefficient it came from.
     */
    static final int[][] QUANT_MF = {
            {13107, 5243, 8066},
            {11916, 4660, 7490},
            {10082, 4194, 6554},
            {9362, 3647, 5825},
            {8192, 3355, 5243},
            {7282, 2893, 4559}
    };

    /** The standard's normAdjust4x4 values v per qp % 6 and position class. */
    static final int[][] DEQUANT_V = {
            {10, 16, 13},
            {11, 18, 14},
            {13, 20, 16},
            {14, 23, 18},
            {16, 25, 20},
            {18, 29, 23}
    };

    /** Chroma QP for luma QP 30 to 51 (Table 8-15); below 30 both are equal. */
    private static final int[] CHROMA_QP_HIGH = {
            29, 30, 31, 32, 32, 33, 34, 34, 35, 35, 36,
            36, 37, 37, 37, 38, 38, 38, 39, 39, 39, 39
    };

    /** Chroma QP for a luma QP of 0 to 51 with a chroma_qp_index_offset of 0. */
    static int chromaQp(int qp) {
        return qp < 30 ? qp : CHROMA_QP_HIGH[qp - 30];
    }

    /**
     * Decimation weight of a single +-1 level by the zero-run before it: only short runs count,
     * runs of 6 and more weigh nothing. 16 entries, one per possible run.
     */
    static final int[] DECIMATE_SCORE = {3, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // --- coded_block_pattern (Table 9-4, chroma format 4:2:0) -------------------------

    /** codeNum of each coded_block_pattern (luma bits 0-3, chroma in bits 4-5) for intra 4x4. */
    static final int[] INTRA_CBP_TO_CODE = {
            3, 29, 30, 17, 31, 18, 37, 8, 32, 38, 19, 9, 20, 10, 11, 2,
            16, 33, 34, 21, 35, 22, 39, 4, 36, 40, 23, 5, 24, 6, 7, 1,
            41, 42, 43, 25, 44, 26, 46, 12, 45, 47, 27, 13, 28, 14, 15, 0
    };

    /** codeNum of each coded_block_pattern for inter macroblocks. */
    static final int[] INTER_CBP_TO_CODE = {
            0, 2, 3, 7, 4, 8, 17, 13, 5, 18, 9, 14, 10, 15, 16, 11,
            1, 32, 33, 36, 34, 37, 44, 40, 35, 45, 38, 41, 39, 42, 43, 19,
            6, 24, 25, 20, 26, 21, 46, 28, 27, 47, 22, 29, 23, 30, 31, 12
    };

    // --- deblocking (Tables 8-16 and 8-17, filter offsets 0) -------------------------

    /** alpha' by indexA = average QP; 0 below 16 turns the filter off. */
    static final int[] DEBLOCK_ALPHA = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            4, 4, 5, 6, 7, 8, 9, 10, 12, 13, 15, 17, 20, 22, 25, 28,
            32, 36, 40, 45, 50, 56, 63, 71, 80, 90, 101, 113, 127, 144, 162, 182,
            203, 226, 255, 255
    };

    /** beta' by indexB = average QP. */
    static final int[] DEBLOCK_BETA = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 6, 6, 7, 7, 8, 8,
            9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14, 15, 15, 16, 16,
            17, 17, 18, 18
    };

    /** tC0 by indexA, then by bS - 1 for bS 1 to 3. */
    static final int[][] DEBLOCK_TC0 = {
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0},
            {0, 0, 0}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 1, 1}, {0, 1, 1}, {1, 1, 1},
            {1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 2}, {1, 1, 2}, {1, 1, 2}, {1, 1, 2}, {1, 2, 3},
            {1, 2, 3}, {2, 2, 3}, {2, 2, 4}, {2, 3, 4}, {2, 3, 4}, {3, 3, 5}, {3, 4, 6}, {3, 4, 6},
            {4, 5, 7}, {4, 5, 8}, {4, 6, 9}, {5, 7, 10}, {6, 8, 11}, {6, 8, 13}, {7, 10, 14}, {8, 11, 16},
            {9, 12, 18}, {10, 13, 20}, {11, 15, 23}, {13, 17, 25}
    };

    // --- CAVLC (Tables 9-5, 9-7, 9-8, 9-9 and 9-10) ----------------------------------

    /*
     * coeff_token tables are indexed by TotalCoeff * 4 + TrailingOnes. Entries with more trailing
     * ones than coefficients cannot occur and hold length 0.
     */

    /** coeff_token lengths for nC 0-1, 2-3, 4-7 and 8 and up. */
    static final int[][] COEFF_TOKEN_LEN = {
            {
                    1, 0, 0, 0,
                    6, 2, 0, 0, 8, 6, 3, 0, 9, 8, 7, 5, 10, 9, 8, 6,
                    11, 10, 9, 7, 13, 11, 10, 8, 13, 13, 11, 9, 13, 13, 13, 10,
                    14, 14, 13, 11, 14, 14, 14, 13, 15, 15, 14, 14, 15, 15, 15, 14,
                    16, 15, 15, 15, 16, 16, 16, 15, 16, 16, 16, 16, 16, 16, 16, 16
            },
            {
                    2, 0, 0, 0,
                    6, 2, 0, 0, 6, 5, 3, 0, 7, 6, 6, 4, 8, 6, 6, 4,
                    8, 7, 7, 5, 9, 8, 8, 6, 11, 9, 9, 6, 11, 11, 11, 7,
                    12, 11, 11, 9, 12, 12, 12, 11, 12, 12, 12, 11, 13, 13, 13, 12,
                    13, 13, 13, 13, 13, 14, 13, 13, 14, 14, 14, 13, 14, 14, 14, 14
            },
            {
                    4, 0, 0, 0,
                    6, 4, 0, 0, 6, 5, 4, 0, 6, 5, 5, 4, 7, 5, 5, 4,
                    7, 5, 5, 4, 7, 6, 6, 4, 7, 6, 6, 4, 8, 7, 7, 5,
                    8, 8, 7, 6, 9, 8, 8, 7, 9, 9, 8, 8, 9, 9, 9, 8,
                    10, 9, 9, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10
            },
            {
                    6, 0, 0, 0,
                    6, 6, 0, 0, 6, 6, 6, 0, 6, 6, 6, 6, 6, 6, 6, 6,
                    6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
                    6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
                    6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6
            }
    };

    /** coeff_token code values, written in the matching {@link #COEFF_TOKEN_LEN} bits. */
    static final int[][] COEFF_TOKEN_BITS = {
            {
                    1, 0, 0, 0,
                    5, 1, 0, 0, 7, 4, 1, 0, 7, 6, 5, 3, 7, 6, 5, 3,
                    7, 6, 5, 4, 15, 6, 5, 4, 11, 14, 5, 4, 8, 10, 13, 4,
                    15, 14, 9, 4, 11, 10, 13, 12, 15, 14, 9, 12, 11, 10, 13, 8,
                    15, 1, 9, 12, 11, 14, 13, 8, 7, 10, 9, 12, 4, 6, 5, 8
            },
            {
                    3, 0, 0, 0,
                    11, 2, 0, 0, 7, 7, 3, 0, 7, 10, 9, 5, 7, 6, 5, 4,
                    4, 6, 5, 6, 7, 6, 5, 8, 15, 6, 5, 4, 11, 14, 13, 4,
                    15, 10, 9, 4, 11, 14, 13, 12, 8, 10, 9, 8, 15, 14, 13, 12,
                    11, 10, 9, 12, 7, 11, 6, 8, 9, 8, 10, 1, 7, 6, 5, 4
            },
            {
                    15, 0, 0, 0,
                    15, 14, 0, 0, 11, 15, 13, 0, 8, 12, 14, 12, 15, 10, 11, 11,
                    11, 8, 9, 10, 9, 14, 13, 9, 8, 10, 9, 8, 15, 14, 13, 13,
                    11, 14, 10, 12, 15, 10, 13, 12, 11, 14, 9, 12, 8, 10, 13, 8,
                    13, 7, 9, 12, 9, 12, 11, 10, 5, 8, 7, 6, 1, 4, 3, 2
            },
            {
                    // Fixed 6-bit code: (TotalCoeff - 1) << 2 | TrailingOnes, and 000011 for none.
                    3, 0, 0, 0,
                    0, 1, 0, 0, 4, 5, 6, 0, 8, 9, 10, 11, 12, 13, 14, 15,
                    16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
                    32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
                    48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63
            }
    };

    /** coeff_token lengths of the 2x2 chroma DC block (nC = -1), TotalCoeff 0 to 4. */
    static final int[] CHROMA_DC_COEFF_TOKEN_LEN = {
            2, 0, 0, 0,
            6, 1, 0, 0,
            6, 6, 3, 0,
            6, 7, 7, 6,
            6, 8, 8, 7
    };

    static final int[] CHROMA_DC_COEFF_TOKEN_BITS = {
            1, 0, 0, 0,
            7, 1, 0, 0,
            4, 6, 1, 0,
            3, 3, 2, 5,
            2, 3, 2, 0
    };

    /** total_zeros lengths of 4x4 blocks, by TotalCoeff - 1 and then total_zeros. */
    static final int[][] TOTAL_ZEROS_LEN = {
            {1, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 9},
            {3, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 6, 6, 6, 6},
            {4, 3, 3, 3, 4, 4, 3, 3, 4, 5, 5, 6, 5, 6},
            {5, 3, 4, 4, 3, 3, 3, 4, 3, 4, 5, 5, 5},
            {4, 4, 4, 3, 3, 3, 3, 3, 4, 5, 4, 5},
            {6, 5, 3, 3, 3, 3, 3, 3, 4, 3, 6},
            {6, 5, 3, 3, 3, 2, 3, 4, 3, 6},
            {6, 4, 5, 3, 2, 2, 3, 3, 6},
            {6, 6, 4, 2, 2, 3, 2, 5},
            {5, 5, 3, 2, 2, 2, 4},
            {4, 4, 3, 3, 1, 3},
            {4, 4, 2, 1, 3},
            {3, 3, 1, 2},
            {2, 2, 1},
            {1, 1}
    };

    static final int[][] TOTAL_ZEROS_BITS = {
            {1, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 3, 2, 1},
            {7, 6, 5, 4, 3, 5, 4, 3, 2, 3, 2, 3, 2, 1, 0},
            {5, 7, 6, 5, 4, 3, 4, 3, 2, 3, 2, 1, 1, 0},
            {3, 7, 5, 4, 6, 5, 4, 3, 3, 2, 2, 1, 0},
            {5, 4, 3, 7, 6, 5, 4, 3, 2, 1, 1, 0},
            {1, 1, 7, 6, 5, 4, 3, 2, 1, 1, 0},
            {1, 1, 5, 4, 3, 3, 2, 1, 1, 0},
            {1, 1, 1, 3, 3, 2, 2, 1, 0},
            {1, 0, 1, 3, 2, 1, 1, 1},
            {1, 0, 1, 3, 2, 1, 1},
            {0, 1, 1, 2, 1, 3},
            {0, 1, 1, 1, 1},
            {0, 1, 1, 1},
            {0, 1, 1},
            {0, 1}
    };

    /** total_zeros lengths of the 2x2 chroma DC block, by TotalCoeff - 1 and then total_zeros. */
    static final int[][] CHROMA_DC_TOTAL_ZEROS_LEN = {
            {1, 2, 3, 3},
            {1, 2, 2},
            {1, 1}
    };

    static final int[][] CHROMA_DC_TOTAL_ZEROS_BITS = {
            {1, 1, 1, 0},
            {1, 1, 0},
            {1, 0}
    };

    /** run_before lengths by min(zerosLeft, 7) - 1 and then run_before. */
    static final int[][] RUN_BEFORE_LEN = {
            {1, 1},
            {1, 2, 2},
            {2, 2, 2, 2},
            {2, 2, 2, 3, 3},
            {2, 2, 3, 3, 3, 3},
            {2, 3, 3, 3, 3, 3, 3},
            {3, 3, 3, 3, 3, 3, 3, 4, 5, 6, 7, 8, 9, 10, 11}
    };

    static final int[][] RUN_BEFORE_BITS = {
            {1, 0},
            {1, 1, 0},
            {3, 2, 1, 0},
            {3, 2, 1, 1, 0},
            {3, 2, 3, 2, 1, 0},
            {3, 0, 1, 3, 2, 5, 4},
            {7, 6, 5, 4, 3, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1}
    };
}
