/*
 * Connects live world blocks to the pure flood fill in FreeformFill. probe turns a Level into a
 * Probe, and fill, rescan and integrity pass it to FreeformFill together with the world-rule size
 * limit. The integer plane, minA and minB of a gate geometry are derived here from its stored
 * position and origin. world, seed and covers convert between plane-local (a, b) cells and x, y, z
 * using the same axis mapping as FreeformFill.cell.
 */
package de.synetra.propwash.race;

import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jspecify.annotations.Nullable;

/** Live voxel provider for freeform gates; owns the integer coordinate convention around {@link FreeformFill}. */
public final class FreeformBlocks {
	private FreeformBlocks() {}

	/**
	 * Each returned probe reuses one mutable cursor instead of allocating a position per query.
	 * Heights outside the level count as OUTSIDE before any load check, and the world border is
	 * tested only once the block is known to be loaded.
	 */
	public static FreeformFill.Probe probe(Level level) {
		BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
		return (x, y, z) -> {
			if (y < level.getMinY() || y > level.getMaxY()) {
				return FreeformFill.Cell.OUTSIDE;
			}
			cursor.set(x, y, z);
			if (!level.isLoaded(cursor)) {
				return FreeformFill.Cell.UNLOADED;
			}
			if (!level.getWorldBorder().isWithinBounds(cursor)) {
				return FreeformFill.Cell.OUTSIDE;
			}
			return passable(level, cursor, level.getBlockState(cursor))
					? FreeformFill.Cell.OPEN : FreeformFill.Cell.SOLID;
		};
	}

	/**
	 * Open means no fluid and an empty collision shape, so a block holding any fluid counts as
	 * solid even when nothing collides with it.
	 */
	public static boolean passable(Level level, BlockPos pos, BlockState state) {
		return state.getFluidState().isEmpty()
				&& state.getCollisionShape(level, pos, CollisionContext.empty()).isEmpty();
	}

	public static int limit(Level level) {
		return WorldRules.values(level).get(WorldRuleSpecs.FREEFORM_GATE_MAX_SIZE);
	}

	public static FreeformFill.Aim aim(Level level, BlockPos clicked, Direction face, Vec3 look, boolean reverse) {
		BlockState state = level.getBlockState(clicked);
		boolean clickedOpen = passable(level, clicked, state);
		return FreeformFill.aim(clicked.getX(), clicked.getY(), clicked.getZ(),
				face.getStepX(), face.getStepY(), face.getStepZ(), clickedOpen,
				look.x, look.y, look.z, reverse);
	}

	public static FreeformFill.Result fill(Level level, FreeformFill.Aim aim) {
		return FreeformFill.fill(probe(level), aim.axis(), aim.seedX(), aim.seedY(), aim.seedZ(), limit(level));
	}

	public static FreeformFill.Result rescan(Level level, GateGeometry geometry) {
		FreeformRegion region = geometry.region();
		// Without a region the result is START_BLOCKED with a one-cell box at the origin on axis
		// 2; otherwise the fill restarts from the stored seed on the stored axis.
		if (region == null) {
			return new FreeformFill.Result(FreeformFill.Status.START_BLOCKED, null, 2, 0, 0, 0, 1, 1,
					limit(level));
		}
		int[] seed = seed(geometry);
		return FreeformFill.fill(probe(level), region.axis(), seed[0], seed[1], seed[2], limit(level));
	}

	public static int plane(GateGeometry geometry) {
		FreeformRegion region = geometry.region();
		int axis = region == null ? 2 : region.axis();
		// Floored, so a position of -0.5 along the axis lies in plane -1, not 0.
		return (int) Math.floor(component(geometry.x(), geometry.y(), geometry.z(), axis));
	}

	public static int minA(GateGeometry geometry) {
		FreeformRegion region = geometry.region();
		int axis = region == null ? 2 : region.axis();
		// Rounded rather than floored, so an origin component of 9.9999 maps to cell 10.
		return (int) Math.round(component(geometry.originX(), geometry.originY(), geometry.originZ(),
				FreeformRegion.aAxis(axis)));
	}

	public static int minB(GateGeometry geometry) {
		FreeformRegion region = geometry.region();
		int axis = region == null ? 2 : region.axis();
		return (int) Math.round(component(geometry.originX(), geometry.originY(), geometry.originZ(),
				FreeformRegion.bAxis(axis)));
	}

	public static int[] seed(GateGeometry geometry) {
		FreeformRegion region = geometry.region();
		if (region == null) {
			return new int[] {(int) Math.floor(geometry.x()), (int) Math.floor(geometry.y()),
					(int) Math.floor(geometry.z())};
		}
		// The region's seed offsets are relative to its minimum corner, so adding minA and minB
		// gives absolute plane coordinates before mapping back to x, y, z.
		return world(region.axis(), plane(geometry), minA(geometry) + region.seedA(), minB(geometry) + region.seedB());
	}

	public static int[] world(int axis, int plane, int a, int b) {
		// Inverse of FreeformFill.cell: on axis 0, a is z and b is y; on axis 1, a is x and b is
		// z; otherwise a is x and b is y.
		return switch (axis) {
			case 0 -> new int[] {plane, b, a};
			case 1 -> new int[] {a, plane, b};
			default -> new int[] {a, b, plane};
		};
	}

	public static double component(double x, double y, double z, int axis) {
		return axis == 0 ? x : axis == 1 ? y : z;
	}

	public static FreeformFill.Integrity integrity(Level level, GateGeometry geometry) {
		FreeformRegion region = geometry.region();
		return region == null ? FreeformFill.Integrity.INTACT
				: FreeformFill.check(probe(level), region, plane(geometry), minA(geometry), minB(geometry));
	}

	public static boolean covers(GateGeometry geometry, int x, int y, int z) {
		FreeformRegion region = geometry.region();
		if (region == null) {
			return false;
		}
		int axis = region.axis();
		int[] world = {x, y, z};
		// The block must sit in the gate's plane before its offsets from the minimum corner are
		// tested against the region mask.
		if (world[axis] != plane(geometry)) {
			return false;
		}
		return region.contains(world[FreeformRegion.aAxis(axis)] - minA(geometry),
				world[FreeformRegion.bAxis(axis)] - minB(geometry));
	}

	public static @Nullable GateEntity occupant(Level level, int x, int y, int z, @Nullable Entity ignore) {
		// Widened by the freeform reach plus two blocks; the first non-removed freeform gate other
		// than ignore that covers the cell is returned.
		AABB search = new AABB(x, y, z, x + 1, y + 1, z + 1).inflate(FreeformReach.reach() + 2.0);
		for (GateEntity gate : level.getEntitiesOfClass(GateEntity.class, search,
				candidate -> candidate != ignore && !candidate.isRemoved() && candidate.freeform())) {
			if (covers(gate.geometry(), x, y, z)) {
				return gate;
			}
		}
		return null;
	}
}
