package de.synetra.propwash.drone.client;

import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/// Sky exposure as the weighted share of upward rays, over a small hemisphere sample, that
/// reach 96 blocks without hitting a block. Samples refresh at most every 500 ms. Dimensions
/// with a ceiling answer zero without touching the level.
final class SkyView {
    static final long INTERVAL_NANOS = 500_000_000L;

    /// Length of each ray in blocks.
    static final double RAY_LENGTH = 96.0;

    /// Azimuth samples per elevation band below the zenith.
    static final int AZIMUTHS = 8;

    /// Elevation bands; the zenith band casts a single ray. Each band has its own weight.
    static final double[] ELEVATIONS_DEG = {90.0, 60.0, 30.0};
    static final double[] WEIGHTS = {1.5, 1.0, 0.6};

    private long nextNanos;
    private double value = 1.0;
    private boolean primed;

    void reset() {
        primed = false;
        nextNanos = 0;
        value = 1.0;
    }

    double sample(Level level, double x, double y, double z, long now) {
        // Comparing by subtraction keeps the interval check correct if the nanosecond clock wraps.
        if (primed && now - nextNanos < 0) {
            return value;
        }
        // The first call after construction or reset always measures.
        value = measure(level, x, y, z);
        nextNanos = now + INTERVAL_NANOS;
        primed = true;
        return value;
    }

    static double measure(Level level, double x, double y, double z) {
        if (level.dimensionType().hasCeiling()) {
            return 0.0;
        }
        // Above the build ceiling nothing can stand between the point and the sky.
        if (y > level.getMaxY() + 1) {
            return 1.0;
        }

        Vec3 from = new Vec3(x, y, z);
        double open = 0.0;
        double total = 0.0;
        // Total weight is 1.5 + 8 × 1.0 + 8 × 0.6 = 14.3, so a clear zenith alone gives about
        // 0.10.
        for (int e = 0; e < ELEVATIONS_DEG.length; e++) {
            double elevation = Math.toRadians(ELEVATIONS_DEG[e]);
            int count = ELEVATIONS_DEG[e] >= 90.0 ? 1 : AZIMUTHS;
            for (int a = 0; a < count; a++) {
                // Odd bands are offset by half a step so their rays sit between the others.
                double azimuth = (a + 0.5 * (e % 2)) * 2.0 * Math.PI / AZIMUTHS;
                double horizontal = Math.cos(elevation);
                Vec3 dir = new Vec3(horizontal * Math.sin(azimuth), Math.sin(elevation), horizontal * Math.cos(azimuth));
                total += WEIGHTS[e];
                if (clear(level, from, from.add(dir.scale(RAY_LENGTH)))) {
                    open += WEIGHTS[e];
                }
            }
        }
        // With these arrays the total is always positive. The 1.0 fallback covers empty arrays.
        return total > 0.0 ? open / total : 1.0;
    }

    private static boolean clear(Level level, Vec3 from, Vec3 to) {
        BlockHitResult hit = level.clip(
                new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, CollisionContext.empty()));
        return hit.getType() == HitResult.Type.MISS;
    }
}
