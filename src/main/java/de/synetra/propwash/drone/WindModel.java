package de.synetra.propwash.drone;

import de.synetra.propwash.sim.SimEnvironment;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/** Deterministic wind field from weather, height, shelter and game time. */
public final class WindModel {

    private static final double CALM_SPEED = 1.2;
    private static final double RAIN_SPEED = 3.5;
    private static final double THUNDER_SPEED = 5.0;
    private static final double REFERENCE_HEIGHT = 10.0;
    private static final double PROFILE_EXPONENT = 0.14;
    private static final double SHELTER_FACTOR = 0.25;

    private WindModel() {
    }

    /** Fill wind and gust fields from level state. */
    public static void fill(Level level, double x, double y, double z,
                            double groundDistance, SimEnvironment out) {
        // Outside the Overworld the air is calm; every field is written so no
        // previous value carries over.
        if (level.dimension() != Level.OVERWORLD) {
            // Other dimensions get calm air with a small fixed gust level.
            out.windX = 0.0;
            out.windY = 0.0;
            out.windZ = 0.0;
            out.gustIntensity = 0.08;
            return;
        }

        float rain = level.getRainLevel(1.0F);
        float thunder = level.getThunderLevel(1.0F);
        // Clear weather gives 1.2. Full rain and full thunder give 1.2 + 3.5 + 5.0 = 9.7.
        double speed = CALM_SPEED + RAIN_SPEED * rain + THUNDER_SPEED * thunder;

        // Power-law height profile relative to the reference height.
        double height = Double.isFinite(groundDistance)
                ? groundDistance : Math.max(REFERENCE_HEIGHT, y - level.getSeaLevel());
        // Height is clamped to 0.5..60, then scaled as (h/10)^0.14. At 60 the factor is about
        // 1.29, and at 0.5 about 0.66.
        speed *= Math.pow(Math.max(0.5, Math.min(60.0, height)) / REFERENCE_HEIGHT,
                PROFILE_EXPONENT);

        BlockPos roof = BlockPos.containing(x, y, z);
        // Shelter applies only where the block is loaded and has no sky view, and cuts speed to a
        // quarter.
        if (level.isLoaded(roof) && !level.canSeeSky(roof)) speed *= SHELTER_FACTOR;

        // The direction sweeps slowly with the day cycle plus a slow sine wobble.
        double time = level.getGameTime();
        // Depends only on game time, so all drones share one direction. A 24000-tick day turns it
        // 1.4π rad, and the wobble adds up to ±0.35 rad.
        double direction = (time / 24000.0) * Math.PI * 1.4
                + 0.35 * Math.sin(time / 3100.0);
        out.windX = Math.cos(direction) * speed;
        out.windY = 0.0;
        out.windZ = Math.sin(direction) * speed;
        // Rain 1 and thunder 1 give 0.87. The clamp keeps the result in 0..1.
        out.gustIntensity = Math.max(0.0, Math.min(1.0, 0.12 + 0.3 * rain + 0.45 * thunder));
    }
}
