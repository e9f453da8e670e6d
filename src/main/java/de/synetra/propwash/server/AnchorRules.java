package de.synetra.propwash.server;

/**
 * The anchoring decision as a pure function of what the server knows at tick
 * time.
 *
 * <p>It decides, in order: nothing without the pilot on the same level,
 * nothing in a protected area, the full anchor for the setting "unlimited"
 * (unless "generated chunks only" is on and the drone's own chunk is missing),
 * and otherwise a stream limited to the flight range.
 */
public final class AnchorRules {

	/** Ticket radius around the drone [chunks]. */
	public static final int DRONE_TICKET_RADIUS = 2;

	/** Ticket radius around the pilot [chunks]; a view ticket must be larger to be issued. */
	public static final int PILOT_TICKET_RADIUS = 2;

	/** Lower bound of the flight range derived from the viewing distance [blocks]. */
	public static final double MIN_LIMITED_RANGE = 24.0;

	/** Slack between the flight range and the measured distance before the drone is released [blocks]. */
	public static final double RELEASE_TOLERANCE = 2.0;

	public enum Decision {
		/** Pilot and drone not on the same level: there is nothing to keep. */
		DETACHED,
		/** Limited range, drone within reach: drone ticket only. */
		LIMITED,
		/** Unlimited range: tickets cover the full viewing distance. */
		ANCHOR,
		/** Beyond the range limit: release. */
		RELEASE_TOO_FAR,
		/** "Generated chunks only" and the drone's chunk is missing: release. */
		RELEASE_UNEXPLORED,
		/** Inside a protected area: release. */
		RELEASE_PROTECTED;

		/**
		 * DETACHED and the two ticket decisions return false here; only the three RELEASE values
		 * count as a release.
		 */
		public boolean releases() {
			return this == RELEASE_TOO_FAR || this == RELEASE_UNEXPLORED || this == RELEASE_PROTECTED;
		}
	}

	/**
	 * Everything the decision needs. It receives the result of a scan and does
	 * no scanning itself.
	 */
	public record Situation(
		/** Pilot and drone on the same level. */
		boolean sameLevel,
		/** Whether the range setting is "unlimited". */
		boolean unlimitedRange,
		/** Measured pilot-drone distance [blocks]. */
		double distance,
		/** Flight range in force [blocks]. */
		double limitedRange,
		/** Whether the "generated chunks only" setting is on. */
		boolean onlyGeneratedChunks,
		/** Scan result around the drone position. */
		GeneratedArea.Scan area,
		/** Whether a protected area applies. */
		boolean protectedArea
	) {}

	private AnchorRules() {}

	/**
	 * The checks run in the order of the class description. The level check comes first, so a
	 * drone on another level is DETACHED even inside a protected area.
	 */
	public static Decision decide(Situation situation) {
		if (!situation.sameLevel()) {
			return Decision.DETACHED;
		}
		// Protection has priority: nothing is anchored there, even if unlimited and generated is set.
		if (situation.protectedArea()) {
			return Decision.RELEASE_PROTECTED;
		}
		if (situation.unlimitedRange()) {
			// "Unlimited, generated chunks only" ends where the drone's own chunk is missing.
			if (situation.onlyGeneratedChunks() && situation.area().missingWithin(0)) {
				return Decision.RELEASE_UNEXPLORED;
			}
			return Decision.ANCHOR;
		}
		// Written as a negation so that a NaN distance also counts as too far. With a range of 64
		// the drone is released beyond 66 blocks.
		if (!(situation.distance() <= situation.limitedRange() + RELEASE_TOLERANCE)) {
			return Decision.RELEASE_TOO_FAR;
		}
		return Decision.LIMITED;
	}

	/**
	 * The flight range actually in force: the range tracked by the player's
	 * viewing distance (at least {@link #MIN_LIMITED_RANGE}), capped by the
	 * configured value - the smaller of both wins.
	 */
	public static double limitedRange(double configuredRange, int playerViewDistance) {
		// Example: view distance 10 gives (10 - 1) * 16 = 144 blocks, and view distance 2 gives
		// 16, which is raised to 24. A configured 64 then yields 64 and 24.
		double tracked = Math.max(MIN_LIMITED_RANGE, (playerViewDistance - 1) * 16.0);
		return Math.min(configuredRange, tracked);
	}

	/**
	 * Ticket extent around the drone, only for {@link Decision#ANCHOR} and
	 * {@link Decision#LIMITED}. With "generated chunks only" the ticket also
	 * requires the area within {@link #DRONE_TICKET_RADIUS} to be generated.
	 * -1 = no ticket.
	 */
	public static int droneTicketRadius(Decision decision, GeneratedArea.Scan area, boolean onlyGeneratedChunks) {
		if (decision != Decision.ANCHOR && decision != Decision.LIMITED) {
			return -1; // DETACHED, protection, fence or range: no ticket for the drone
		}
		// An UNKNOWN chunk within the radius also denies the ticket, because generatedRadius stops
		// before the first unclassified ring.
		if (onlyGeneratedChunks && !area.generatedWithin(DRONE_TICKET_RADIUS)) {
			return -1; // outside the fence: no ticket either
		}
		return DRONE_TICKET_RADIUS;
	}

	/**
	 * View ticket radius, only with the full anchor. With "generated chunks
	 * only" it is clamped to the generated radius and dropped unless it stays
	 * larger than {@link #PILOT_TICKET_RADIUS}. -1 = no ticket.
	 */
	public static int viewTicketRadius(Decision decision, int viewDistance, GeneratedArea.Scan area, boolean onlyGeneratedChunks) {
		if (decision != Decision.ANCHOR) {
			return -1; // only the full anchor gets a view ticket
		}
		int wanted = StreamBudget.viewTicketRadius(viewDistance);
		if (!onlyGeneratedChunks) {
			return wanted;
		}
		int allowed = Math.min(wanted, area.generatedRadius());
		// Example: a generated radius of 2 gives -1. A generated radius of 3 gives 3 if the wanted
		// radius is at least 3.
		return allowed > PILOT_TICKET_RADIUS ? allowed : -1;
	}
}
