package de.synetra.propwash.server;

/** Chunk cost arithmetic for the views streamed around drones. */
public final class StreamBudget {
	public static final int MIN_VIEW_DISTANCE = 2;
	public static final int MAX_VIEW_DISTANCE = 32;

	/** Extra ticket radius beyond the view distance. */
	public static final int TICKET_MARGIN = 2;

	private StreamBudget() {
	}

	/** The ticket radius for a view distance, {@link #TICKET_MARGIN} chunks past it. */
	public static int viewTicketRadius(int viewDistance) {
		return viewDistance + TICKET_MARGIN;
	}

	/** Chunks in the square covered by the view's ticket radius. */
	public static int cost(int viewDistance) {
		// A view distance of 2 gives a radius of 4, so 9 * 9 = 81 chunks. A distance of 12 gives
		// 841, and 32 gives 69 * 69 = 4761.
		int side = 2 * viewTicketRadius(viewDistance) + 1;
		return side * side;
	}

	/** What a pilot may actually see, after the server ceiling, their own setting, and the configured ceiling. */
	public static int wantedViewDistance(int requestedViewDistance, int serverViewDistance, int configuredViewDistance) {
		int server = clamp(serverViewDistance, MIN_VIEW_DISTANCE, MAX_VIEW_DISTANCE);
		int player = clamp(requestedViewDistance, MIN_VIEW_DISTANCE, server);
		// A configured ceiling below the minimum is lifted to 2. For example, requested 20, server
		// 10 and configured 12 give 10.
		return clamp(Math.min(player, configuredViewDistance), MIN_VIEW_DISTANCE, MAX_VIEW_DISTANCE);
	}

	/**
	 * Shares a chunk budget between viewers as evenly as it allows.
	 *
	 * <p>The minimum is always granted, even when the budget does not cover it. Any leftover budget raises the
	 * smallest allocation that is still below its wish.</p>
	 */
	public static int[] allocate(int[] wanted, int budget) {
		int viewers = wanted.length;
		int[] result = new int[viewers];
		// A long is used so that summing many minimum costs cannot overflow.
		long used = 0L;
		for (int i = 0; i < viewers; i++) {
			result[i] = MIN_VIEW_DISTANCE;
			used += cost(MIN_VIEW_DISTANCE);
		}

		// This is negative when the minimums already exceed the budget, and then the loop is
		// skipped.
		long remaining = budget - used;
		while (remaining > 0L) {
			int pick = -1;
			for (int i = 0; i < viewers; i++) {
				// The strict < means ties go to the lowest index.
				if (result[i] < clamp(wanted[i], MIN_VIEW_DISTANCE, MAX_VIEW_DISTANCE)
						&& (pick < 0 || result[i] < result[pick])) {
					pick = i;
				}
			}

			if (pick < 0) {
				break;
			}

			// Going from 2 to 3, for example, costs 11^2 - 9^2 = 121 - 81 = 40 chunks.
			long extra = cost(result[pick] + 1) - cost(result[pick]);
			// The smallest eligible allocation is the cheapest to raise, so if it does not fit, no
			// other raise fits either.
			if (extra > remaining) {
				break;
			}

			result[pick]++;
			remaining -= extra;
		}

		return result;
	}

	/** Total chunks of a list of allocations. */
	public static long totalCost(int[] viewDistances) {
		long total = 0L;
		for (int d : viewDistances) {
			total += cost(d);
		}

		return total;
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
