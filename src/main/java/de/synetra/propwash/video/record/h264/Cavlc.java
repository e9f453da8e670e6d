package de.synetra.propwash.video.record.h264;

/**
 * CAVLC residual block writer (baseline profile entropy coding).
 */
final class Cavlc {

	/** Maximum level magnitude. */
	static final int MAX_LEVEL = 2047;

	static final int CHROMA_DC = -1;

	/**
	 * These are scratch arrays reused on every call, so one instance must not be used by two
	 * threads at once.
	 */
	private final int[] levels = new int[16];
	private final int[] runs = new int[16];

	/**
	 * Writes one residual block.
	 *
	 * @param out    the bit sink
	 * @param coeffs coefficients, block order
	 * @param first  index of the first coefficient
	 * @param total  number of coefficients
	 * @param nC     predicted non-zero count, or {@link #CHROMA_DC} for the 2x2 chroma DC block
	 * @return the number of non-zero coefficients (TotalCoeff)
	 */
	int write(BitWriter out, int[] coeffs, int first, int total, int nC) {
		int nnz = 0;
		int highest = -1;
		int lastNonZero = -1;

		// Scans from the highest index down, so levels[0] is the highest-frequency non-zero
		// coefficient. runs[k] is the zero count between level k and the next lower non-zero
		// coefficient.
		for (int i = total - 1; i >= 0; i--) {
			int v = coeffs[first + i];
			if (v != 0) {
				if (highest < 0) {
					highest = i;
				} else {
					runs[nnz - 1] = lastNonZero - i - 1;
				}
				levels[nnz] = v;
				lastNonZero = i;
				nnz++;
			}
		}

		int t1 = 0;
		// Counts at most three consecutive ±1 values starting at the high-frequency end.
		for (int i = 0; i < nnz && i < 3; i++) {
			int v = levels[i];
			if (v == 1 || v == -1) {
				t1++;
			} else {
				break;
			}
		}

		// This is the token table index. For example, 5 coefficients with 2 trailing ones gives
		// 22.
		int code = nnz * 4 + t1;
		if (nC == CHROMA_DC) {
			out.bits(H264Tables.CHROMA_DC_COEFF_TOKEN_BITS[code], H264Tables.CHROMA_DC_COEFF_TOKEN_LEN[code]);
		} else {
			int table;
			// nC picks the table: 0–1, 2–3, 4–7, or 8 and up.
			if (nC < 2) {
				table = 0;
			} else if (nC < 4) {
				table = 1;
			} else if (nC < 8) {
				table = 2;
			} else {
				table = 3;
			}
			out.bits(H264Tables.COEFF_TOKEN_BITS[table][code], H264Tables.COEFF_TOKEN_LEN[table][code]);
		}

		if (nnz == 0) {
			return 0;
		}

		for (int i = 0; i < t1; i++) {
			out.bits(levels[i] < 0 ? 1 : 0, 1);
		}

		// Remaining levels, high frequency to low.
		int suffix = (nnz > 10 && t1 < 3) ? 1 : 0;
		for (int i = t1; i < nnz; i++) {
			int v = levels[i];
			int code2 = v > 0 ? 2 * v - 2 : -2 * v - 1;
			// With fewer than three trailing ones, the first remaining level cannot be ±1, so its
			// code is shifted down by 2.
			if (i == t1 && t1 < 3) {
				code2 -= 2;
			}
			if (suffix == 0) {
				if (code2 < 14) {
					out.bits(1, code2 + 1);
				} else if (code2 < 30) {
					out.bits(1, 15);
					out.bits(code2 - 14, 4);
				} else {
					out.bits(1, 16);
					out.bits(code2 - 30, 12);
				}
			} else if (code2 < (15 << suffix)) {
				out.bits(1, (code2 >> suffix) + 1);
				out.bits(code2 & ((1 << suffix) - 1), suffix);
			} else {
				out.bits(1, 16);
				out.bits(code2 - (15 << suffix), 12);
			}
			if (suffix == 0) {
				suffix = 1;
			}
			int abs = Math.abs(v);
			// The suffix length grows after a level whose magnitude exceeds 3<<(suffix-1), capped
			// at 6.
			if (abs > (3 << (suffix - 1)) && suffix < 6) {
				suffix++;
			}
		}

		// This counts zeros below the highest non-zero coefficient. For example, highest index 5
		// with 3 non-zero coefficients gives 3.
		int totalZeros = highest + 1 - nnz;
		// A full block implies zero total zeros, so nothing is written.
		if (nnz < total) {
			if (nC == CHROMA_DC) {
				out.bits(H264Tables.CHROMA_DC_TOTAL_ZEROS_BITS[nnz - 1][totalZeros],
						H264Tables.CHROMA_DC_TOTAL_ZEROS_LEN[nnz - 1][totalZeros]);
			} else {
				out.bits(H264Tables.TOTAL_ZEROS_BITS[nnz - 1][totalZeros],
						H264Tables.TOTAL_ZEROS_LEN[nnz - 1][totalZeros]);
			}
		}

		int zerosLeft = totalZeros;
		// The last run is never written, and writing stops once zerosLeft is 0 because every later
		// run must then be 0.
		for (int i = 0; i < nnz - 1 && zerosLeft > 0; i++) {
			int run = runs[i];
			// All zerosLeft values of 7 or more share the last run_before table.
			int table = Math.min(zerosLeft, 7) - 1;
			out.bits(H264Tables.RUN_BEFORE_BITS[table][run], H264Tables.RUN_BEFORE_LEN[table][run]);
			zerosLeft -= run;
		}

		return nnz;
	}

	/** Predicts nC from two neighbouring non-zero counts. */
	static int nC(boolean availA, int a, boolean availB, int b) {
		if (availA && availB) {
			// Takes the rounded average. For example, 3 and 4 gives 4.
			return (a + b + 1) >> 1;
		}
		if (availA) {
			return a;
		}
		if (availB) {
			return b;
		}
		return 0;
	}
}
