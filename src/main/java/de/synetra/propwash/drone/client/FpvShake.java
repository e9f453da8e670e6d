package de.synetra.propwash.drone.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.BreakReport;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.video.CameraShake;
import de.synetra.propwash.video.ImpactJolt;
import de.synetra.propwash.video.WearShake;
import de.synetra.propwash.video.client.VideoSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;

/// What the FPV camera shakes and jolts with: the glue between the vibration models in
/// [de.synetra.propwash.video] and this mod's flight state and world.
///
/// **Throttle** is mean motor speed against the hover point. **Recirculation** is the worse of
/// the ground-effect stage and a cheap occupancy probe ([#probe]) run every few frames,
/// faded by [CameraShake#recirculationFade]. **Wear** comes from the sim's wear state and the
/// airframe's prop brittleness. A new break count on the sim kicks the impact jolt.
public final class FpvShake {

    /**
     * One shared instance follows one drone at a time. Switching drones is detected by entity id
     * in update.
     */
    public static final FpvShake INSTANCE = new FpvShake();

    /// Ground-effect factor excess over 1 at which ground recirculation reaches full strength.
    public static final double GROUND_RECIRCULATION_SPAN = 0.3;

    /// Probe distances, in wheelbases.
    public static final double NEAR_WHEELBASES = 2.5;
    public static final double FAR_WHEELBASES = 5.0;

    /// Occupancy probes run this many frames apart and reuse their result in between.
    public static final int PROBE_EVERY_FRAMES = 4;

    /**
     * Only the four horizontal neighbours and the block above are probed. The ground below enters
     * through the ground-effect factor instead.
     */
    private static final int[][] DIRECTIONS = {
            {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, // horizontal ring
            {0, 1, 0} // above
    };

    private final CameraShake shake = new CameraShake();
    private final ImpactJolt jolt = new ImpactJolt();
    private final double[] joltDegrees = new double[3];
    private int breaks;

    /**
     * A single reused cursor makes solid() non-reentrant. Probes must run one at a time.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private final double[] degrees = new double[3];
    private int droneId = -1;
    private int frames;
    private double confinement;
    /**
     * Negative means no test override; see intensity().
     */
    private float testIntensity = -1;

    private FpvShake() {
    }

    public CameraShake model() {
        return shake;
    }

    public ImpactJolt jolt() {
        return jolt;
    }

    public double confinement() {
        return confinement;
    }

    /// The effective multiplier: the test value while one is set, the player's setting
    /// otherwise.
    public float intensity() {
        return testIntensity >= 0f ? testIntensity : VideoSettings.get().cameraShake;
    }

    /// Overrides the intensity for inspection; any negative value resumes following the
    /// setting.
    void testIntensity(float intensity) {
        testIntensity = intensity;
    }

    /// Feed one rendered frame: drives the models from the drone's flight state and probes
    /// recirculation confinement on the probing cadence.
    void update(QuadcopterEntity drone, DroneSim sim, long nanos) {
        // A different drone id starts over. The models are reset and the sim's current break count
        // becomes the baseline, so breaks from before the switch never fire a jolt.
        if (drone.getId() != droneId) {
            droneId = drone.getId();
            shake.reset();
            jolt.reset();
            breaks = sim.breakCount();
            confinement = 0;
            frames = 0;
        }

        // A crack is a new break count on the sim; the jolt is seeded per drone and break.
        int breaks = sim.breakCount();
        BreakReport report = sim.lastBreak();
        // Only a rise with a report present kicks the jolt. A falling count just moves the
        // baseline down. The seed 31 * id + count differs per drone and per break.
        if (breaks > this.breaks && report != null) {
            jolt.hit(nanos, report.lost(), 31L * drone.getId() + breaks);
        }
        this.breaks = breaks;

        Telemetry t = sim.telemetry();
        AirframeSpec spec = sim.params();
        // Converts rad/s to rpm, e.g. 300 rad/s * 60 / 2π ≈ 2865 rpm. Without a spec the hover rpm
        // is 0, so the drone never counts as spinning.
        double hoverRpm = spec == null ? 0 : spec.hoverOmega * 60.0 / (2.0 * Math.PI);
        double rpm = 0;
        for (int i = 0; i < t.motorRpm.length; i++) {
            // Absolute values, so reversed motors still add speed.
            rpm += Math.abs(t.motorRpm[i]);
        }
        // An empty motor array gives 0/0 = NaN, which fails the rpm > 1 test below and reads as
        // not spinning.
        rpm /= t.motorRpm.length;
        boolean spinning = t.armed && hoverRpm > 1.0 && rpm > 1.0;
        double ratio = spinning ? rpm / hoverRpm : 0;

        // Post-increment: the first frame after a reset probes, then every fourth. A drone that is
        // not spinning clears the confinement on probe frames.
        if (frames++ % PROBE_EVERY_FRAMES == 0) {
            confinement = spinning
                    ? probe(drone.level(), drone.getX(), drone.getY(), drone.getZ(),
                    drone.build().frame().wheelbaseMm)
                    : 0;
        }
        // Recirculation: the worse of the two confinement readings (both in [0,1]),
        // discounted by CameraShake's own fade.
        double ground = Mth.clamp((t.groundEffectFactor - 1) / GROUND_RECIRCULATION_SPAN, 0, 1);
        // Ground term example: a ground-effect factor of 1.15 gives (0.15 / 0.3) = 0.5. A factor
        // of 1.3 or more gives 1.
        double induced = spec == null ? 0 : spec.hoverInducedVelocity;
        double recirculation = Math.max(ground, confinement)
                * CameraShake.recirculationFade(t.airspeed, induced, ratio);
        // Wear: the sim's wear level weighted by this airframe's brittleness, scaled by throttle.
        double wear = WearShake.atSpeed(WearShake.level(sim.wear(),
                        spec == null ? 0 : spec.propBrittleness), ratio);
        // The stronger of the two prop-wash readings drives the shake. The model is told the drone
        // is flying only while spinning and off the ground.
        shake.update(nanos, ratio, wear, Math.max(t.propWash, t.propWashVrs), recirculation,
                spinning && !t.grounded);
    }

    /// Apply the sampled shake and jolt on top of the camera rotation: pitch, yaw, roll about
    /// the lens axes. Leaves the rotation untouched while both the shake and the jolt are calm.
    void apply(long displayedNanos, Quaternionf rotation) {
        float intensity = intensity();
        boolean shaking = shake.sample(displayedNanos, intensity, degrees);
        boolean jolting = jolt.sample(displayedNanos, intensity, joltDegrees);
        // Returning here keeps the caller's rotation exactly as passed when nothing moves.
        if (!shaking && !jolting) return;
        // Shake and jolt add per axis before rotating. The X, Y, Z order matters once angles grow.
        rotation.rotateX((float) Math.toRadians(degrees[0] + joltDegrees[0]))
                .rotateY((float) Math.toRadians(degrees[1] + joltDegrees[1]))
                .rotateZ((float) Math.toRadians(degrees[2] + joltDegrees[2]));
    }

    /// The occupancy probe: per direction, a solid block at [NEAR_WHEELBASES] scores 1, else one
    /// at [FAR_WHEELBASES] scores 0.5; a total of 2 saturates the result. Unloaded chunks read
    /// as open air.
    double probe(Level level, double x, double y, double z, int wheelbaseMm) {
        // Wheelbase in metres, floored at 0.05 so a zero wheelbase cannot collapse the probes onto
        // the drone's own block. Example: 250 mm gives near 0.625 and far 1.25 blocks.
        double wheelbase = Math.max(0.05, wheelbaseMm / 1000.0);
        double score = 0;
        for (int[] d : DIRECTIONS) {
            if (solid(level, x + d[0] * NEAR_WHEELBASES * wheelbase,
                    y + d[1] * NEAR_WHEELBASES * wheelbase,
                    z + d[2] * NEAR_WHEELBASES * wheelbase)) {
                score += 1.0;
            } else if (solid(level, x + d[0] * FAR_WHEELBASES * wheelbase,
                    y + d[1] * FAR_WHEELBASES * wheelbase,
                    z + d[2] * FAR_WHEELBASES * wheelbase)) {
                score += 0.5;
            }
        }
        // Scores: two near hits give 1.0. One near and one far give 0.75. A single far hit gives
        // 0.25.
        return Math.min(1.0, score / 2.0);
    }

    private boolean solid(Level level, double x, double y, double z) {
        cursor.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        if (!level.isLoaded(cursor)) return false;
        BlockState state = level.getBlockState(cursor);
        // Air and blocks without a collision shape count as open.
        return !state.isAir() && !state.getCollisionShape(level, cursor).isEmpty();
    }
}
