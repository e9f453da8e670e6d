/*
 * Finds the enclosed open pocket that a freeform gate spans, working only with integers and a
 * Probe callback that classifies each block. aim picks the fill plane and seed from a click. fill
 * floods that plane breadth-first into a FreeformRegion bitmap with its bounding box. check
 * re-probes a stored region to count blocked cells, leaking edges and unloaded cells.
 */
package de.synetra.propwash.race;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Plane-constrained 4-connected flood fill for freeform gates, independent from Minecraft value types. */
public final class FreeformFill {
	public static final int MIN_LIMIT = 1;
	public static final int MAX_LIMIT = 64;
	public static final int MAX_PROBE = 128;

	public enum Cell { OPEN, SOLID, UNLOADED, OUTSIDE }

	public enum Status { OK, START_BLOCKED, OPEN, TOO_BIG, UNLOADED }

	@FunctionalInterface
	public interface Probe { Cell at(int x, int y, int z); }

	public record Result(Status status, @Nullable FreeformRegion region, int axis, int plane, int minA, int minB,
			int width, int height, int limit) {
		public boolean ok() { return status == Status.OK && region != null; }

		/** Centre of the result's bounding box in world coordinates. */
		public double anchorX() { return FreeformFill.anchor(this, 0); }

		public double anchorY() { return FreeformFill.anchor(this, 1); }

		public double anchorZ() { return FreeformFill.anchor(this, 2); }
	}

	/** Plane axis, facing variant (0 positive, 1 negative) and seed block of a fill. */
	public record Aim(int axis, int variant, int seedX, int seedY, int seedZ) {
		public int sign() { return variant == 0 ? 1 : -1; }
	}

	/**
	 * intact ignores unknown, so a region that is only partly unloaded still counts as intact.
	 */
	public record Integrity(int blockedCells, int openEdges, int unknown) {
		public static final Integrity INTACT = new Integrity(0, 0, 0);
		public boolean intact() { return blockedCells == 0 && openEdges == 0; }
	}

	private FreeformFill() {}

	public static int probeLimit(int limit) {
		int valid = Math.clamp(limit, MIN_LIMIT, MAX_LIMIT);
		// How far a fill may spread before the plane counts as open: limit 16 gives max(18, 40) =
		// 40, and limit 64 gives 136, which is capped at 128.
		return Math.min(MAX_PROBE, Math.max(valid + 2, valid * 2 + 8));
	}

	public static int coordinate(int axis, int x, int y, int z) {
		return axis == 0 ? x : axis == 1 ? y : z;
	}

	private static double anchor(Result result, int component) {
		if (component == result.axis) {
			// The plane axis takes the block centre; along a, minA 10 and width 3 give 11.5, the
			// centre of cells 10 to 12.
			return result.plane + 0.5;
		}
		if (component == FreeformRegion.aAxis(result.axis)) {
			return result.minA + result.width * 0.5;
		}
		return result.minB + result.height * 0.5;
	}

	public static Aim aim(int clickedX, int clickedY, int clickedZ, int faceX, int faceY, int faceZ,
			boolean clickedOpen, double lookX, double lookY, double lookZ, boolean reverse) {
		// A solid block clicked on a side face excludes X or Z; a top or bottom face, or an open
		// clicked block, excludes Y. The seed is the clicked block when it is open, else the
		// neighbour across the face.
		int faceAxis = !clickedOpen && faceY == 0 ? (faceX != 0 ? 0 : 2) : 1;
		int seedX = clickedOpen ? clickedX : clickedX + faceX;
		int seedY = clickedOpen ? clickedY : clickedY + faceY;
		int seedZ = clickedOpen ? clickedZ : clickedZ + faceZ;
		double[] look = {lookX, lookY, lookZ};
		int best = -1;
		// Equal magnitudes choose X, then Z, then Y; the epsilon keeps this stable for exact corners.
		for (int axis : new int[] {0, 2, 1}) {
			if (axis != faceAxis && (best < 0 || Math.abs(look[axis]) > Math.abs(look[best]) + 1.0E-9)) {
				best = axis;
			}
		}
		// Example: on the top face of a solid block, look (0.3, -0.9, -0.5) excludes Y and picks Z
		// because 0.5 > 0.3; negative Z gives variant 1, or 0 when reversed.
		boolean positive = look[best] >= 0.0;
		if (reverse) {
			positive = !positive;
		}
		return new Aim(best, positive ? 0 : 1, seedX, seedY, seedZ);
	}

	public static Cell cell(Probe probe, int axis, int plane, int a, int b) {
		return switch (axis) {
			case 0 -> probe.at(plane, b, a);
			case 1 -> probe.at(a, plane, b);
			default -> probe.at(a, b, plane);
		};
	}

	/**
	 * Flood-fills the open cells in the plane through the seed. Reports OPEN when the fill reaches an outside
	 * cell or grows past the probe limit, and TOO_BIG when the enclosed region exceeds the size limit.
	 */
	public static Result fill(Probe probe, int axis, int seedX, int seedY, int seedZ, int limit) {
		int valid = Math.clamp(limit, MIN_LIMIT, MAX_LIMIT);
		int plane = coordinate(axis, seedX, seedY, seedZ);
		int seedA = coordinate(FreeformRegion.aAxis(axis), seedX, seedY, seedZ);
		int seedB = coordinate(FreeformRegion.bAxis(axis), seedX, seedY, seedZ);
		Cell first = cell(probe, axis, plane, seedA, seedB);
		if (first == Cell.UNLOADED) {
			return new Result(Status.UNLOADED, null, axis, plane, seedA, seedB, 1, 1, valid);
		}
		// Only an OPEN seed starts a fill; a SOLID or OUTSIDE seed is START_BLOCKED.
		if (first != Cell.OPEN) {
			return new Result(Status.START_BLOCKED, null, axis, plane, seedA, seedB, 1, 1, valid);
		}
		int probeLimit = probeLimit(valid);
		Set<Long> visited = new HashSet<>();
		ArrayDeque<long[]> queue = new ArrayDeque<>();
		visited.add(key(seedA, seedB));
		queue.add(new long[] {seedA, seedB});
		int minA = seedA; int maxA = seedA; int minB = seedB; int maxB = seedB;
		boolean unloaded = false;
		while (!queue.isEmpty()) {
			long[] at = queue.poll();
			int a = (int) at[0]; int b = (int) at[1];
			for (int dir = 0; dir < 4; dir++) {
				int na = a + (dir == 0 ? -1 : dir == 1 ? 1 : 0);
				int nb = b + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
				long k = key(na, nb);
				if (visited.contains(k)) {
					continue;
				}
				Cell next = cell(probe, axis, plane, na, nb);
				// Solid neighbours are never marked visited, so other cells may probe them again;
				// they only bound the region.
				if (next == Cell.SOLID) {
					continue;
				}
				// Crossing the height range or world border means the pocket is not enclosed, so
				// the fill stops with the box grown so far.
				if (next == Cell.OUTSIDE) {
					return new Result(Status.OPEN, null, axis, plane, minA, minB, maxA - minA + 1,
							maxB - minB + 1, valid);
				}
				// Unloaded cells don't stop the fill; the rest is still explored and UNLOADED is
				// reported at the end.
				if (next == Cell.UNLOADED) {
					unloaded = true;
					continue;
				}
				visited.add(k);
				minA = Math.min(minA, na); maxA = Math.max(maxA, na);
				minB = Math.min(minB, nb); maxB = Math.max(maxB, nb);
				// With limit 8 the probe limit is 24, so an open sky plane stops as OPEN at span
				// 25, while an enclosed 10-wide pocket finishes and becomes TOO_BIG.
				if (maxA - minA + 1 > probeLimit || maxB - minB + 1 > probeLimit) {
					return new Result(Status.OPEN, null, axis, plane, minA, minB, maxA - minA + 1,
							maxB - minB + 1, valid);
				}
				queue.add(new long[] {na, nb});
			}
		}
		int width = maxA - minA + 1;
		int height = maxB - minB + 1;
		if (unloaded) {
			return new Result(Status.UNLOADED, null, axis, plane, minA, minB, width, height, valid);
		}
		if (width > valid || height > valid) {
			return new Result(Status.TOO_BIG, null, axis, plane, minA, minB, width, height, valid);
		}
		// Row-major bitmap over the bounding box; row b - minB, column a - minA.
		boolean[] cells = new boolean[width * height];
		for (long k : visited) {
			int a = (int) (k >> 32); int b = (int) k;
			cells[(b - minB) * width + (a - minA)] = true;
		}
		FreeformRegion region = FreeformRegion.of(axis, width, height, seedA - minA, seedB - minB, cells);
		return new Result(region == null ? Status.START_BLOCKED : Status.OK, region, axis, plane,
				minA, minB, width, height, valid);
	}

	public static Integrity check(Probe probe, FreeformRegion region, int plane, int minA, int minB) {
		int axis = region.axis();
		int blocked = 0; int unknown = 0;
		for (int b = 0; b < region.height(); b++) {
			for (int a = 0; a < region.width(); a++) {
				if (!region.contains(a, b)) {
					continue;
				}
				Cell cell = cell(probe, axis, plane, minA + a, minB + b);
				if (cell == Cell.SOLID) {
					blocked++;
				} else if (cell == Cell.UNLOADED) {
					unknown++;
				}
			}
		}
		int[] open = {0};
		int[] missing = {0};
		Set<Long> seen = new HashSet<>();
		// seen counts each outside cell (oa, ob) at most once, even when several edges report it;
		// one-element arrays let the lambda update the counters.
		region.edges((startA, startB, endA, endB, oa, ob) -> {
			if (!seen.add(key(oa, ob))) {
				return;
			}
			Cell edge = cell(probe, axis, plane, minA + oa, minB + ob);
			if (edge == Cell.OPEN || edge == Cell.OUTSIDE) {
				open[0]++;
			} else if (edge == Cell.UNLOADED) {
				missing[0]++;
			}
		});
		return new Integrity(blocked, open[0], unknown + missing[0]);
	}

	public static boolean outsideOpen(Probe probe, FreeformRegion region, int plane, int minA, int minB,
			int outsideA, int outsideB) {
		Cell cell = cell(probe, region.axis(), plane, minA + outsideA, minB + outsideB);
		return cell == Cell.OPEN || cell == Cell.OUTSIDE;
	}

	private static long key(int a, int b) {
		// The mask stops a negative b from sign-extending over a: a = -1, b = 2 gives
		// 0xFFFFFFFF00000002, which fill decodes with an arithmetic shift and an int cast.
		return (((long) a) << 32) | (b & 0xFFFF_FFFFL);
	}
}
