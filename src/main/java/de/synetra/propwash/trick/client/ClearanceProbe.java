package de.synetra.propwash.trick.client;

import de.synetra.propwash.trick.ProbeAxes;
import de.synetra.propwash.trick.TrickSample;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Client-side clearance raycasts for the trick sample.
 *
 * <p>Casts one ray along each of the four probe axes from {@link ProbeAxes} and records the
 * distance to the first colliding block, or infinity when nothing is hit within {@link #RANGE}.
 */
final class ClearanceProbe {
	static final double RANGE = 3.0;

	/**
	 * Scratch buffer for the four probe axes, three components (x, y, z) each, filled by
	 * ProbeAxes.compute and reused on every call.
	 */
	private final double[] axes = new double[12];

	void probe(Level level, TrickSample s) {
		// Runs before the armed check, so a disarmed sample is still cleared and never keeps the
		// previous frame's readings.
		s.clearNearby();
		if (!s.armed) {
			return;
		}
		ProbeAxes.compute(s, axes);
		Vec3 from = new Vec3(s.x, s.y, s.z);
		for (int i = 0; i < 4; i++) {
			double dx = axes[i * 3];
			double dy = axes[i * 3 + 1];
			double dz = axes[i * 3 + 2];
			Vec3 to = new Vec3(s.x + dx * RANGE, s.y + dy * RANGE, s.z + dz * RANGE);
			BlockHitResult hit = level.clip(new ClipContext(
					from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
			// A miss anywhere within RANGE is recorded as infinity, not RANGE.
			s.clearance[i] = (hit.getType() == HitResult.Type.MISS)
					? Double.POSITIVE_INFINITY : hit.getLocation().distanceTo(from);
			// Only the vertical component of each axis is kept next to its clearance.
			s.clearanceDirY[i] = dy;
		}
		s.clearanceKnown = true;
	}
}
