package de.synetra.propwash.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Deckt die erzeugten Chunks um einen Mittelpunkt mit möglichst großen
 * Quadraten ab. Ein Chunk zählt nur, wenn sein gesamter 3x3-Block erzeugt ist.
 * Gerade Kantenlängen werden auf die nächste ungerade gesenkt, sodass jedes
 * Quadrat einen Mittelchunk hat. Sind es mehr als {@link #MAX_SQUARES}, bleiben
 * die dem Mittelpunkt nächsten.
 */
public final class GeneratedCover {

	public static final int MAX_SQUARES = 256;

	/** Wie weit [Zellen] nach einem größeren, überdeckenden Quadrat gesucht wird. */
	private static final int SEARCH = 16;

	private GeneratedCover() {}

	public static List<Square> cover(GeneratedArea.Lookup lookup, int centerX, int centerZ, int radius) {
		// Radius 1 leaves a 1x1 interior: only the centre chunk.
		if (radius < 1) {
			return List.of();
		}
		int diameter = radius * 2 + 1;
		boolean[] generated = new boolean[diameter * diameter];
		for (int dz = 0; dz < diameter; dz++) {
			for (int dx = 0; dx < diameter; dx++) {
				generated[dz * diameter + dx] = lookup.status(centerX - radius + dx, centerZ - radius + dz) == GeneratedArea.Status.GENERATED;
			}
		}

		// The interior is one ring smaller so that every interior cell's 3x3 block lies inside the
		// sampled grid. Example: radius 4 gives a 9x9 grid and a 7x7 interior.
		int interiorRadius = radius - 1;
		int interiorDiameter = interiorRadius * 2 + 1;
		int originX = centerX - interiorRadius;
		int originZ = centerZ - interiorRadius;
		boolean[] complete3x3 = new boolean[interiorDiameter * interiorDiameter];
		for (int dz = 0; dz < interiorDiameter; dz++) {
			for (int dx = 0; dx < interiorDiameter; dx++) {
				boolean all = true;
				for (int oz = 0; oz <= 2 && all; oz++) {
					for (int ox = 0; ox <= 2 && all; ox++) {
						// Interior cell dx maps to grid cell dx + 1, so offsets 0 to 2 cover its
						// 3x3 block.
						all = generated[(dz + oz) * diameter + dx + ox];
					}
				}
				complete3x3[dz * interiorDiameter + dx] = all;
			}
		}

		// Kantenlänge des größten vollständigen Quadrats mit linker oberer Ecke an jeder Zelle.
		int[] maximumSide = new int[interiorDiameter * interiorDiameter];
		// Runs from the bottom right so that the right, lower and diagonal neighbours are already
		// known. The side is 1 + their minimum, e.g. 2, 3 and 2 give 3. Squares extend toward +x
		// and +z from their corner.
		for (int z = interiorDiameter - 1; z >= 0; z--) {
			for (int x = interiorDiameter - 1; x >= 0; x--) {
				int index = z * interiorDiameter + x;
				if (!complete3x3[index]) {
					continue;
				}
				if (x == interiorDiameter - 1 || z == interiorDiameter - 1) {
					maximumSide[index] = 1;
					continue;
				}
				int neighbourhood = Math.min(maximumSide[index + 1], Math.min(maximumSide[index + interiorDiameter], maximumSide[index + interiorDiameter + 1]));
				maximumSide[index] = neighbourhood + 1;
			}
		}

		boolean[] covered = new boolean[interiorDiameter * interiorDiameter];
		List<Square> squares = new ArrayList<>();
		for (int z = 0; z < interiorDiameter; z++) {
			for (int x = 0; x < interiorDiameter; x++) {
				int index = z * interiorDiameter + x;
				if (!complete3x3[index] || covered[index]) {
					continue;
				}

				int bestSide = 1;
				int bestX = x;
				int bestZ = z;
				// Looks back up to SEARCH cells for a larger square that still contains (x, z).
				// The candidate side must exceed the offset in both axes.
				for (int originSearchZ = z; originSearchZ >= Math.max(0, z - SEARCH); originSearchZ--) {
					for (int originSearchX = x; originSearchX >= Math.max(0, x - SEARCH); originSearchX--) {
						// Even sides are lowered: 4 becomes 3, and 0 becomes -1, which never wins.
						int candidate = odd(maximumSide[originSearchZ * interiorDiameter + originSearchX]);
						if (candidate > bestSide && candidate > Math.max(x - originSearchX, z - originSearchZ)) {
							bestSide = candidate;
							bestX = originSearchX;
							bestZ = originSearchZ;
						}
					}
				}
				// Cells that are already covered are not checked here, so squares may overlap.
				for (int dz = 0; dz < bestSide; dz++) {
					for (int dx = 0; dx < bestSide; dx++) {
						covered[(bestZ + dz) * interiorDiameter + bestX + dx] = true;
					}
				}
				int local = (bestSide - 1) / 2;
				// The radius is one larger than the half-side, because the margin required by the
				// 3x3 rule is generated too. Example: side 3 gives radius 2, a 5x5 square whose
				// inner 3x3 is what ticks() reports.
				squares.add(new Square(originX + bestX + local, originZ + bestZ + local, local + 1));
			}
		}
		if (squares.size() > MAX_SQUARES) {
			// Zu viele Quadrate: nur die dem Zentrum nächsten behalten.
			squares.sort(Comparator.comparingLong(square -> square.distanceSquared(centerX, centerZ)));
			return List.copyOf(squares.subList(0, MAX_SQUARES));
		}
		return List.copyOf(squares);
	}

	private static int odd(int side) {
		return (side & 1) == 0 ? side - 1 : side;
	}

	/** Ob der 3x3-Block um den Chunk vollständig erzeugt ist. */
	public static boolean interior(GeneratedArea.Lookup lookup, int chunkX, int chunkZ) {
		for (int dz = -1; dz <= 1; dz++) {
			for (int dx = -1; dx <= 1; dx++) {
				// UNKNOWN counts as not generated.
				if (lookup.status(chunkX + dx, chunkZ + dz) != GeneratedArea.Status.GENERATED) {
					return false;
				}
			}
		}
		return true;
	}

	public static int coveredChunks(List<Square> squares) {
		int total = 0;
		for (Square square : squares) {
			int side = square.radius() * 2 + 1;
			// Overlapping squares are counted more than once.
			total += side * side;
		}
		return total;
	}

	public record Square(int centerX, int centerZ, int radius) {
		public boolean contains(int chunkX, int chunkZ) {
			return Math.abs(chunkX - centerX) <= radius && Math.abs(chunkZ - centerZ) <= radius;
		}

		/** Das Innere des Quadrats ohne den äußersten Ring. */
		public boolean ticks(int chunkX, int chunkZ) {
			return Math.abs(chunkX - centerX) < radius && Math.abs(chunkZ - centerZ) < radius;
		}

		long distanceSquared(int chunkX, int chunkZ) {
			long dx = centerX - chunkX;
			long dz = centerZ - chunkZ;
			return dx * dx + dz * dz;
		}
	}
}
