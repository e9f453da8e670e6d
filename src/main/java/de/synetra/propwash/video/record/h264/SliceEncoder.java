/*
 * Encodes a run of macroblock rows as one H.264 slice with CAVLC entropy coding and returns the
 * NAL unit bytes. For each macroblock, encode loads the source samples and derives an adaptive qp.
 * It then chooses among P_Skip, a single-vector 16x16 inter block, Intra 16x16 and Intra 4x4 by
 * comparing SAD plus lambda-weighted rate estimates. Every coded or skipped macroblock is
 * reconstructed into context.recon and recorded in the per-macroblock tables of EncodeContext
 * (coefficient counts, qp, kind, vectors, intra modes); later macroblocks read these for intra
 * prediction, motion prediction and coefficient contexts, so macroblocks must go in raster order.
 * Skips build up in a run that is written before the next coded macroblock or at slice end, and
 * all working buffers are instance fields reused for each macroblock, so one instance serves one
 * encode call at a time.
 */
package de.synetra.propwash.video.record.h264;

/**
 * Encodes one slice worth of macroblocks into a single NAL unit.
 *
 * <p>Each macroblock is coded as P_Skip, P_16x16, Intra 16x16 or Intra 4x4.
 */
final class SliceEncoder {

    /**
     * Presets are compared only against PRESET_QUALITY and PRESET_FASTEST. QUALITY alone adds the
     * widening grid search when the best cost stays high, and a quarter-pel pass after the
     * half-pel one.
     */
    static final int PRESET_QUALITY = 0;
    /**
     * Never tested by name: any preset other than QUALITY and FASTEST takes this path. It gets the
     * diagonal corner check and half-pel refinement, but no wide grid search and no quarter-pel
     * pass.
     */
    static final int PRESET_FAST = 1;

    /** Fastest preset: minimal search, fewest mode decisions. */
    static final int PRESET_FASTEST = 2;

    /**
     * Full-pel search bound of 24 * 7 = 168 pixels each way. tryFull drops candidates beyond it
     * and clampFull pulls rounded seed vectors into it, so no tested integer vector exceeds ±168
     * before sub-pel refinement.
     */
    private static final int MAX_FULL = 24 * 7;

    /** Strongest AQ decrease of qp, for flat or dark blocks. */
    private static final int MAX_AQ_DOWN = 10;

    /** Strongest AQ increase of qp, for busy blocks. */
    private static final int MAX_AQ_UP = 8;

    /** Lagrangian multiplier per qp, for motion-vector rate cost in mode and motion decisions. */
    private static final int[] LAMBDA = buildLambda();
    /**
     * Quarter-pel luma lookup, indexed by code = (mvy & 3) * 4 + (mvx & 3). A_PLANE names the
     * first source plane for plane() (0 full samples, 1 halfH, 2 halfV, 3 halfC), and A_DX shifts
     * it one column right. For code 0, an integer vector, plane 0 is read at offset 0 and nothing
     * else.
     */
    private static final int[] A_PLANE = {0, 0, 1, 1, 0, 1, 1, 1, 2, 2, 3, 3, 2, 2, 3, 2};
    private static final int[] A_DX = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
    /**
     * Second plane, averaged with the first and shifted by its own column (B_DX) and row (B_DY);
     * -1 means the first plane is used alone. For code 1 (mvx & 3 = 1, mvy & 3 = 0) the
     * full-sample plane is averaged with halfH at the same position, rounding up.
     */
    private static final int[] B_PLANE = {-1, 1, -1, 0, 2, 2, 3, 2, -1, 3, -1, 2, 0, 1, 1, 1};
    private static final int[] B_DX = {0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0};
    private static final int[] B_DY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1};

    /**
     * Small diamond of the four one-step neighbours, used for the final full-pel steps and for
     * quarter-pel refinement.
     */
    private static final int[] DIAMOND_X = {0, 1, 0, -1};
    private static final int[] DIAMOND_Y = {-1, 0, 1, 0};
    /**
     * All eight neighbours, used for the half-pel refinement step.
     */
    private static final int[] SQUARE_X = {-1, 0, 1, -1, 1, -1, 0, 1};
    private static final int[] SQUARE_Y = {-1, -1, -1, 0, 0, 1, 1, 1};
    /**
     * Diagonal neighbours only, checked once after descent because neither the hexagon nor the
     * diamond visits them.
     */
    private static final int[] CORNER_X = {-1, 1, -1, 1};
    private static final int[] CORNER_Y = {-1, -1, 1, 1};
    /**
     * Six-point hexagon of radius two, used for the coarse descent.
     */
    private static final int[] HEX_X = {-2, -1, 1, 2, 1, -1};
    private static final int[] HEX_Y = {0, -2, -2, 0, 2, 2};

    /**
     * Sixteen offsets on a ring around the centre, scaled by 1, 2, 4, 8, 16 and 32 in the wide
     * search; at scale 32 the farthest horizontal probe lies 128 pixels from the centre.
     */
    private static final int[] GRID_X = {-4, -4, -4, -4, -4, 4, 4, 4, 4, 4, -2, 0, 2, -2, 0, 2};
    private static final int[] GRID_Y = {-2, -1, 0, 1, 2, -2, -1, 0, 1, 2, -3, -4, -3, 3, 4, 3};
    /**
     * Base cost above which the QUALITY preset widens its search. The threshold also adds lambda *
     * 32, so with lambda 4 the wide search runs once the best cost exceeds 1280 + 128 = 1408.
     */
    private static final int WIDE_SEARCH_COST = 20 * 64;
    /**
     * Shared frame state: the source planes, the reconstructed and reference pictures, and the
     * per-macroblock tables that this encoder reads for neighbour prediction and writes after each
     * macroblock.
     */
    private final EncodeContext context;
    private final Cavlc cavlc = new Cavlc();

    /**
     * Bit buffer for the slice payload, reset at the start of each encode call and handed to
     * Nal.wrap at the end.
     */
    private final BitWriter out = new BitWriter(64 * 1024);

    /**
     * Current macroblock's source samples (16x16 luma, 8x8 per chroma plane) and the prediction
     * its residual is taken against, all row-major with strides 16 and 8.
     */
    private final int[] src = new int[16 * 16];
    private final int[] srcU = new int[8 * 8];
    private final int[] srcV = new int[8 * 8];
    private final int[] pred = new int[16 * 16];
    private final int[] predU = new int[8 * 8];
    private final int[] predV = new int[8 * 8];

    /**
     * Intra 16x16 and chroma predictions for every mode, indexed by mode number. They are kept
     * after the mode choice so codeIntra and codeIntra4x4 can copy the winner without predicting
     * again.
     */
    private final int[][] lumaCandidates = new int[4][16 * 16];
    private final int[][] chromaCandidatesU = new int[4][8 * 8];
    private final int[][] chromaCandidatesV = new int[4][8 * 8];

    /**
     * Quantised luma levels for the sixteen 4x4 blocks, indexed by raster position by * 4 + bx,
     * each stored in zigzag scan order. Intra 16x16 leaves slot 0 at zero because its DC terms
     * travel in dcLevels.
     */
    private final int[][] lumaLevels = new int[16][16];
    /**
     * Intra 16x16 luma DC levels after the 4x4 Hadamard, in zigzag order.
     */
    private final int[] dcLevels = new int[16];
    /**
     * For each chroma plane: four quantised DC levels and, for each 4x4 block, AC levels in scan
     * positions 1..15.
     */
    private final int[][] chromaDc = new int[2][4];
    private final int[][][] chromaAc = new int[2][4][16];

    /**
     * Scratch buffers for the residual or predicted samples, the transform output and the
     * dequantised input to the inverse transform; each block step overwrites them.
     */
    private final int[] block = new int[16];
    private final int[] coef = new int[16];
    private final int[] work = new int[16];

    /**
     * Raster-ordered DC terms of the sixteen luma blocks. They are the forward Hadamard input in
     * codeIntra, then hold the DC levels for the inverse in reconstructIntraLuma.
     */
    private final int[] dcMatrix = new int[16];
    private final int[] dcWork = new int[16];
    /**
     * Chroma DC terms of one plane: the forward-transform DCs in transformChroma, later
     * overwritten with dequantised DCs in reconstructChroma.
     */
    private final int[] chromaDcCoef = new int[4];

    /**
     * Intra 4x4 state that tryIntra4x4 fills and codeIntra4x4 consumes: the best prediction of the
     * block in progress, and for each raster position the chosen mode and the predicted mode.
     */
    private final Intra4x4 intra = Intra4x4.create();
    private final int[] intraPred = new int[16];
    private final int[] intraModes = new int[16];
    private final int[] intraPredicted = new int[16];

    /**
     * First macroblock row of the slice. availTop is false on this row, so prediction never
     * reaches into the slice above.
     */
    private int firstRow;
    /**
     * qp of the current macroblock from adaptiveQp, followed by its LAMBDA entry.
     */
    private int qp;
    private int lambda;
    /**
     * Last qp sent in the bitstream. mb_qp_delta is coded against it, and it starts at context.qp
     * because the slice header carries that value.
     */
    private int lastQp;
    /**
     * Count of consecutive skipped macroblocks not yet written; it is flushed as mb_skip_run
     * before the next coded macroblock or at slice end.
     */
    private int skipRun;
    /**
     * Coded block pattern: cbpLuma has one bit per 8x8 quadrant; cbpChroma is 0 for no chroma
     * residual, 1 for DC only, 2 for DC and AC.
     */
    private int cbpLuma;
    private int cbpChroma;
    /**
     * Chosen Intra 16x16 mode and intra chroma prediction mode.
     */
    private int lumaMode;
    private int chromaMode;
    /**
     * Predicted motion vector and P_Skip vector in quarter pixels, set by predictMotion.
     */
    private int mvpX;
    private int mvpY;
    private int skipX;
    private int skipY;
    /**
     * Best vector in quarter pixels after motionSearch, together with its rate-plus-SAD cost.
     */
    private int bestX;
    private int bestY;
    private int bestCost;
    /**
     * Best full-pel vector during the integer search; tryFull updates it together with bestCost.
     */
    private int bestFx;
    private int bestFy;
    /**
     * Motion search seeds: at most ten are added per macroblock, so twelve slots suffice.
     */
    private final int[] candidatesX = new int[12];
    private final int[] candidatesY = new int[12];
    /**
     * Neighbour availability for the current macroblock. Left and top-left need mbx > 0, the top
     * ones need a row inside this slice, and top-right also needs a column to the right.
     */
    private boolean availLeft;
    private boolean availTop;
    private boolean availTopRight;
    private boolean availTopLeft;

    SliceEncoder(EncodeContext context) {
        this.context = context;
    }

    /**
     * Encodes macroblock rows from firstRow up to but not including endRow, in raster order, and
     * returns the wrapped NAL unit. Each call resets the bit buffer, the skip run and lastQp, so
     * no state carries over between slices.
     */
    byte[] encode(int firstRow, int endRow) {
        this.firstRow = firstRow;
        out.reset();
        // first_mb_in_slice is the raster index of the slice's first macroblock; for example, row
        // 3 of a frame 120 macroblocks wide gives 360.
        writeHeader(firstRow * context.mbWidth);
        skipRun = 0;
        lastQp = context.qp;
        for (int mby = firstRow; mby < endRow; mby++) {
            for (int mbx = 0; mbx < context.mbWidth; mbx++) {
                encodeMacroblock(mbx, mby);
            }
        }
        // A P slice that ends on skipped macroblocks still needs their run. When the last
        // macroblock was coded, the run is zero and nothing is written.
        if (skipRun > 0) {
            out.ue(skipRun);
        }
        out.trailing();
        // IDR slices get nal_ref_idc 3 and NAL type 5; other slices get nal_ref_idc 2 and type 1,
        // a non-IDR slice.
        int refIdc = context.idr ? 3 : 2;
        return Nal.wrap(refIdc, context.idr ? 5 : 1, out);
    }

    /**
     * Writes the slice header fields in order: the first macroblock, the slice type (2 for I, 0
     * for P), parameter set id 0, frame_num in log2MaxFrameNum bits, and idr_pic_id for IDR
     * slices.
     */
    private void writeHeader(int firstMb) {
        BitWriter w = out;
        w.ue(firstMb);
        w.ue(context.intra ? 2 : 0);
        w.ue(0);
        w.bits(context.frameNum, context.log2MaxFrameNum);
        if (context.idr) {
            w.ue(context.idrPicId);
        }
        // P slices: no override of the reference count and no reference list modification.
        if (!context.intra) {
            w.bits(0, 1);
            w.bits(0, 1);
        }
        // IDR slices write both IDR marking flags as zero; other slices write adaptive reference
        // marking as off.
        if (context.idr) {
            w.bits(0, 1);
            w.bits(0, 1);
        } else {
            w.bits(0, 1);
        }
        // slice_qp_delta is coded relative to 26.
        w.se(context.qp - 26);
        // With deblocking on, filter mode 0 is sent with zero alpha and beta offsets; otherwise
        // mode 1 turns the filter off for this slice.
        if (context.deblock) {
            w.ue(0);
            w.se(0);
            w.se(0);
        } else {
            w.ue(1);
        }
    }

    private void encodeMacroblock(int mbx, int mby) {
        int mb = mby * context.mbWidth + mbx;
        availLeft = mbx > 0;
        // Availability is judged against the slice, not the frame.
        availTop = mby > firstRow;
        availTopRight = availTop && mbx + 1 < context.mbWidth;
        availTopLeft = availTop && mbx > 0;

        loadSource(mbx, mby);
        // lambda must follow qp, because every mode and motion cost below uses it.
        qp = adaptiveQp();
        lambda = LAMBDA[qp];

        if (context.intra) {
            // The Intra 16x16 cost is luma SAD plus 4 lambda as a mode rate estimate. The chroma
            // mode is picked separately and never enters the luma decision.
            int i16 = chooseIntraLuma(mbx, mby) + lambda * 4;
            chooseIntraChroma(mbx, mby);

            // Intra 4x4 is skipped for FASTEST. Otherwise it is tried with the 16x16 cost as its
            // budget and returns Integer.MAX_VALUE as soon as its running cost reaches that
            // budget.
            int i4 = context.preset == PRESET_FASTEST ? Integer.MAX_VALUE : tryIntra4x4(mbx, mby, mb, i16);
            if (i4 < i16) {
                // codeIntra4x4 reuses the levels, modes and reconstructed luma that tryIntra4x4
                // left behind, so no other luma work may run between them.
                codeIntra4x4(mbx, mby, mb, false);
            } else {
                // A failed or costlier 4x4 attempt may already have written part of this
                // macroblock's luma into recon; codeIntra rewrites all sixteen blocks.
                codeIntra(mbx, mby, mb, false);
            }
            return;
        }

        // P path: build the predicted and skip vectors, then test the skip prediction.
        predictMotion(mbx, mby);
        int px = mbx * 16;
        int py = mby * 16;
        mcLuma(px, py, skipX, skipY, pred);
        mcChroma(mbx * 8, mby * 8, skipX, skipY);
        int skipSad = sad(src, pred, Integer.MAX_VALUE);
        // Skip is only considered when the skip SAD is below four times max(64, 24 lambda). For
        // example, lambda 5 gives 120, so the SAD must be under 480. FASTEST always tries skip.
        int threshold = Math.max(64, lambda * 24);
        if (skipSad < threshold * 4 || context.preset == PRESET_FASTEST) {
            // Skip is taken only if the residual quantises to nothing after decimation, so what is
            // stored matches a decoder's skip reconstruction.
            transformInter();
            if (cbpLuma == 0 && cbpChroma == 0) {
                commitSkip(mb, px, py);
                return;
            }
        }

        motionSearch(px, py);
        int interCost = bestCost;
        int intraCost = Integer.MAX_VALUE;
        // Intra is tried only for poorly predicted blocks. The floor is 6144 for FASTEST and 768 +
        // 16 lambda otherwise, e.g. 928 at lambda 10, and the intra cost then carries a 10 lambda
        // penalty.
        int intraFloor = context.preset == PRESET_FASTEST ? 96 * 64 : 12 * 64 + lambda * 16;
        if (interCost > intraFloor) {
            intraCost = chooseIntraLuma(mbx, mby) + lambda * 10;
        }
        if (intraCost < interCost) {
            chooseIntraChroma(mbx, mby);
            // In a P slice every coded macroblock is preceded by mb_skip_run, even when it is
            // zero, so the run is flushed before writing.
            flushSkipRun();
            codeIntra(mbx, mby, mb, true);
            return;
        }
        // pred still holds the skip-vector prediction, so the prediction for the best vector is
        // formed again before transforming.
        mcLuma(px, py, bestX, bestY, pred);
        mcChroma(mbx * 8, mby * 8, bestX, bestY);
        transformInter();
        // An empty residual at the skip vector decodes the same as P_Skip, so the macroblock is
        // counted in the skip run instead.
        if (cbpLuma == 0 && cbpChroma == 0 && bestX == skipX && bestY == skipY) {
            commitSkip(mb, px, py);
            return;
        }
        flushSkipRun();
        codeInter(mbx, mby, mb);
    }

    /**
     * Sends mb_qp_delta against the last sent qp and records the qp the decoder will use for this
     * macroblock.
     */
    private void writeQpDelta(int mb) {
        out.se(qp - lastQp);
        lastQp = qp;
        context.mbQp[mb] = (byte) qp;
    }

    /**
     * Shifts the frame qp by block activity when adaptiveQuant is positive. Energy is the luma sum
     * of squared deviations from the mean plus the same measure for both chroma planes. Its base-2
     * log sets the offset, which is zero near an energy of 22,000, and dark blocks get up to 2 *
     * strength of extra reduction.
     */
    private int adaptiveQp() {
        int base = context.qp;
        double strength = context.adaptiveQuant;
        if (strength <= 0) {
            return base;
        }
        int[] y = src;
        long sum = 0;
        long squares = 0;
        for (int i = 0; i < 16 * 16; i++) {
            int v = y[i];
            sum += v;
            squares += v * v;
        }
        // sum * sum / 256 is the luma mean's share of the squares, so subtracting it leaves the
        // squared deviation; a flat block gives 0.
        double energy = squares - (double) sum * sum / 256 + (variance64(srcU) + variance64(srcV));
        // Multiplying the natural log by 1/ln 2 gives log2. With strength 1 and energy 0 the
        // offset is about -15.0, which the clamp below limits to -10.
        double offset = strength * 1.0397 * (Math.log(energy + 1.0) * 1.4426950408889634 - 14.427);
        double mean = sum / 256.0;
        // Darkness ramps from 0 at mean 64 to 1 at mean 24 or below. For example, mean 44 gives
        // 0.5, which lowers qp by one more step at strength 1.
        double dark = Math.max(0, Math.min(1, (64 - mean) / 40));
        offset -= 2 * strength * dark;
        // Limit the per-macroblock shift, then keep the result inside the configured qp range.
        int delta = (int) Math.round(Math.max(-MAX_AQ_DOWN, Math.min(MAX_AQ_UP, offset)));
        return Math.max(context.minQp, Math.min(context.maxQp, base + delta));
    }

    /**
     * Returns the 8x8 block's sum of squared deviations from its mean, which is 64 times its
     * variance, matching the luma energy term.
     */
    private static double variance64(int[] block) {
        long sum = 0;
        long squares = 0;
        for (int i = 0; i < 64; i++) {
            int v = block[i];
            sum += v;
            squares += v * v;
        }
        return squares - (double) sum * sum / 64;
    }

    /**
     * Precomputes lambda for qp 0..51; any qp used as an index must stay in that range.
     */
    private static int[] buildLambda() {
        int[] table = new int[52];
        for (int qp = 0; qp < 52; qp++) {
            table[qp] = H264Encoder.lambdaFor(qp);
        }
        return table;
    }

    /**
     * Writes the pending mb_skip_run, which may be zero, and restarts the count.
     */
    private void flushSkipRun() {
        out.ue(skipRun);
        skipRun = 0;
    }

    /**
     * Copies the current macroblock from the unpadded source planes, with the frame width as luma
     * stride and half of it as chroma stride. Bytes are masked to 0..255.
     */
    private void loadSource(int mbx, int mby) {
        int w = context.width;
        int p = (mby * 16) * w + mbx * 16;
        byte[] y = context.srcY;
        for (int row = 0; row < 16; row++) {
            int o = row * 16;
            int q = p + row * w;
            for (int col = 0; col < 16; col++) {
                src[o + col] = y[q + col] & 0xFF;
            }
        }
        int wc = w / 2;
        int pc = (mby * 8) * wc + mbx * 8;
        byte[] u = context.srcU;
        byte[] v = context.srcV;
        for (int row = 0; row < 8; row++) {
            int o = row * 8;
            int q = pc + row * wc;
            for (int col = 0; col < 8; col++) {
                srcU[o + col] = u[q + col] & 0xFF;
                srcV[o + col] = v[q + col] & 0xFF;
            }
        }
    }

    /**
     * Sum of absolute differences of two 16x16 blocks, checked against limit after each row. Once
     * the sum reaches limit it returns early; the partial value is still at least limit, so a
     * caller testing cost < limit rejects it.
     */
    private static int sad(int[] a, int[] b, int limit) {
        int sum = 0;
        for (int row = 0; row < 16; row++) {
            int o = row * 16;
            for (int col = 0; col < 16; col++) {
                sum += Math.abs(a[o + col] - b[o + col]);
            }
            if (sum >= limit) {
                return sum;
            }
        }
        return sum;
    }

    /**
     * SAD of two 8x8 chroma blocks, with no early exit.
     */
    private static int sad64(int[] a, int[] b) {
        int sum = 0;
        for (int i = 0; i < 64; i++) {
            sum += Math.abs(a[i] - b[i]);
        }
        return sum;
    }

    /**
     * Tries each available Intra 16x16 mode (0 vertical, 1 horizontal, 2 DC, 3 plane), passing the
     * current best as the early-exit limit, and keeps the lowest SAD. DC is the fallback because
     * it is always available, and on a tie the lower-numbered mode stays. Returns the SAD and sets
     * lumaMode.
     */
    private int chooseIntraLuma(int mbx, int mby) {
        int best = Integer.MAX_VALUE;
        int bestMode = 2;
        for (int mode = 0; mode < 4; mode++) {
            if (!lumaModeAvailable(mode)) {
                continue;
            }
            predictLuma16(mode, mbx * 16, mby * 16, lumaCandidates[mode]);
            int cost = sad(src, lumaCandidates[mode], best);
            if (cost < best) {
                best = cost;
                bestMode = mode;
            }
        }
        lumaMode = bestMode;
        return best;
    }

    /**
     * Plane prediction needs the row above, the column to the left and the corner sample.
     */
    private boolean lumaModeAvailable(int mode) {
        return switch (mode) {
            case 0 -> availTop;
            case 1 -> availLeft;
            case 2 -> true;
            default -> availTop && availLeft && availTopLeft;
        };
    }

    /**
     * Chroma uses its own numbering: 0 DC, 1 horizontal, 2 vertical, 3 plane.
     */
    private boolean chromaModeAvailable(int mode) {
        return switch (mode) {
            case 0 -> true;
            case 1 -> availLeft;
            case 2 -> availTop;
            default -> availTop && availLeft && availTopLeft;
        };
    }

    /**
     * Picks the chroma mode with the lowest combined U and V SAD and keeps every candidate
     * prediction for the coding step.
     */
    private void chooseIntraChroma(int mbx, int mby) {
        int best = Integer.MAX_VALUE;
        int bestMode = 0;
        for (int mode = 0; mode < 4; mode++) {
            if (!chromaModeAvailable(mode)) {
                continue;
            }
            predictChroma8(mode, mbx * 8, mby * 8, context.recon.u, chromaCandidatesU[mode]);
            predictChroma8(mode, mbx * 8, mby * 8, context.recon.v, chromaCandidatesV[mode]);
            int cost = sad64(srcU, chromaCandidatesU[mode]) + sad64(srcV, chromaCandidatesV[mode]);
            if (cost < best) {
                best = cost;
                bestMode = mode;
            }
        }
        chromaMode = bestMode;
    }

    /**
     * Builds a 16x16 luma intra prediction from already reconstructed neighbours in recon, where
     * origin is the index of the frame's top-left sample.
     */
    private void predictLuma16(int mode, int px, int py, int[] dst) {
        Picture r = context.recon;
        byte[] y = r.y;
        int s = r.stride;
        int o = r.origin + py * s + px;
        switch (mode) {
            case 0 -> {
                for (int col = 0; col < 16; col++) {
                    int value = y[o - s + col] & 0xFF;
                    for (int row = 0; row < 16; row++) {
                        dst[row * 16 + col] = value;
                    }
                }
            }
            case 1 -> {
                for (int row = 0; row < 16; row++) {
                    int value = y[o + row * s - 1] & 0xFF;
                    for (int col = 0; col < 16; col++) {
                        dst[row * 16 + col] = value;
                    }
                }
            }
            // DC with both neighbours is the mean of 32 samples, (sum + 16) >> 5; with one
            // neighbour it is the mean of 16; with none it is 128. For example, a top sum of 2000
            // and a left sum of 2096 give (4096 + 16) >> 5 = 128.
            case 2 -> {
                int sumTop = 0;
                int sumLeft = 0;
                if (availTop) {
                    for (int i = 0; i < 16; i++) {
                        sumTop += y[o - s + i] & 0xFF;
                    }
                }
                if (availLeft) {
                    for (int i = 0; i < 16; i++) {
                        sumLeft += y[o + i * s - 1] & 0xFF;
                    }
                }
                int dc;
                if (availTop && availLeft) {
                    dc = (sumTop + sumLeft + 16) >> 5;
                } else if (availLeft) {
                    dc = (sumLeft + 8) >> 4;
                } else if (availTop) {
                    dc = (sumTop + 8) >> 4;
                } else {
                    dc = 128;
                }
                java.util.Arrays.fill(dst, 0, 256, dc);
            }
            // Plane prediction weights top and left gradients H and V over eight sample pairs. At
            // i = 7 the subtracted sample is the above-left corner, which is why plane needs
            // availTopLeft. a is 16 times the sum of the last left and last top samples, and each
            // output is clipped.
            default -> {
                int h = 0;
                int v = 0;
                for (int i = 0; i < 8; i++) {
                    h += (i + 1) * ((y[o - s + 8 + i] & 0xFF) - (y[o - s + 6 - i] & 0xFF));
                    v += (i + 1) * ((y[o + (8 + i) * s - 1] & 0xFF) - (y[o + (6 - i) * s - 1] & 0xFF));
                }
                int a = 16 * ((y[o + 15 * s - 1] & 0xFF) + (y[o - s + 15] & 0xFF));
                int b = (5 * h + 32) >> 6;
                int cc = (5 * v + 32) >> 6;
                for (int row = 0; row < 16; row++) {
                    for (int col = 0; col < 16; col++) {
                        dst[row * 16 + col] = clip((a + b * (col - 7) + cc * (row - 7) + 16) >> 5);
                    }
                }
            }
        }
    }

    /**
     * Builds an 8x8 intra prediction for one chroma plane from reconstructed neighbours.
     */
    private void predictChroma8(int mode, int cx, int cy, byte[] plane, int[] dst) {
        Picture r = context.recon;
        int s = r.strideC;
        int o = r.originC + cy * s + cx;
        switch (mode) {
            // DC for each 4x4 quarter: the top-left and bottom-right quarters average both edges
            // when present, the top-right quarter prefers the top edge, and the bottom-left
            // prefers the left edge. Each falls back to the other edge and finally to 128.
            case 0 -> {
                for (int by = 0; by < 2; by++) {
                    for (int bx = 0; bx < 2; bx++) {
                        int sumTop = 0;
                        int sumLeft = 0;
                        for (int i = 0; i < 4; i++) {
                            if (availTop) {
                                sumTop += plane[o - s + bx * 4 + i] & 0xFF;
                            }
                            if (availLeft) {
                                sumLeft += plane[o + (by * 4 + i) * s - 1] & 0xFF;
                            }
                        }
                        int dc;
                        if (bx == by) {
                            if (availTop && availLeft) {
                                dc = (sumTop + sumLeft + 4) >> 3;
                            } else if (availLeft) {
                                dc = (sumLeft + 2) >> 2;
                            } else if (availTop) {
                                dc = (sumTop + 2) >> 2;
                            } else {
                                dc = 128;
                            }
                        } else if (bx == 1) {
                            if (availTop) {
                                dc = (sumTop + 2) >> 2;
                            } else if (availLeft) {
                                dc = (sumLeft + 2) >> 2;
                            } else {
                                dc = 128;
                            }
                        } else if (availLeft) {
                            dc = (sumLeft + 2) >> 2;
                        } else if (availTop) {
                            dc = (sumTop + 2) >> 2;
                        } else {
                            dc = 128;
                        }
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < 4; col++) {
                                dst[(by * 4 + row) * 8 + bx * 4 + col] = dc;
                            }
                        }
                    }
                }
            }
            case 2 -> {
                for (int col = 0; col < 8; col++) {
                    int value = plane[o - s + col] & 0xFF;
                    for (int row = 0; row < 8; row++) {
                        dst[row * 8 + col] = value;
                    }
                }
            }
            case 1 -> {
                for (int row = 0; row < 8; row++) {
                    int value = plane[o + row * s - 1] & 0xFF;
                    for (int col = 0; col < 8; col++) {
                        dst[row * 8 + col] = value;
                    }
                }
            }
            // Chroma plane prediction uses 34/64 gradient scaling and a centre of 3 for the 8x8
            // size; at i = 3 the subtracted samples are again the top-left corner.
            default -> {
                int h = 0;
                int v = 0;
                for (int i = 0; i < 4; i++) {
                    h += (i + 1) * ((plane[o - s + 4 + i] & 0xFF) - (plane[o - s + 2 - i] & 0xFF));
                    v += (i + 1) * ((plane[o + (4 + i) * s - 1] & 0xFF) - (plane[o + (2 - i) * s - 1] & 0xFF));
                }
                int a = 16 * ((plane[o + 7 * s - 1] & 0xFF) + (plane[o - s + 7] & 0xFF));
                int b = (34 * h + 32) >> 6;
                int cc = (34 * v + 32) >> 6;
                for (int row = 0; row < 8; row++) {
                    for (int col = 0; col < 8; col++) {
                        dst[row * 8 + col] = clip((a + b * (col - 3) + cc * (row - 3) + 16) >> 5);
                    }
                }
            }
        }
    }

    /**
     * Codes an Intra 16x16 macroblock. It transforms and quantises against the chosen prediction
     * and reconstructs into recon. It then writes mb_type, the chroma mode, the qp delta, the DC
     * block and, if present, all AC blocks and the chroma residual.
     */
    private void codeIntra(int mbx, int mby, int mb, boolean inPSlice) {
        int[] lumaPred = lumaCandidates[lumaMode];
        if (lumaPred != pred) {
            System.arraycopy(lumaPred, 0, pred, 0, 256);
        }
        System.arraycopy(chromaCandidatesU[chromaMode], 0, predU, 0, 64);
        System.arraycopy(chromaCandidatesV[chromaMode], 0, predV, 0, 64);

        int qp = this.qp;
        // Quantiser set-up: qbits grows by one every 6 qp, mf depends on qp % 6, and intra
        // rounding is one third of a step. For example, qp 28 gives qbits 19 and bias 174762.
        int qbits = 15 + qp / 6;
        int[] mf = H264Tables.QUANT_MF[qp % 6];
        int bias = (1 << qbits) / 3;
        boolean anyAc = false;
        for (int blk = 0; blk < 16; blk++) {
            int bx = blk & 3;
            int by = blk >> 2;
            loadResidualBlock(src, pred, 16, bx * 4, by * 4);
            Transform.forward4x4(block, coef);
            // The block's DC term goes to the second-stage Hadamard, so only AC positions 1..15
            // are quantised here.
            dcMatrix[blk] = coef[0];
            int[] levels = lumaLevels[blk];
            levels[0] = 0;
            for (int k = 1; k < 16; k++) {
                int pos = H264Tables.ZIGZAG[k];
                int level = Transform.quant(coef[pos], mf[H264Tables.POSITION_CLASS[pos]], bias, qbits);
                levels[k] = level;
                if (level != 0) {
                    anyAc = true;
                }
            }
        }

        // DC stage: a 4x4 Hadamard over the sixteen block DCs, halved with rounding, then
        // quantised one bit coarser with its own one-third bias.
        Transform.hadamard4x4(dcMatrix, dcWork);
        int dcBias = (1 << (qbits + 1)) / 3;
        for (int k = 0; k < 16; k++) {
            int pos = H264Tables.ZIGZAG[k];
            int value = (dcWork[pos] + 1) >> 1;
            dcLevels[k] = Transform.quant(value, mf[0], dcBias, qbits + 1);
        }
        // Intra 16x16 signals luma AC as all or nothing, so one nonzero AC level codes all sixteen
        // AC blocks.
        cbpLuma = anyAc ? 15 : 0;
        if (!anyAc) {
            for (int blk = 0; blk < 16; blk++) {
                java.util.Arrays.fill(lumaLevels[blk], 0);
            }
        }
        // Reconstruction fills recon, which later macroblocks predict from.
        reconstructIntraLuma(mbx, mby, qp);

        int qpc = H264Tables.chromaQp(qp);
        cbpChroma = transformChroma(qpc, true);
        reconstructChroma(mbx, mby, qpc);

        // mb_type packs the prediction mode, the chroma pattern and the luma AC flag. For example,
        // mode 2 with cbpChroma 1 and luma AC present gives 1 + 2 + 4 + 12 = 19. P slices shift
        // intra types by 5.
        int mbType = 1 + lumaMode + 4 * cbpChroma + (cbpLuma == 15 ? 12 : 0);
        out.ue(inPSlice ? mbType + 5 : mbType);
        out.ue(chromaMode);
        writeQpDelta(mb);

        // The DC block takes its coefficient context from the top-left 4x4 position.
        int nC = lumaNc(mb, mbx, 0, 0);
        cavlc.write(out, dcLevels, 0, 16, nC);

        byte[] nzY = context.nzY;
        int base = mb * 16;
        // AC blocks are written in coding order. Each block's coefficient count is stored at its
        // raster slot for later nC lookups, or zero when no AC is coded.
        for (int idx = 0; idx < 16; idx++) {
            int bx = H264Tables.BLOCK_X[idx];
            int by = H264Tables.BLOCK_Y[idx];
            if (cbpLuma == 0) {
                nzY[base + by * 4 + bx] = 0;
                continue;
            }
            int n = lumaNc(mb, mbx, bx, by);
            int total = cavlc.write(out, lumaLevels[by * 4 + bx], 1, 15, n);
            nzY[base + by * 4 + bx] = (byte) total;
        }
        writeChroma(mb, mbx);

        // Marks the macroblock as intra (kind 0) with zero motion, so predictMotion treats it as
        // not using the reference.
        context.kind[mb] = 0;
        context.intra4x4[mb] = 0;
        context.mvX[mb] = 0;
        context.mvY[mb] = 0;
    }

    /**
     * For a 4x4 block below the macroblock's top row, given by its coding-order index, reports
     * whether its upper-right neighbour samples may be used; indices 3, 7, 11, 13 and 15 may not.
     */
    private static boolean topRightInside(int idx) {
        return idx != 3 && idx != 7 && idx != 11 && idx != 13 && idx != 15;
    }

    /**
     * Most probable Intra 4x4 mode. It is DC (2) when the left or upper block lies outside the
     * slice or frame, or when a neighbour comes from a macroblock not coded as Intra 4x4.
     * Otherwise it is the smaller of the two neighbour modes. Neighbours inside this macroblock
     * come from intraModes; others come from context.intraModes at the adjoining column 3 or row
     * 3.
     */
    private int predictedIntraMode(int mb, int bx, int by) {
        boolean haveA = bx > 0 || availLeft;
        boolean haveB = by > 0 || availTop;
        if (!haveA || !haveB) {
            return 2;
        }
        int modeA = bx > 0
                ? intraModes[by * 4 + bx - 1]
                : (context.intra4x4[mb - 1] != 0 ? context.intraModes[(mb - 1) * 16 + by * 4 + 3] : 2);
        int modeB = by > 0
                ? intraModes[(by - 1) * 4 + bx]
                : (context.intra4x4[mb - context.mbWidth] != 0
                ? context.intraModes[(mb - context.mbWidth) * 16 + 12 + bx] : 2);
        return Math.min(modeA, modeB);
    }

    /**
     * Trial-codes the macroblock as Intra 4x4 in coding order. Each block's mode is picked by SAD
     * plus a mode-rate term, and the block is reconstructed into recon at once because the next
     * block predicts from those samples. Returns the summed cost, or Integer.MAX_VALUE once the
     * sum reaches limit.
     */
    private int tryIntra4x4(int mbx, int mby, int mb, int limit) {
        Picture r = context.recon;
        int s = r.stride;
        int qp = this.qp;
        int qbits = 15 + qp / 6;
        int[] mf = H264Tables.QUANT_MF[qp % 6];
        int bias = (1 << qbits) / 3;
        int lambda = this.lambda;
        Intra4x4 p = intra;
        int total = 0;
        for (int idx = 0; idx < 16; idx++) {
            int bx = H264Tables.BLOCK_X[idx];
            int by = H264Tables.BLOCK_Y[idx];
            int o = r.origin + (mby * 16 + by * 4) * s + mbx * 16 + bx * 4;
            p.hasTop = by > 0 || availTop;
            p.hasLeft = bx > 0 || availLeft;
            // The corner sample lies inside the macroblock for any block off the top row and left
            // column; on those edges it depends on the neighbouring macroblock.
            p.hasCorner = (bx > 0 && by > 0)
                    || (bx == 0 && by > 0 && availLeft)
                    || (by == 0 && bx > 0 && availTop)
                    || (bx == 0 && by == 0 && availTopLeft);
            // Top-right samples come from the macroblock above-right for the last top-row block,
            // from the macroblock above for the other top-row blocks, and otherwise as
            // topRightInside reports.
            boolean topRight;
            if (by == 0 && bx == 3) {
                topRight = availTopRight;
            } else if (by == 0) {
                topRight = availTop;
            } else {
                topRight = topRightInside(idx);
            }
            if (p.hasTop) {
                for (int k = 0; k < 4; k++) {
                    p.top[k] = r.y[o - s + k] & 0xFF;
                }
                for (int k = 4; k < 8; k++) {
                    // Missing top-right samples repeat the last top sample.
                    p.top[k] = topRight ? (r.y[o - s + k] & 0xFF) : p.top[3];
                }
            }
            if (p.hasLeft) {
                for (int k = 0; k < 4; k++) {
                    p.left[k] = r.y[o + k * s - 1] & 0xFF;
                }
            }
            if (p.hasCorner) {
                p.corner = r.y[o - s - 1] & 0xFF;
            }

            int predicted = predictedIntraMode(mb, bx, by);
            int bestMode = 2;
            int bestCost = Integer.MAX_VALUE;
            for (int mode = 0; mode < 9; mode++) {
                if (!p.available(mode)) {
                    continue;
                }
                p.predict(mode, block);
                // Rate estimate: matching the predicted mode costs one flag bit, while any other
                // mode costs a flag plus a 3-bit remainder, giving lambda versus 4 lambda.
                int cost = lambda * (mode == predicted ? 1 : 4);
                for (int row = 0; row < 4; row++) {
                    int so = (by * 4 + row) * 16 + bx * 4;
                    for (int col = 0; col < 4; col++) {
                        cost += Math.abs(src[so + col] - block[row * 4 + col]);
                    }
                }
                if (cost < bestCost) {
                    bestCost = cost;
                    bestMode = mode;
                    System.arraycopy(block, 0, intraPred, 0, 16);
                }
            }
            total += bestCost;
            // An early exit leaves recon and lumaLevels partly overwritten; the 16x16 path
            // rewrites both.
            if (total >= limit) {
                return Integer.MAX_VALUE;
            }

            int raster = by * 4 + bx;
            intraModes[raster] = bestMode;
            intraPredicted[raster] = predicted;

            for (int row = 0; row < 4; row++) {
                int so = (by * 4 + row) * 16 + bx * 4;
                for (int col = 0; col < 4; col++) {
                    block[row * 4 + col] = src[so + col] - intraPred[row * 4 + col];
                }
            }
            Transform.forward4x4(block, coef);
            int[] levels = lumaLevels[raster];
            // Intra 4x4 keeps its own DC, so all sixteen coefficients are quantised.
            for (int k = 0; k < 16; k++) {
                int pos = H264Tables.ZIGZAG[k];
                levels[k] = Transform.quant(coef[pos], mf[H264Tables.POSITION_CLASS[pos]], bias, qbits);
            }
            // Dequantising and inverse transforming at once makes the reconstructed samples match
            // the decoder's before the next block reads them.
            for (int k = 0; k < 16; k++) {
                int pos = H264Tables.ZIGZAG[k];
                work[pos] = Transform.dequant(levels[k], qp, H264Tables.POSITION_CLASS[pos]);
            }
            Transform.inverse4x4(work, coef);
            for (int row = 0; row < 4; row++) {
                int q = o + row * s;
                for (int col = 0; col < 4; col++) {
                    r.y[q + col] = Picture.clip(intraPred[row * 4 + col] + coef[row * 4 + col]);
                }
            }
        }
        return total;
    }

    /**
     * Writes a macroblock already trial-coded by tryIntra4x4, reusing its luma levels, modes and
     * reconstruction. Chroma is transformed and reconstructed here with the chosen chroma
     * prediction.
     */
    private void codeIntra4x4(int mbx, int mby, int mb, boolean inPSlice) {
        System.arraycopy(chromaCandidatesU[chromaMode], 0, predU, 0, 64);
        System.arraycopy(chromaCandidatesV[chromaMode], 0, predV, 0, 64);

        int cbp = 0;
        // A quadrant's cbp bit is set when any of its four 4x4 blocks has a nonzero level; coding
        // indices b8 * 4 to b8 * 4 + 3 make up quadrant b8.
        for (int b8 = 0; b8 < 4; b8++) {
            boolean any = false;
            for (int sub = 0; sub < 4 && !any; sub++) {
                int idx = b8 * 4 + sub;
                int[] levels = lumaLevels[H264Tables.BLOCK_Y[idx] * 4 + H264Tables.BLOCK_X[idx]];
                for (int k = 0; k < 16; k++) {
                    if (levels[k] != 0) {
                        any = true;
                        break;
                    }
                }
            }
            if (any) {
                cbp |= 1 << b8;
            }
        }
        cbpLuma = cbp;

        int qpc = H264Tables.chromaQp(qp);
        cbpChroma = transformChroma(qpc, true);
        reconstructChroma(mbx, mby, qpc);

        out.ue(inPSlice ? 5 : 0);
        for (int idx = 0; idx < 16; idx++) {
            int raster = H264Tables.BLOCK_Y[idx] * 4 + H264Tables.BLOCK_X[idx];
            int mode = intraModes[raster];
            int predicted = intraPredicted[raster];
            // Each mode is sent as a one-bit match flag, or as a flag plus a 3-bit remainder that
            // skips the predicted value. For example, with predicted mode 2, mode 5 sends 4 and
            // mode 1 sends 1.
            if (mode == predicted) {
                out.bits(1, 1);
            } else {
                out.bits(0, 1);
                out.bits(mode < predicted ? mode : mode - 1, 3);
            }
        }
        out.ue(chromaMode);
        int pattern = cbpLuma | (cbpChroma << 4);
        // coded_block_pattern is sent through the intra mapping table.
        out.ue(H264Tables.INTRA_CBP_TO_CODE[pattern]);

        byte[] nzY = context.nzY;
        int base = mb * 16;
        // mb_qp_delta and the residual appear only with a nonzero pattern. Otherwise the decoder
        // keeps the previous qp, which mbQp records, and all coefficient counts are cleared.
        if (pattern != 0) {
            writeQpDelta(mb);
            for (int idx = 0; idx < 16; idx++) {
                int bx = H264Tables.BLOCK_X[idx];
                int by = H264Tables.BLOCK_Y[idx];
                if ((cbpLuma & (1 << (idx >> 2))) == 0) {
                    nzY[base + by * 4 + bx] = 0;
                    continue;
                }
                int n = lumaNc(mb, mbx, bx, by);
                int total = cavlc.write(out, lumaLevels[by * 4 + bx], 0, 16, n);
                nzY[base + by * 4 + bx] = (byte) total;
            }
            writeChroma(mb, mbx);
        } else {
            java.util.Arrays.fill(nzY, base, base + 16, (byte) 0);
            java.util.Arrays.fill(context.nzU, mb * 4, mb * 4 + 4, (byte) 0);
            java.util.Arrays.fill(context.nzV, mb * 4, mb * 4 + 4, (byte) 0);
            context.mbQp[mb] = (byte) lastQp;
        }

        // Stores the per-block modes so predictedIntraMode can read them for later macroblocks.
        context.kind[mb] = 0;
        context.intra4x4[mb] = 1;
        for (int i = 0; i < 16; i++) {
            context.intraModes[mb * 16 + i] = (byte) intraModes[i];
        }
        context.mvX[mb] = 0;
        context.mvY[mb] = 0;
    }

    /**
     * Writes a P 16x16 macroblock: mb_type 0, the vector difference from mvp in quarter pixels,
     * and coded_block_pattern through the inter table. The qp delta and residual follow when the
     * pattern is nonzero, and the macroblock is then reconstructed.
     */
    private void codeInter(int mbx, int mby, int mb) {
        int cbp = cbpLuma | (cbpChroma << 4);
        out.ue(0);
        out.se(bestX - mvpX);
        out.se(bestY - mvpY);
        out.ue(H264Tables.INTER_CBP_TO_CODE[cbp]);

        byte[] nzY = context.nzY;
        int base = mb * 16;
        if (cbp != 0) {
            writeQpDelta(mb);
            for (int idx = 0; idx < 16; idx++) {
                int bx = H264Tables.BLOCK_X[idx];
                int by = H264Tables.BLOCK_Y[idx];
                int b8 = idx >> 2;
                if ((cbpLuma & (1 << b8)) == 0) {
                    nzY[base + by * 4 + bx] = 0;
                    continue;
                }
                int n = lumaNc(mb, mbx, bx, by);
                int total = cavlc.write(out, lumaLevels[by * 4 + bx], 0, 16, n);
                nzY[base + by * 4 + bx] = (byte) total;
            }
            writeChroma(mb, mbx);
        } else {
            java.util.Arrays.fill(nzY, base, base + 16, (byte) 0);
            java.util.Arrays.fill(context.nzU, mb * 4, mb * 4 + 4, (byte) 0);
            java.util.Arrays.fill(context.nzV, mb * 4, mb * 4 + 4, (byte) 0);
            context.mbQp[mb] = (byte) lastQp;
        }
        // Reconstruction reads lumaLevels, which transformInter already zeroed for dropped
        // quadrants.
        reconstructInter(mbx, mby);

        // kind 1 marks a coded inter macroblock; its vector feeds motion prediction and search
        // seeds for later macroblocks.
        context.kind[mb] = 1;
        context.intra4x4[mb] = 0;
        context.mvX[mb] = (short) bestX;
        context.mvY[mb] = (short) bestY;
    }

    /**
     * Records a P_Skip. pred, predU and predV must hold the skip-vector prediction, which becomes
     * the reconstruction unchanged. Coefficient counts are zeroed for nC, kind 2 marks skip (still
     * inter for predictMotion), and qp carries over from the last coded macroblock.
     */
    private void commitSkip(int mb, int px, int py) {
        skipRun++;
        Picture r = context.recon;
        int s = r.stride;
        int o = r.origin + py * s + px;
        for (int row = 0; row < 16; row++) {
            int q = o + row * s;
            int p = row * 16;
            for (int col = 0; col < 16; col++) {
                r.y[q + col] = (byte) pred[p + col];
            }
        }
        // The chroma position is half the luma position in each direction.
        int sc = r.strideC;
        int oc = r.originC + (py / 2) * sc + px / 2;
        for (int row = 0; row < 8; row++) {
            int q = oc + row * sc;
            int p = row * 8;
            for (int col = 0; col < 8; col++) {
                r.u[q + col] = (byte) predU[p + col];
                r.v[q + col] = (byte) predV[p + col];
            }
        }
        java.util.Arrays.fill(context.nzY, mb * 16, mb * 16 + 16, (byte) 0);
        java.util.Arrays.fill(context.nzU, mb * 4, mb * 4 + 4, (byte) 0);
        java.util.Arrays.fill(context.nzV, mb * 4, mb * 4 + 4, (byte) 0);
        context.kind[mb] = 2;
        context.mbQp[mb] = (byte) lastQp;
        context.intra4x4[mb] = 0;
        context.mvX[mb] = (short) skipX;
        context.mvY[mb] = (short) skipY;
    }

    /**
     * Writes the chroma residual: both DC blocks when cbpChroma is 1 or 2, with nC -1 selecting
     * the chroma DC table, then the eight AC blocks only when it is 2. Each block's coefficient
     * count is stored for chromaNc.
     */
    private void writeChroma(int mb, int mbx) {
        if (cbpChroma > 0) {
            cavlc.write(out, chromaDc[0], 0, 4, -1);
            cavlc.write(out, chromaDc[1], 0, 4, -1);
        }
        for (int plane = 0; plane < 2; plane++) {
            byte[] nz = plane == 0 ? context.nzU : context.nzV;
            for (int blk = 0; blk < 4; blk++) {
                if (cbpChroma < 2) {
                    nz[mb * 4 + blk] = 0;
                    continue;
                }
                int n = chromaNc(nz, mb, mbx, blk & 1, blk >> 1);
                int total = cavlc.write(out, chromaAc[plane][blk], 1, 15, n);
                nz[mb * 4 + blk] = (byte) total;
            }
        }
    }

    /**
     * Coefficient context for a luma 4x4 block from the counts of its left and upper neighbours,
     * taken inside the macroblock or from the adjoining column 3 or row 3 of the neighbouring
     * macroblock. Neighbours outside the slice or frame are flagged unavailable for Cavlc.nC.
     */
    private int lumaNc(int mb, int mbx, int bx, int by) {
        byte[] nz = context.nzY;
        int nA;
        boolean haveA;
        if (bx > 0) {
            nA = nz[mb * 16 + by * 4 + bx - 1];
            haveA = true;
        } else if (availLeft) {
            nA = nz[(mb - 1) * 16 + by * 4 + 3];
            haveA = true;
        } else {
            nA = 0;
            haveA = false;
        }
        int nB;
        boolean haveB;
        if (by > 0) {
            nB = nz[mb * 16 + (by - 1) * 4 + bx];
            haveB = true;
        } else if (availTop) {
            nB = nz[(mb - context.mbWidth) * 16 + 12 + bx];
            haveB = true;
        } else {
            nB = 0;
            haveB = false;
        }
        return Cavlc.nC(haveA, nA, haveB, nB);
    }

    /**
     * Same as lumaNc for one chroma plane, whose counts sit in a 2x2 layout per macroblock at mb *
     * 4 + by * 2 + bx.
     */
    private int chromaNc(byte[] nz, int mb, int mbx, int bx, int by) {
        int nA;
        boolean haveA;
        if (bx > 0) {
            nA = nz[mb * 4 + by * 2];
            haveA = true;
        } else if (availLeft) {
            nA = nz[(mb - 1) * 4 + by * 2 + 1];
            haveA = true;
        } else {
            nA = 0;
            haveA = false;
        }
        int nB;
        boolean haveB;
        if (by > 0) {
            nB = nz[mb * 4 + bx];
            haveB = true;
        } else if (availTop) {
            nB = nz[(mb - context.mbWidth) * 4 + 2 + bx];
            haveB = true;
        } else {
            nB = 0;
            haveB = false;
        }
        return Cavlc.nC(haveA, nA, haveB, nB);
    }

    /**
     * Writes source minus prediction for the 4x4 block at (x, y) of a block with the given stride
     * into block.
     */
    private void loadResidualBlock(int[] source, int[] prediction, int stride, int x, int y) {
        for (int row = 0; row < 4; row++) {
            int o = (y + row) * stride + x;
            for (int col = 0; col < 4; col++) {
                block[row * 4 + col] = source[o + col] - prediction[o + col];
            }
        }
    }

    /**
     * Inverts the Intra 16x16 coding: DC levels return to raster positions through the Hadamard
     * and DC dequantisation, AC levels are dequantised, and each block's result is added to pred
     * in recon.
     */
    private void reconstructIntraLuma(int mbx, int mby, int qp) {
        for (int k = 0; k < 16; k++) {
            dcMatrix[H264Tables.ZIGZAG[k]] = dcLevels[k];
        }
        Transform.hadamard4x4(dcMatrix, dcWork);
        for (int blk = 0; blk < 16; blk++) {
            int[] levels = lumaLevels[blk];
            for (int k = 1; k < 16; k++) {
                int pos = H264Tables.ZIGZAG[k];
                work[pos] = Transform.dequant(levels[k], qp, H264Tables.POSITION_CLASS[pos]);
            }
            work[0] = Transform.dequantLumaDc(dcWork[blk], qp);
            Transform.inverse4x4(work, coef);
            storeLumaBlock(mbx, mby, blk & 3, blk >> 2);
        }
    }

    /**
     * Adds coef, the inverse-transformed residual, to pred and clips the result into recon at
     * block (bx, by).
     */
    private void storeLumaBlock(int mbx, int mby, int bx, int by) {
        Picture r = context.recon;
        int s = r.stride;
        int o = r.origin + (mby * 16 + by * 4) * s + mbx * 16 + bx * 4;
        for (int row = 0; row < 4; row++) {
            int p = (by * 4 + row) * 16 + bx * 4;
            int q = o + row * s;
            for (int col = 0; col < 4; col++) {
                r.y[q + col] = Picture.clip(pred[p + col] + coef[row * 4 + col]);
            }
        }
    }

    /**
     * Transforms and quantises both chroma planes and returns cbpChroma. Intra blocks round with
     * one third of a step, inter blocks with one sixth, and an inter plane whose AC decimation
     * score totals under 7 loses all its AC levels. Returns 2 if any AC survives in either plane,
     * else 1 if any DC level is nonzero, else 0.
     */
    private int transformChroma(int qpc, boolean intra) {
        int qbits = 15 + qpc / 6;
        int[] mf = H264Tables.QUANT_MF[qpc % 6];
        int bias = intra ? (1 << qbits) / 3 : (1 << qbits) / 6;
        int dcBias = intra ? (1 << (qbits + 1)) / 3 : (1 << (qbits + 1)) / 6;
        boolean anyDc = false;
        boolean anyAc = false;

        for (int plane = 0; plane < 2; plane++) {
            int[] source = plane == 0 ? srcU : srcV;
            int[] prediction = plane == 0 ? predU : predV;
            boolean planeAc = false;
            int score = 0;
            for (int blk = 0; blk < 4; blk++) {
                int bx = blk & 1;
                int by = blk >> 1;
                loadResidualBlock(source, prediction, 8, bx * 4, by * 4);
                Transform.forward4x4(block, coef);
                chromaDcCoef[blk] = coef[0];
                int[] levels = chromaAc[plane][blk];
                levels[0] = 0;
                for (int k = 1; k < 16; k++) {
                    int pos = H264Tables.ZIGZAG[k];
                    int level = Transform.quant(coef[pos], mf[H264Tables.POSITION_CLASS[pos]], bias, qbits);
                    levels[k] = level;
                    if (level != 0) {
                        planeAc = true;
                    }
                }
                if (!intra) {
                    score += Transform.decimateScore(levels, 1, 16);
                }
            }
            if (planeAc && !intra && score < 7) {
                for (int blk = 0; blk < 4; blk++) {
                    java.util.Arrays.fill(chromaAc[plane][blk], 0);
                }
                planeAc = false;
            }
            anyAc |= planeAc;

            // 2x2 Hadamard over the block DCs a, b, c, d in raster order: dc[0] = a+b+c+d, dc[1] =
            // a-b+c-d, dc[2] = a+b-c-d, dc[3] = a-b-c+d, each quantised one bit coarser.
            int a = chromaDcCoef[0];
            int b = chromaDcCoef[1];
            int cc = chromaDcCoef[2];
            int d = chromaDcCoef[3];
            int r0 = a + b;
            int r1 = a - b;
            int r2 = cc + d;
            int r3 = cc - d;
            int[] dc = chromaDc[plane];
            dc[0] = Transform.quant(r0 + r2, mf[0], dcBias, qbits + 1);
            dc[1] = Transform.quant(r1 + r3, mf[0], dcBias, qbits + 1);
            dc[2] = Transform.quant(r0 - r2, mf[0], dcBias, qbits + 1);
            dc[3] = Transform.quant(r1 - r3, mf[0], dcBias, qbits + 1);
            if (dc[0] != 0 || dc[1] != 0 || dc[2] != 0 || dc[3] != 0) {
                anyDc = true;
            }
        }
        // Returning 2 means the AC blocks of both planes are written, including a plane whose
        // levels were all zero or decimated.
        if (anyAc) {
            return 2;
        }
        for (int plane = 0; plane < 2; plane++) {
            for (int blk = 0; blk < 4; blk++) {
                java.util.Arrays.fill(chromaAc[plane][blk], 0);
            }
        }
        return anyDc ? 1 : 0;
    }

    /**
     * Rebuilds both chroma planes into recon from the quantised levels and predU/predV, so encoder
     * and decoder agree.
     */
    private void reconstructChroma(int mbx, int mby, int qpc) {
        Picture r = context.recon;
        int s = r.strideC;
        for (int plane = 0; plane < 2; plane++) {
            int[] dc = chromaDc[plane];
            // Inverse 2x2 Hadamard; for example, dc = {4, 0, 0, 0} gives 4 for all four blocks,
            // one shared DC offset.
            int f0 = dc[0] + dc[1] + dc[2] + dc[3];
            int f1 = dc[0] - dc[1] + dc[2] - dc[3];
            int f2 = dc[0] + dc[1] - dc[2] - dc[3];
            int f3 = dc[0] - dc[1] - dc[2] + dc[3];
            chromaDcCoef[0] = Transform.dequantChromaDc(f0, qpc);
            chromaDcCoef[1] = Transform.dequantChromaDc(f1, qpc);
            chromaDcCoef[2] = Transform.dequantChromaDc(f2, qpc);
            chromaDcCoef[3] = Transform.dequantChromaDc(f3, qpc);

            byte[] target = plane == 0 ? r.u : r.v;
            int[] prediction = plane == 0 ? predU : predV;
            for (int blk = 0; blk < 4; blk++) {
                int bx = blk & 1;
                int by = blk >> 1;
                int[] levels = chromaAc[plane][blk];
                for (int k = 1; k < 16; k++) {
                    int pos = H264Tables.ZIGZAG[k];
                    work[pos] = Transform.dequant(levels[k], qpc, H264Tables.POSITION_CLASS[pos]);
                }
                work[0] = chromaDcCoef[blk];
                Transform.inverse4x4(work, coef);
                int o = r.originC + (mby * 8 + by * 4) * s + mbx * 8 + bx * 4;
                for (int row = 0; row < 4; row++) {
                    int p = (by * 4 + row) * 8 + bx * 4;
                    int q = o + row * s;
                    for (int col = 0; col < 4; col++) {
                        target[q + col] = Picture.clip(prediction[p + col] + coef[row * 4 + col]);
                    }
                }
            }
        }
    }

    /**
     * Transforms the luma residual against pred with inter rounding of one sixth of a step, sets
     * cbpLuma, then codes chroma through transformChroma. Decimation drops sparse small levels: an
     * 8x8 whose blocks score under 4 is zeroed, and if the kept 8x8s together score under 6, the
     * whole luma residual is dropped.
     */
    private void transformInter() {
        int qp = this.qp;
        int qbits = 15 + qp / 6;
        int[] mf = H264Tables.QUANT_MF[qp % 6];
        int bias = (1 << qbits) / 6;
        int cbp = 0;
        int mbScore = 0;
        for (int b8 = 0; b8 < 4; b8++) {
            boolean any = false;
            int score = 0;
            for (int sub = 0; sub < 4; sub++) {
                int idx = b8 * 4 + sub;
                int bx = H264Tables.BLOCK_X[idx];
                int by = H264Tables.BLOCK_Y[idx];
                loadResidualBlock(src, pred, 16, bx * 4, by * 4);
                Transform.forward4x4(block, coef);
                int[] levels = lumaLevels[by * 4 + bx];
                for (int k = 0; k < 16; k++) {
                    int pos = H264Tables.ZIGZAG[k];
                    int level = Transform.quant(coef[pos], mf[H264Tables.POSITION_CLASS[pos]], bias, qbits);
                    levels[k] = level;
                    if (level != 0) {
                        any = true;
                    }
                }
                // Adding stops once the quadrant's score reaches 9 or more, which already clears
                // both thresholds below.
                if (score < 9) {
                    score += Transform.decimateScore(levels, 0, 16);
                }
            }
            if (any && score < 4) {
                clear8x8(b8);
                any = false;
            }
            if (any) {
                cbp |= 1 << b8;
                mbScore += score;
            }
        }
        // For example, a single kept quadrant scoring 5 passes the 8x8 test but fails this one, so
        // the macroblock codes no luma.
        if (cbp != 0 && mbScore < 6) {
            for (int b8 = 0; b8 < 4; b8++) {
                clear8x8(b8);
            }
            cbp = 0;
        }
        cbpLuma = cbp;
        cbpChroma = transformChroma(H264Tables.chromaQp(qp), false);
    }

    private void clear8x8(int b8) {
        for (int sub = 0; sub < 4; sub++) {
            int idx = b8 * 4 + sub;
            java.util.Arrays.fill(lumaLevels[H264Tables.BLOCK_Y[idx] * 4 + H264Tables.BLOCK_X[idx]], 0);
        }
    }

    /**
     * Rebuilds luma for a P 16x16 macroblock: quadrants with a clear cbp bit get zero residual,
     * the others are dequantised and inverse transformed, and chroma follows.
     */
    private void reconstructInter(int mbx, int mby) {
        int qp = this.qp;
        for (int blk = 0; blk < 16; blk++) {
            int bx = blk & 3;
            int by = blk >> 2;
            // Maps a raster block to its 8x8 quadrant; for example, bx 2 and by 1 give 0 * 2 + 1 =
            // 1, the top-right quadrant.
            int b8 = (by >> 1) * 2 + (bx >> 1);
            if ((cbpLuma & (1 << b8)) == 0) {
                java.util.Arrays.fill(coef, 0);
            } else {
                int[] levels = lumaLevels[blk];
                for (int k = 0; k < 16; k++) {
                    int pos = H264Tables.ZIGZAG[k];
                    work[pos] = Transform.dequant(levels[k], qp, H264Tables.POSITION_CLASS[pos]);
                }
                Transform.inverse4x4(work, coef);
            }
            storeLumaBlock(mbx, mby, bx, by);
        }
        reconstructChroma(mbx, mby, H264Tables.chromaQp(qp));
    }

    /**
     * Computes the 16x16 motion vector predictor and the P_Skip vector from left (A), top (B) and
     * top-right (C, or top-left when top-right is unavailable). A neighbour counts as using the
     * reference (ref 0) when it is available and inter, coded or skipped. Intra or missing
     * neighbours give ref -1 and a zero vector.
     */
    private void predictMotion(int mbx, int mby) {
        int mb = mby * context.mbWidth + mbx;
        int w = context.mbWidth;

        int ax = 0;
        int ay = 0;
        int refA = -1;
        if (availLeft && context.kind[mb - 1] != 0) {
            ax = context.mvX[mb - 1];
            ay = context.mvY[mb - 1];
            refA = 0;
        }
        int bx = 0;
        int by = 0;
        int refB = -1;
        if (availTop && context.kind[mb - w] != 0) {
            bx = context.mvX[mb - w];
            by = context.mvY[mb - w];
            refB = 0;
        }
        int cx = 0;
        int cy = 0;
        int refC = -1;
        boolean haveC;
        int cIndex;
        if (availTopRight) {
            haveC = true;
            cIndex = mb - w + 1;
        } else if (availTopLeft) {
            haveC = true;
            cIndex = mb - w - 1;
        } else {
            haveC = false;
            cIndex = -1;
        }
        if (haveC && context.kind[cIndex] != 0) {
            cx = context.mvX[cIndex];
            cy = context.mvY[cIndex];
            refC = 0;
        }
        // With only the left neighbour available, B and C copy A, so the median returns A's
        // vector.
        if (!availTop && !haveC && availLeft) {
            bx = ax;
            by = ay;
            refB = refA;
            cx = ax;
            cy = ay;
            refC = refA;
        }

        // When exactly one neighbour has ref 0, it supplies the predictor directly; otherwise the
        // component-wise median is used.
        int matches = (refA == 0 ? 1 : 0) + (refB == 0 ? 1 : 0) + (refC == 0 ? 1 : 0);
        if (matches == 1) {
            if (refA == 0) {
                mvpX = ax;
                mvpY = ay;
            } else if (refB == 0) {
                mvpX = bx;
                mvpY = by;
            } else {
                mvpX = cx;
                mvpY = cy;
            }
        } else {
            mvpX = median(ax, bx, cx);
            mvpY = median(ay, by, cy);
        }

        // P_Skip uses mvp only when left and top both exist and neither is a ref-0 neighbour with
        // a zero vector; otherwise the skip vector is zero.
        if (availLeft && availTop
                && (refA != 0 || ax != 0 || ay != 0)
                && (refB != 0 || bx != 0 || by != 0)) {
            skipX = mvpX;
            skipY = mvpY;
        } else {
            skipX = 0;
            skipY = 0;
        }
    }

    /**
     * Median of three; for example, (4, -2, 6) gives max(min(4, -2), min(4, 6)) = max(-2, 4) = 4.
     */
    private static int median(int a, int b, int c) {
        return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
    }

    /**
     * Runs an integer search seeded from the predictor, zero, the skip vector, stored
     * context.prevMvX/prevMvY vectors, the global vector and neighbour vectors. Hexagon and
     * diamond descent follow, then, depending on the preset, a wide grid search, a corner check
     * and sub-pel refinement. Costs are SAD plus lambda times the vector bits, and the result
     * lands in bestX, bestY and bestCost.
     */
    private void motionSearch(int px, int py) {
        int lambda = this.lambda;
        int mbWidth = context.mbWidth;
        int mb = (py / 16) * mbWidth + px / 16;
        bestCost = Integer.MAX_VALUE;
        bestFx = 0;
        bestFy = 0;

        int n = 0;
        int[] candX = candidatesX;
        int[] candY = candidatesY;
        candX[n] = mvpX;
        candY[n++] = mvpY;
        candX[n] = 0;
        candY[n++] = 0;
        candX[n] = skipX;
        candY[n++] = skipY;
        candX[n] = context.prevMvX[mb];
        candY[n++] = context.prevMvY[mb];
        candX[n] = context.globalMvX;
        candY[n++] = context.globalMvY;
        // Seeds at the right and lower positions of context.prevMvX are used only when those
        // positions are inside the frame.
        if (px / 16 + 1 < mbWidth) {
            candX[n] = context.prevMvX[mb + 1];
            candY[n++] = context.prevMvY[mb + 1];
        }
        if (mb + mbWidth < context.mbCount()) {
            candX[n] = context.prevMvX[mb + mbWidth];
            candY[n++] = context.prevMvY[mb + mbWidth];
        }
        if (availLeft) {
            candX[n] = context.mvX[mb - 1];
            candY[n++] = context.mvY[mb - 1];
        }
        if (availTop) {
            candX[n] = context.mvX[mb - mbWidth];
            candY[n++] = context.mvY[mb - mbWidth];
        }
        if (availTopRight) {
            candX[n] = context.mvX[mb - mbWidth + 1];
            candY[n++] = context.mvY[mb - mbWidth + 1];
        }

        // Seeds are rounded to full pixels by (v + 2) >> 2, with + binding first, so 6 becomes 2
        // and -6 becomes -1. They are then clamped to the range and skipped when an earlier seed
        // rounds to the same point.
        for (int i = 0; i < n; i++) {
            int fx = clampFull(candX[i] + 2 >> 2);
            int fy = clampFull(candY[i] + 2 >> 2);
            boolean seen = false;
            for (int j = 0; j < i; j++) {
                if (clampFull(candX[j] + 2 >> 2) == fx && clampFull(candY[j] + 2 >> 2) == fy) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                tryFull(px, py, fx, fy, lambda);
            }
        }

        boolean fastest = context.preset == PRESET_FASTEST;
        hexagonDescent(px, py, lambda, fastest ? 8 : 32);

        // QUALITY widens the search when the best cost is still high: 16 ring points at six scales
        // around the current best, then a fresh descent from whichever point wins.
        if (context.preset == PRESET_QUALITY && bestCost > WIDE_SEARCH_COST + lambda * 32) {
            int centerX = bestFx;
            int centerY = bestFy;
            for (int scale = 1; scale <= 32; scale <<= 1) {
                for (int k = 0; k < GRID_X.length; k++) {
                    tryFull(px, py, centerX + GRID_X[k] * scale, centerY + GRID_Y[k] * scale, lambda);
                }
            }
            hexagonDescent(px, py, lambda, 32);
        }

        // Hexagon and diamond never visit the diagonals, so those are checked once at the end.
        if (!fastest) {
            int centerX = bestFx;
            int centerY = bestFy;
            for (int d = 0; d < CORNER_X.length; d++) {
                tryFull(px, py, centerX + CORNER_X[d], centerY + CORNER_Y[d], lambda);
            }
        }

        // Converts the full-pel result to quarter pixels; FASTEST stops here with an integer
        // vector.
        bestX = bestFx * 4;
        bestY = bestFy * 4;
        if (fastest) {
            return;
        }
        // Half-pel pass over the 8-neighbour square, then for QUALITY a quarter-pel diamond around
        // the half-pel winner.
        refineSubpel(px, py, 2, lambda);
        if (context.preset == PRESET_QUALITY) {
            refineSubpel(px, py, 1, lambda);
        }
    }

    /**
     * Moves the centre to the best of six hexagon points until it stops moving or the steps run
     * out, then refines with up to four small-diamond steps. Each step re-reads its centre from
     * bestFx/bestFy, which tryFull updates.
     */
    private void hexagonDescent(int px, int py, int lambda, int steps) {
        for (int iteration = 0; iteration < steps; iteration++) {
            int centerX = bestFx;
            int centerY = bestFy;
            for (int d = 0; d < HEX_X.length; d++) {
                tryFull(px, py, centerX + HEX_X[d], centerY + HEX_Y[d], lambda);
            }
            if (bestFx == centerX && bestFy == centerY) {
                break;
            }
        }
        for (int iteration = 0; iteration < 4; iteration++) {
            int centerX = bestFx;
            int centerY = bestFy;
            for (int d = 0; d < DIAMOND_X.length; d++) {
                tryFull(px, py, centerX + DIAMOND_X[d], centerY + DIAMOND_Y[d], lambda);
            }
            if (bestFx == centerX && bestFy == centerY) {
                break;
            }
        }
    }

    /**
     * Tests one full-pel vector and keeps it only if strictly cheaper. Vectors beyond ±MAX_FULL
     * are skipped rather than clamped, and bestCost serves as the early-exit limit.
     */
    private void tryFull(int px, int py, int fx, int fy, int lambda) {
        if (fx < -MAX_FULL || fx > MAX_FULL || fy < -MAX_FULL || fy > MAX_FULL) {
            return;
        }
        int cost = fullCost(px, py, fx, fy, lambda, bestCost);
        if (cost < bestCost) {
            bestCost = cost;
            bestFx = fx;
            bestFy = fy;
        }
    }

    /**
     * Tests each neighbour of the current best quarter-pel vector once, at distance step (2 for
     * half pel, 1 for quarter pel), without moving the centre.
     */
    private void refineSubpel(int px, int py, int step, int lambda) {
        int centerX = bestX;
        int centerY = bestY;
        int[] dx = step == 1 ? DIAMOND_X : SQUARE_X;
        int[] dy = step == 1 ? DIAMOND_Y : SQUARE_Y;
        for (int d = 0; d < dx.length; d++) {
            int mx = centerX + dx[d] * step;
            int my = centerY + dy[d] * step;
            int bits = BitWriter.seLength(mx - mvpX) + BitWriter.seLength(my - mvpY);
            // Vectors whose rate alone uses up the current best cost are skipped; for example,
            // bestCost 900, lambda 10 and 6 bits leave a SAD budget of 840.
            int limit = bestCost - lambda * bits;
            if (limit <= 0) {
                continue;
            }
            int cost = subpelSad(px, py, mx, my, limit) + lambda * bits;
            if (cost < bestCost) {
                bestCost = cost;
                bestX = mx;
                bestY = my;
            }
        }
    }

    /**
     * SAD against the reference at a quarter-pel vector, built the same way as mcLuma, with a
     * per-row early exit at limit.
     */
    private int subpelSad(int px, int py, int mvx, int mvy, int limit) {
        Picture ref = context.ref;
        int s = ref.stride;
        // The arithmetic shift floors negative vectors: mvx = -3 gives integer part -1 and
        // fraction 1.
        int base = ref.origin + (py + (mvy >> 2)) * s + px + (mvx >> 2);
        int code = (mvy & 3) * 4 + (mvx & 3);
        byte[] a = plane(ref, A_PLANE[code]);
        int aOff = base + A_DX[code];
        int bIndex = B_PLANE[code];
        int[] source = src;
        int sum = 0;
        if (bIndex < 0) {
            for (int row = 0; row < 16; row++) {
                int q = aOff + row * s;
                int o = row * 16;
                for (int col = 0; col < 16; col++) {
                    sum += Math.abs(source[o + col] - (a[q + col] & 0xFF));
                }
                if (sum >= limit) {
                    return sum;
                }
            }
            return sum;
        }
        byte[] b = plane(ref, bIndex);
        int bOff = base + B_DX[code] + B_DY[code] * s;
        for (int row = 0; row < 16; row++) {
            int qa = aOff + row * s;
            int qb = bOff + row * s;
            int o = row * 16;
            for (int col = 0; col < 16; col++) {
                int value = ((a[qa + col] & 0xFF) + (b[qb + col] & 0xFF) + 1) >> 1;
                sum += Math.abs(source[o + col] - value);
            }
            if (sum >= limit) {
                return sum;
            }
        }
        return sum;
    }

    private static int clampFull(int value) {
        return Math.max(-MAX_FULL, Math.min(MAX_FULL, value));
    }

    /**
     * Full-pel cost: the vector rate comes first, returning Integer.MAX_VALUE without touching
     * samples if the rate alone reaches limit. SAD is then added row by row with an early exit.
     */
    private int fullCost(int px, int py, int fx, int fy, int lambda, int limit) {
        int bits = BitWriter.seLength(fx * 4 - mvpX) + BitWriter.seLength(fy * 4 - mvpY);
        int mvCost = lambda * bits;
        if (mvCost >= limit) {
            return Integer.MAX_VALUE;
        }
        Picture ref = context.ref;
        byte[] f = ref.y;
        int s = ref.stride;
        int p = ref.origin + (py + fy) * s + px + fx;
        int sum = mvCost;
        for (int row = 0; row < 16; row++) {
            int o = row * 16;
            for (int col = 0; col < 16; col++) {
                sum += Math.abs(src[o + col] - (f[p + col] & 0xFF));
            }
            if (sum >= limit) {
                return sum;
            }
            p += s;
        }
        return sum;
    }

    /**
     * Motion-compensated 16x16 luma prediction at a quarter-pel vector, read directly from one
     * plane or as the rounded-up average of two, as A_PLANE and B_PLANE select.
     */
    private void mcLuma(int px, int py, int mvx, int mvy, int[] dst) {
        Picture ref = context.ref;
        int s = ref.stride;
        int base = ref.origin + (py + (mvy >> 2)) * s + px + (mvx >> 2);
        int code = (mvy & 3) * 4 + (mvx & 3);
        byte[] a = plane(ref, A_PLANE[code]);
        int aOff = base + A_DX[code];
        int bIndex = B_PLANE[code];
        if (bIndex < 0) {
            for (int row = 0; row < 16; row++) {
                int q = aOff + row * s;
                int o = row * 16;
                for (int col = 0; col < 16; col++) {
                    dst[o + col] = a[q + col] & 0xFF;
                }
            }
            return;
        }
        byte[] b = plane(ref, bIndex);
        int bOff = base + B_DX[code] + B_DY[code] * s;
        for (int row = 0; row < 16; row++) {
            int qa = aOff + row * s;
            int qb = bOff + row * s;
            int o = row * 16;
            for (int col = 0; col < 16; col++) {
                dst[o + col] = ((a[qa + col] & 0xFF) + (b[qb + col] & 0xFF) + 1) >> 1;
            }
        }
    }

    /**
     * Maps plane indices from A_PLANE and B_PLANE to the reference's full-sample and interpolated
     * planes.
     */
    private static byte[] plane(Picture ref, int index) {
        return switch (index) {
            case 0 -> ref.y;
            case 1 -> ref.halfH;
            case 2 -> ref.halfV;
            default -> ref.halfC;
        };
    }

    /**
     * Chroma prediction takes the same vector in eighth pixels of the half-size planes, with
     * integer part mv >> 3 and bilinear weights from mv & 7 that sum to 64. For example, mvx 5 and
     * mvy 0 put weights 24 and 40 on horizontal neighbours: (24a + 40b + 32) >> 6.
     */
    private void mcChroma(int cx, int cy, int mvx, int mvy) {
        Picture ref = context.ref;
        int s = ref.strideC;
        int base = ref.originC + (cy + (mvy >> 3)) * s + cx + (mvx >> 3);
        int fx = mvx & 7;
        int fy = mvy & 7;
        int w00 = (8 - fx) * (8 - fy);
        int w10 = fx * (8 - fy);
        int w01 = (8 - fx) * fy;
        int w11 = fx * fy;
        for (int plane = 0; plane < 2; plane++) {
            byte[] p = plane == 0 ? ref.u : ref.v;
            int[] dst = plane == 0 ? predU : predV;
            for (int row = 0; row < 8; row++) {
                int q = base + row * s;
                int o = row * 8;
                for (int col = 0; col < 8; col++) {
                    int i = q + col;
                    dst[o + col] = (w00 * (p[i] & 0xFF) + w10 * (p[i + 1] & 0xFF)
                            + w01 * (p[i + s] & 0xFF) + w11 * (p[i + s + 1] & 0xFF) + 32) >> 6;
                }
            }
        }
    }

    /**
     * Clamps a value to the 8-bit sample range 0..255.
     */
    private static int clip(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
