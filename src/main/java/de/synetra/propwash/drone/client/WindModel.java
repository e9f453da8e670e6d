package de.synetra.propwash.drone.client;

import de.synetra.propwash.sim.SimEnvironment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * World wind at a point: the direction turns slowly with game time, the speed
 * comes from the current rain and thunder, scaled by a power-law height
 * profile and reduced under cover. The result fills [SimEnvironment] in place.
 */
final class WindModel {
    private static final double CALM_SPEED = 1.2;
    /** Speed added at full rain level. */
    private static final double RAIN_SPEED = 3.5;
    private static final double THUNDER_SPEED = 5.0;
    /** Height the speeds are quoted at, and the power-law exponent. */
    private static final double REFERENCE_HEIGHT = 10.0;
    private static final double PROFILE_EXPONENT = 0.14;
    /** Multiplier applied when the drone's position cannot see the sky. */
    private static final double SHELTER_FACTOR = 0.25;

    private WindModel() {
    }

    static void fill(Level level, double x, double y, double z, double groundDistance, SimEnvironment env) {
        if (level.dimension() != Level.OVERWORLD) {
            // Outside the overworld: still air, mild turbulence.
            env.windX = 0.0;
            env.windY = 0.0;
            env.windZ = 0.0;
            env.gustIntensity = 0.08;
            return;
        }
        float rain = level.getRainLevel(1.0F);
        float thunder = level.getThunderLevel(1.0F);
        // Speed at the reference height: 1.2 when calm, up to 1.2 + 3.5 + 5.0 = 9.7 at full rain
        // and thunder.
        double reference = CALM_SPEED + RAIN_SPEED * rain + THUNDER_SPEED * thunder;
        // Without a finite ground distance, height above sea level is used, floored at 10, so the
        // profile is then at least 1.
        double height = Double.isFinite(groundDistance) ? groundDistance : Math.max(REFERENCE_HEIGHT, y - level.getSeaLevel());
        // Height is clamped to 0.5..60. At 60 the factor is 6^0.14 ≈ 1.29; at 0.5 it is 0.05^0.14
        // ≈ 0.66.
        double profile = Math.pow(Math.max(0.5, Math.min(60.0, height)) / REFERENCE_HEIGHT, PROFILE_EXPONENT);
        double speed = reference * profile;
        BlockPos pos = BlockPos.containing(x, y, z);
        // Unloaded positions are not queried for sky access and count as open sky.
        if (level.isLoaded(pos) && !level.canSeeSky(pos)) {
            speed *= SHELTER_FACTOR;
        }

        // The prevailing direction turns slowly with game time; a slow sine
        // wobbles it on top.
        double time = level.getGameTime();
        // At 24000 ticks per game day the direction advances 1.4π a day. The sine adds up to ±0.35
        // rad over about 19,500 ticks.
        double angle = time / 24000.0 * Math.PI * 1.4 + 0.35 * Math.sin(time / 3100.0);
        env.windX = Math.cos(angle) * speed;
        env.windY = 0.0;
        env.windZ = Math.sin(angle) * speed;
        // Gust intensity ranges from 0.12 in clear weather to 0.87 at full rain and thunder.
        env.gustIntensity = Math.max(0.0, Math.min(1.0, 0.12 + 0.3 * rain + 0.45 * thunder));
    }
}
