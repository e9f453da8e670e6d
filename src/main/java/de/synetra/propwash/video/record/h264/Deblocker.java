/*
 * Smooths block edges of the reconstructed picture in place. filterRows walks macroblocks in
 * raster order. filterMacroblock first filters the four vertical edges, then the four horizontal
 * ones, picking a boundary strength for each 4-pixel segment from the context's kind, nzY, mvX/mvY
 * planes. edgeFilter derives thresholds from the averaged QP and runs the luma and chroma sample
 * filters. Each pass reads pixels that earlier edges and earlier macroblocks already changed, so
 * the macroblock order and the vertical-before-horizontal order shape the output.
 */
package de.synetra.propwash.video.record.h264;

/**
 * In-loop deblocking filter, applied to reconstructed macroblocks in place.
 */
final class Deblocker {

	private Deblocker() {
	}

	/** Filters the macroblock rows {@code [firstMbRow, endMbRow)} of the current recon. */
	static void filterRows(EncodeContext c, int firstMbRow, int endMbRow) {
		// Shared by every macroblock; each edge writes all four entries before edgeFilter reads
		// them.
		int[] strength = new int[4];
		for (int mby = firstMbRow; mby < endMbRow; mby++) {
			for (int mbx = 0; mbx < c.mbWidth; mbx++) {
				filterMacroblock(c, mbx, mby, strength);
			}
		}
	}

	static void filterMacroblock(EncodeContext c, int mbx, int mby, int[] bs) {
		Picture iPic = c.recon;
		int stride = iPic.stride;
		int strideC = iPic.strideC;
		int mb = mby * c.mbWidth + mbx;
		int qp = c.mbQp[mb];
		int xy = iPic.origin + mby * 16 * stride + mbx * 16;
		// Chroma is half resolution, so a macroblock spans 8 chroma pixels against 16 luma pixels.
		int xyC = iPic.originC + mby * 8 * strideC + mbx * 8;

		// Vertical edges: step +-1 along a row, edges at x = 0, 4, 8, 12.
		for (int edge = 0; edge < 4; edge++) {
			if (edge == 0 && mbx == 0) {
				continue; // picture boundary: nothing to its left
			}
			boolean any = false;
			for (int k = 0; k < 4; k++) {
				int str;
				if (edge == 0) {
					// Block indices are row * 4 + column inside a macroblock, so k * 4 + 3 is row
					// k's rightmost block in the left neighbour.
					str = strength(c, mb - 1, k * 4 + 3, mb, k * 4, true);
				} else {
					str = strength(c, mb, k * 4 + edge - 1, mb, k * 4 + edge, false);
				}
				bs[k] = str;
				any |= str != 0;
			}
			if (!any) {
				continue;
			}
			int qpP = edge == 0 ? c.mbQp[mb - 1] : qp;
			// Chroma is filtered only on luma edges 0 and 8; edge * 2 maps luma x = 8 to chroma x
			// = 4.
			edgeFilter(iPic, xy + edge * 4, xyC + edge * 2, 1, stride, (edge & 1) == 0, bs, qpP, qp);
		}

		// Horizontal edges: step +-stride along a column, edges at y = 0, 4, 8, 12.
		for (int edge = 0; edge < 4; edge++) {
			if (edge == 0 && mby == 0) {
				continue;
			}
			boolean any = false;
			for (int k = 0; k < 4; k++) {
				int str;
				if (edge == 0) {
					// Blocks 12 to 15 are the bottom row of the macroblock above.
					str = strength(c, mb - c.mbWidth, 12 + k, mb, k, true);
				} else {
					str = strength(c, mb, (edge - 1) * 4 + k, mb, edge * 4 + k, false);
				}
				bs[k] = str;
				any |= str != 0;
			}
			if (!any) {
				continue;
			}
			int qpP = edge == 0 ? c.mbQp[mb - c.mbWidth] : qp;
			edgeFilter(iPic, xy + edge * 4 * stride, xyC + edge * 2 * strideC, stride, 1, (edge & 1) == 0, bs, qpP, qp);
		}
	}

	/**
	 * Filters one edge of 16 luma pixels (and, at luma edge positions 0/8, the
	 * matching 8 chroma pixels of each plane).
	 *
	 * @param step   pixel step along the line being filtered
	 * @param along  pixel stride between consecutive edge positions
	 * @param withC  whether this edge carries chroma (edge positions 0 and 8)
	 */
	private static void edgeFilter(Picture iPic, int xy, int xyC, int step, int along, boolean withC,
			int[] bs, int qpP, int qpQ) {
		// Rounded average QP, for example qpP 30 and qpQ 33 give (63 + 1) >> 1 = 32.
		int qpAvg = (qpP + qpQ + 1) >> 1;
		int alpha = H264Tables.DEBLOCK_ALPHA[qpAvg];
		// A zero alpha skips only luma; chroma uses its own mapped QP and may still be filtered.
		if (alpha != 0) {
			int beta = H264Tables.DEBLOCK_BETA[qpAvg];
			int[] tc0 = H264Tables.DEBLOCK_TC0[qpAvg];
			for (int i = 0; i < 16; i++) {
				// Each strength entry covers four consecutive luma pixels along the edge.
				int b = bs[i >> 2];
				if (b != 0) {
					luma(iPic.y, xy + i * along, step, b, alpha, beta, tc0);
				}
			}
		}
		if (!withC) {
			return;
		}
		// Chroma swaps step and along the same way luma does, but with the chroma stride.
		int stepC = step == 1 ? 1 : iPic.strideC;
		int qpC = (H264Tables.chromaQp(qpP) + H264Tables.chromaQp(qpQ) + 1) >> 1;
		int alphaC = H264Tables.DEBLOCK_ALPHA[qpC];
		if (alphaC == 0) {
			return;
		}
		int betaC = H264Tables.DEBLOCK_BETA[qpC];
		int[] tc0C = H264Tables.DEBLOCK_TC0[qpC];
		int alongC = step == 1 ? iPic.strideC : 1;
		for (int i = 0; i < 8; i++) {
			// A strength entry covers two chroma pixels, because chroma has half the resolution.
			int b = bs[i >> 1];
			if (b != 0) {
				chroma(iPic.u, xyC + i * alongC, stepC, b, alphaC, betaC, tc0C);
				chroma(iPic.v, xyC + i * alongC, stepC, b, alphaC, betaC, tc0C);
			}
		}
	}

	/** Boundary strength for one 4x4 edge of a luma block pair. */
	private static int strength(EncodeContext c, int mbP, int blockP, int mbQ, int blockQ, boolean mbEdge) {
		// Intra gives the strongest filtering: 4 on a macroblock edge, 3 inside one.
		if (c.kind[mbP] == EncodeContext.INTRA || c.kind[mbQ] == EncodeContext.INTRA) {
			return mbEdge ? 4 : 3;
		}
		if (c.nzY[mbP * 16 + blockP] != 0 || c.nzY[mbQ * 16 + blockQ] != 0) {
			return 2;
		}
		// There is one motion vector per macroblock, so a motion difference can only occur across
		// macroblocks.
		if (mbP != mbQ && (Math.abs(c.mvX[mbP] - c.mvX[mbQ]) >= 4 || Math.abs(c.mvY[mbP] - c.mvY[mbQ]) >= 4)) {
			return 1;
		}
		return 0;
	}

	private static void luma(byte[] pl, int q0i, int step, int bs, int alpha, int beta, int[] tc0Row) {
		int p0 = pl[q0i - step] & 0xFF;
		int q0 = pl[q0i] & 0xFF;
		// Filtering stops unless the step across the edge is below alpha and both sides are smooth
		// within beta.
		if (Math.abs(p0 - q0) >= alpha) {
			return;
		}
		int p1 = pl[q0i - 2 * step] & 0xFF;
		if (Math.abs(p1 - p0) >= beta) {
			return;
		}
		int q1 = pl[q0i + step] & 0xFF;
		if (Math.abs(q1 - q0) >= beta) {
			return;
		}
		int p2 = pl[q0i - 3 * step] & 0xFF;
		int q2 = pl[q0i + 2 * step] & 0xFF;
		int ap = Math.abs(p2 - p0);
		int aq = Math.abs(q2 - q0);

		if (bs < 4) {
			int tc0 = tc0Row[bs - 1];
			// Each smooth side adds one, for example tc0 1 with both ap and aq below beta gives tc
			// 3.
			int tc = tc0 + (ap < beta ? 1 : 0) + (aq < beta ? 1 : 0);
			// Example: p0 100, q0 108, p1 100, q1 108 give (32 - 8 + 4) >> 3 = 3, so p0 becomes
			// 103 and q0 becomes 105 if tc allows.
			int delta = clip3(-tc, tc, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
			pl[q0i - step] = Picture.clip(p0 + delta);
			pl[q0i] = Picture.clip(q0 - delta);
			if (ap < beta) {
				// Uses the p0 and q0 read before the writes above, so the order of the writes does
				// not change the result.
				pl[q0i - 2 * step] = (byte) (p1 + clip3(-tc0, tc0, (p2 + ((p0 + q0 + 1) >> 1) - (p1 << 1)) >> 1));
			}
			if (aq < beta) {
				pl[q0i + step] = (byte) (q1 + clip3(-tc0, tc0, (q2 + ((p0 + q0 + 1) >> 1) - (q1 << 1)) >> 1));
			}
			return;
		}

		// The strong path needs bs 4 and a step across the edge below alpha / 4 + 2.
		boolean strongThr = Math.abs(p0 - q0) < (alpha >> 2) + 2;
		if (ap < beta && strongThr) {
			// p3 is read only here, because only the strong path uses four samples per side.
			int p3 = pl[q0i - 4 * step] & 0xFF;
			pl[q0i - step] = (byte) ((p2 + 2 * p1 + 2 * p0 + 2 * q0 + q1 + 4) >> 3);
			pl[q0i - 2 * step] = (byte) ((p2 + p1 + p0 + q0 + 2) >> 2);
			pl[q0i - 3 * step] = (byte) ((2 * p3 + 3 * p2 + p1 + p0 + q0 + 4) >> 3);
		} else {
			pl[q0i - step] = (byte) ((2 * p1 + p0 + q1 + 2) >> 2);
		}
		if (aq < beta && strongThr) {
			int q3 = pl[q0i + 3 * step] & 0xFF;
			pl[q0i] = (byte) ((p1 + 2 * p0 + 2 * q0 + 2 * q1 + q2 + 4) >> 3);
			pl[q0i + step] = (byte) ((p0 + q0 + q1 + q2 + 2) >> 2);
			pl[q0i + 2 * step] = (byte) ((2 * q3 + 3 * q2 + q1 + q0 + p0 + 4) >> 3);
		} else {
			pl[q0i] = (byte) ((2 * q1 + q0 + p1 + 2) >> 2);
		}
	}

	private static void chroma(byte[] pl, int q0i, int step, int bs, int alpha, int beta, int[] tc0Row) {
		int p0 = pl[q0i - step] & 0xFF;
		int q0 = pl[q0i] & 0xFF;
		if (Math.abs(p0 - q0) >= alpha) {
			return;
		}
		int p1 = pl[q0i - 2 * step] & 0xFF;
		if (Math.abs(p1 - p0) >= beta) {
			return;
		}
		int q1 = pl[q0i + step] & 0xFF;
		if (Math.abs(q1 - q0) >= beta) {
			return;
		}
		if (bs < 4) {
			// Chroma always uses tc0 + 1 and changes only p0 and q0.
			int tc = tc0Row[bs - 1] + 1;
			int delta = clip3(-tc, tc, (((q0 - p0) << 2) + (p1 - q1) + 4) >> 3);
			pl[q0i - step] = Picture.clip(p0 + delta);
			pl[q0i] = Picture.clip(q0 - delta);
		} else {
			pl[q0i - step] = (byte) ((2 * p1 + p0 + q1 + 2) >> 2);
			pl[q0i] = (byte) ((2 * q1 + q0 + p1 + 2) >> 2);
		}
	}

	private static int clip3(int lo, int hi, int v) {
		return v < lo ? lo : v > hi ? hi : v;
	}
}
