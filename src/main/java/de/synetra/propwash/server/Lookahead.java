package de.synetra.propwash.server;

/**
 * Estimates where a flight is heading from successive positions, and turns that into a chunk
 * anchor centre and radius ahead of the drone.
 *
 * <p>Everything is {@code double}-based so it can run without a live level.
 */
public final class Lookahead {

	/** How far ahead the anchor should sit, as seconds of travel at the current speed. */
	public static final double SECONDS = 4.0;

	/** Below this speed, in blocks per second, no lookahead anchor is placed. */
	public static final double MIN_SPEED = 3.0;

	/** Weight of each new per-tick step in the smoothed velocity. */
	public static final double SMOOTHING = 0.3;

	/** Any single step further than this is treated as a teleport and discards the velocity. */
	public static final double TELEPORT_PER_TICK = 3.0 * 16.0;

	/** Smallest anchor radius, in chunks. */
	public static final int MIN_RADIUS = 3;

	private double lastX;
	private double lastZ;
	private double velocityX;
	private double velocityZ;
	private boolean tracking;

	/** Fold in a position; non-finite positions are ignored. */
	public void track(double x, double z) {
		if (!Double.isFinite(x) || !Double.isFinite(z)) {
			return;
		}
		if (tracking) {
			double dx = x - lastX;
			double dz = z - lastZ;
			// Squared lengths avoid a square root. The limit is 48 blocks, three chunks, in one
			// tick.
			if (dx * dx + dz * dz > TELEPORT_PER_TICK * TELEPORT_PER_TICK) {
				// A discontinuity, not motion: the old velocity no longer applies.
				velocityX = 0;
				velocityZ = 0;
			} else {
				// Exponential moving average of the per-tick step.
				velocityX += SMOOTHING * (dx - velocityX);
				velocityZ += SMOOTHING * (dz - velocityZ);
			}
		}
		// Updated even after a teleport, so the next step is measured from the new spot.
		lastX = x;
		lastZ = z;
		tracking = true;
	}

	/** No reference position, so there is no velocity to trust. */
	public void reset() {
		tracking = false;
		velocityX = 0;
		velocityZ = 0;
	}

	/** Smoothed speed in blocks per second. */
	public double speedPerSecond() {
		// A per-tick step times 20 ticks per second: 0.5 blocks per tick gives 10 blocks per
		// second.
		return Math.sqrt(velocityX * velocityX + velocityZ * velocityZ) * 20.0;
	}

	public double velocityX() {
		return velocityX;
	}

	public double velocityZ() {
		return velocityZ;
	}

	/**
	 * Chunks ahead of the drone to place the anchor, or {@code 0} below {@link #MIN_SPEED} or
	 * without a view distance. Capped at twice the view distance.
	 */
	public static int aheadChunks(double speedPerSecond, int viewDistance) {
		if (speedPerSecond < MIN_SPEED || viewDistance <= 0) {
			return 0;
		}
		// Example: 20 blocks per second times 4 seconds over 16 gives 5 chunks. With view distance
		// 2 the cap is 4.
		double wanted = speedPerSecond * SECONDS / 16.0;
		double ceiling = 2.0 * viewDistance;
		return (int) Math.round(Math.min(wanted, ceiling));
	}

	/**
	 * Hold the lead distance steady: a change of at most one chunk keeps the previous value.
	 */
	public static int stable(int previousChunks, int wantedChunks) {
		if (wantedChunks <= 0) {
			return 0;
		}
		// Example: previous 5, wanted 6 keeps 5, and wanted 7 gives 7. A previous of 0 always
		// takes the wanted value.
		return previousChunks > 0 && Math.abs(wantedChunks - previousChunks) <= 1
				? previousChunks
				: wantedChunks;
	}

	/** Whether the wanted centre is within one chunk of the previous one on both axes. */
	public static boolean keepCenter(long previous, long wanted) {
		return Math.abs(unpackX(previous) - unpackX(wanted)) <= 1
				&& Math.abs(unpackZ(previous) - unpackZ(wanted)) <= 1;
	}

	/** The square radius to place, or {@code -1} for no anchor. */
	public static int radius(int viewDistance, int aheadChunks) {
		if (aheadChunks <= 0) {
			return -1;
		}
		// Shrink by half the lead distance, never below MIN_RADIUS.
		int grown = (aheadChunks + 1) / 2;
		return Math.max(MIN_RADIUS, StreamBudget.viewTicketRadius(viewDistance) - grown);
	}

	/** The anchor chunk, packed as {@code x | z << 32}. */
	public static long center(double x, double z, double velocityX, double velocityZ, int aheadChunks) {
		double speed = Math.sqrt(velocityX * velocityX + velocityZ * velocityZ);
		double reach = aheadChunks * 16.0;
		// Offset along the direction of travel; without a direction, stay on the drone.
		double centerX = speed > 1.0e-9 && aheadChunks > 0
				? x + velocityX / speed * reach
				: x;
		double centerZ = speed > 1.0e-9 && aheadChunks > 0
				? z + velocityZ / speed * reach
				: z;
		// Flooring before floorDiv puts negative positions in the chunk containing them: x = -0.5
		// gives chunk -1, not 0.
		return pack(Math.floorDiv((long) Math.floor(centerX), 16L),
				Math.floorDiv((long) Math.floor(centerZ), 16L));
	}

	public static long pack(long chunkX, long chunkZ) {
		// Only the low 32 bits of each coordinate survive. unpackX and unpackZ restore values in
		// int range.
		return (chunkX & 0xFFFFFFFFL) | ((chunkZ & 0xFFFFFFFFL) << 32);
	}

	public static int unpackX(long packed) {
		return (int) packed;
	}

	public static int unpackZ(long packed) {
		// The unsigned shift followed by the int cast restores z's sign from its 32 bits.
		return (int) (packed >>> 32);
	}
}
