package de.synetra.propwash.server;

/**
 * Blockierte Chunks im Umfeld einer Position: eine Zelle ist blockiert, wenn
 * in ihrem 3x3-Umfeld ein fehlender Chunk liegt. 13x13 Zellen, also 169 Bits -
 * passt in drei Longs.
 */
public record EdgeMask(int centerX, int centerZ, long low, long mid, long high) {

	/** Radius der Maske um die Position [Chunks]. */
	public static final int RADIUS = 6;
	/**
	 * SIDE = 13, so indices run from 0 to 168 and the high word uses only bits 0 to 40.
	 */
	public static final int SIDE = RADIUS * 2 + 1;
	public static final EdgeMask NONE = new EdgeMask(0, 0, 0, 0, 0);

	/**
	 * Scannt das Quadrat um die Position, einen Chunk breiter als die Maske,
	 * und markiert jede Zelle, deren 3x3-Umfeld einen fehlenden Chunk enthält.
	 */
	public static EdgeMask scan(GeneratedArea.Lookup lookup, int centerX, int centerZ) {
		// One extra ring around the mask, 15 x 15 in total, so the 3x3 window of every border cell
		// can be read.
		int stateSide = SIDE + 2;
		boolean[] missing = new boolean[stateSide * stateSide];
		for (int dz = -RADIUS - 1; dz <= RADIUS + 1; dz++) {
			for (int dx = -RADIUS - 1; dx <= RADIUS + 1; dx++) {
				int stateIndex = (dz + RADIUS + 1) * stateSide + dx + RADIUS + 1;
				// Only MISSING blocks cells; UNKNOWN chunks leave their cells free.
				missing[stateIndex] = lookup.status(centerX + dx, centerZ + dz) == GeneratedArea.Status.MISSING;
			}
		}

		long[] words = new long[3];
		for (int dz = -RADIUS; dz <= RADIUS; dz++) {
			for (int dx = -RADIUS; dx <= RADIUS; dx++) {
				boolean blocked = false;
				for (int wz = -1; wz <= 1 && !blocked; wz++) {
					for (int wx = -1; wx <= 1 && !blocked; wx++) {
						int stateIndex = (dz + wz + RADIUS + 1) * stateSide + dx + wx + RADIUS + 1;
						blocked = missing[stateIndex];
					}
				}
				if (blocked) {
					int i = index(dx, dz);
					// Example: the corner dx = dz = 6 has index 12 * 13 + 12 = 168, which is word
					// 2, bit 40.
					words[i >>> 6] |= 1L << (i & 63);
				}
			}
		}
		return new EdgeMask(centerX, centerZ, words[0], words[1], words[2]);
	}

	private static int index(int dx, int dz) {
		return (dz + RADIUS) * SIDE + (dx + RADIUS);
	}

	/** Gibt es überhaupt blockierte Zellen? */
	public boolean any() {
		return low != 0 || mid != 0 || high != 0;
	}

	/** Absolute Prüfung. Außerhalb der Maske: nie blockiert. */
	public boolean blocked(int chunkX, int chunkZ) {
		int dx = chunkX - centerX;
		int dz = chunkZ - centerZ;
		if (Math.abs(dx) > RADIUS || Math.abs(dz) > RADIUS) {
			return false;
		}
		int i = index(dx, dz);
		long word = switch (i >>> 6) {
			case 0 -> low;
			case 1 -> mid;
			default -> high;
		};
		return (word & (1L << (i & 63))) != 0;
	}

	public int count() {
		return Long.bitCount(low) + Long.bitCount(mid) + Long.bitCount(high);
	}
}
