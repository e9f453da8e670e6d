package de.synetra.propwash.drone.client.dust;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.dust.DustEmitter;
import de.synetra.propwash.drone.dust.DustModel;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.RandomSource;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * The propwash dust effect, called from the drone's own client tick.
 *
 * <p>Per drone, per tick, {@link #onDroneTick} estimates the rotor thrust from the four motor
 * outputs, probes the ground under the tilted rotor, evaluates a {@link DustModel.Wash} and spends
 * the emitter's accumulated budget on short-lived {@link WashParticle}s fanning out on the
 * ground.</p>
 */
public final class DustEffects {

    /**
     * One tick at 20 ticks per second. The emitter turns a per-second rate into this tick's share.
     */
    private static final double TICK_SECONDS = 0.05;

    /** Extra ticks past a particle's lifetime before it is pruned from the live list. */
    private static final long PRUNE_GRACE_TICKS = 2;

    /**
     * The emitter carries leftover spawn budget from tick to tick. Wash and ground are kept only
     * for the diagnostics below.
     */
    private static final class Tracked {
        final DustEmitter emitter = new DustEmitter();
        DustModel.Wash wash = DustModel.Wash.NONE;
        DustSurface.Ground ground = DustSurface.Ground.NONE;
    }

    /**
     * Weak keys let a drone the client no longer references be collected without an explicit
     * forget.
     */
    private static final Map<QuadcopterEntity, Tracked> DRONES = new WeakHashMap<>();

    /** Particles spawned by this effect, in spawn order. */
    private static final ArrayDeque<WashParticle> LIVE = new ArrayDeque<>();

    /** Reused across all drones and particles on the client thread. */
    private static final BlockPos.MutableBlockPos CURSOR = new BlockPos.MutableBlockPos();
    /**
     * Scratch objects overwritten on every use. They hold no state between drones and must stay on
     * the client thread.
     */
    private static final Quaternionf ATTITUDE = new Quaternionf();
    private static final Vector3f UP = new Vector3f();
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Counts only unpaused ticks with a level. Particles stamp it at spawn so pruning can age
     * them.
     */
    private static long tick;
    private static long spawned;
    private static long spawnedSpray;

    /** Dust is world-space: a level change must not carry a live cloud across. */
    private static @Nullable ClientLevel trackedLevel;

    private DustEffects() { }

    // === ticking ===

    /** Prunes dead particles and resets the tracking when the level changes. */
    public static void onClientTick(final Minecraft minecraft) {
        // A level change, including to null on leaving, clears all tracking before any pruning
        // runs.
        if (minecraft.level != trackedLevel) {
            LIVE.clear();
            DRONES.clear();
            trackedLevel = minecraft.level;
        }
        // While paused the counter stands still, so paused time does not age particles toward
        // pruning.
        if (minecraft.level == null || minecraft.isPaused()) {
            return;
        }
        tick++;
        // Dropped once the engine removed it, or past lifetime plus grace. Example: lifetime 12
        // spawned at tick 100 goes at tick 115.
        LIVE.removeIf(p -> !p.isAlive() || tick - p.spawnTick() > p.getLifetime() + PRUNE_GRACE_TICKS);
    }

    /** The drone's client tick: evaluate its ground wash and spend the emitter budget on particles. */
    public static void onDroneTick(final QuadcopterEntity drone) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Drones in any other level are ignored but not forgotten.
        if (!(drone.level() instanceof final ClientLevel level) || minecraft.level != level) {
            return;
        }
        final DustConfig config = DustConfig.get();
        final DustModel.Detail detail = detail(minecraft.options.particles().get());
        // A cap of zero or less means the particle setting allows no dust. Forgetting restarts the
        // emitter from an empty budget.
        if (!config.enabled || detail.cap <= 0 || !drone.isArmed()
                || drone.isInvisible() || drone.isRemoved()) {
            forget(drone);
            return;
        }
        // Drones more than 32 blocks from the camera produce no dust and are dropped from tracking.
        if (drone.position().distanceToSqr(minecraft.gameRenderer.mainCamera().position()) > 32.0 * 32.0) {
            forget(drone);
            return;
        }

        final AirframeSpec spec = AirframeSpec.of(drone.build());
        final double thrust = thrust(drone, spec);
        // 4 is the rotor count, matching the thrust loop.
        final double jet = DustModel.jetDiameter(spec.discArea, 4);
        final double reach = DustModel.reach(DustModel.jetSpeed(thrust, jet), jet);

        // UP becomes the body's up axis in world space. Its y is the cosine of the tilt: 1 when
        // level, 0 on its side.
        drone.renderAttitude(1.0F, ATTITUDE);
        ATTITUDE.transform(UP.set(0.0F, 1.0F, 0.0F));
        final double up = UP.y;
        final double depth = DustModel.probeDepth(reach, up);
        // The negated form also rejects NaN.
        if (!(depth > 0.0)) {
            forget(drone);            // the jet does not reach the ground at this attitude
            return;
        }

        // Probing from the rotor plane makes the distance rotor-to-ground rather than
        // feet-to-ground.
        final double rotorY = drone.getY() + rotorAboveFeet(spec);
        final DustSurface.Ground ground = DustSurface.probe(
                level, drone.getX(), rotorY, drone.getZ(), depth, CURSOR);
        if (ground.surface() == DustModel.Surface.NONE) {
            forget(drone);            // no surface; the jet dissipates in air
            return;
        }
        // Can be negative when the block at rotor height tops out above the rotor plane. The lift
        // below clamps it to zero.
        final double distance = rotorY - ground.top();
        final DustModel.Wash wash = DustModel.evaluate(
                distance, up, thrust, jet,
                ground.surface(), ground.material(), config.intensity, detail);

        // The wash is recorded even when no particles are allowed this tick.
        final Tracked state = DRONES.computeIfAbsent(drone, d -> new Tracked());
        state.wash = wash;
        state.ground = ground;

        // The emitter yields whole particles. allowed() trims that by the particles already live
        // and the detail cap.
        final int count = DustModel.allowed(
                state.emitter.take(wash.ratePerSecond(), TICK_SECONDS), LIVE.size(), detail);
        if (count <= 0) {
            return;
        }
        // Shift the spawn centre along the tilted thrust axis to where it meets the ground,
        // capped at the wash's reach.
        final double lift = Math.max(0.0, distance) / up;
        double dx = -UP.x * lift;
        double dz = -UP.z * lift;
        final double slant = Math.sqrt(dx * dx + dz * dz);
        // Scaling both axes by the same factor keeps the direction and shortens the offset to
        // exactly the reach.
        if (slant > wash.reach() && slant > 0.0) {
            dx *= wash.reach() / slant;
            dz *= wash.reach() / slant;
        }
        final double centerX = drone.getX() + dx;
        final double centerZ = drone.getZ() + dz;
        final double spawnRadius = DustModel.spawnRadius(jet, wash.distance());

        // A particle can still be skipped in spawn when its launch point has no ground, so fewer
        // than count may appear.
        for (int i = 0; i < count; i++) {
            spawn(minecraft, level, centerX, centerZ, rotorY, depth, spawnRadius,
                    wash, jet, DustModel.visualScale(config.intensity));
        }
    }

    /** Places one particle on its launch ring around the wash centre and launches it outward. */
    private static void spawn(
            final Minecraft minecraft, final ClientLevel level,
            final double centerX, final double centerZ,
            final double motorY, final double headroom, final double launchRadius,
            final DustModel.Wash wash, final double jet, final float visual) {
        final double angle = RANDOM.nextDouble() * (2.0 * Math.PI);
        // 35 to 100 % of the launch radius, which keeps the centre clear.
        final double ring = launchRadius * (0.35 + 0.65 * RANDOM.nextDouble());
        final double dirX = Math.cos(angle);
        final double dirZ = Math.sin(angle);
        final double x = centerX + dirX * ring;
        final double z = centerZ + dirZ * ring;

        // Re-probe the ground at the launch point; skip it if nothing is there or the surface
        // lies above the rotor plane.
        final DustSurface.Ground local = DustSurface.probe(
                level, x, motorY, z, headroom + 0.5, CURSOR);
        // A top above the rotor plane means the launch point is inside a wall or under an
        // overhang.
        if (local.surface() == DustModel.Surface.NONE || local.top() > motorY) {
            return;
        }

        double speed = DustModel.radialSpeed(wash.groundSpeed())
                * (0.6 + 0.6 * RANDOM.nextDouble());
        // Starts 0.02 to 0.10 above the surface so the colliding particle begins clear of the
        // block top.
        final double y = local.top() + 0.02 + 0.08 * RANDOM.nextDouble();
        // Sprite 4 to 7. WashParticle clamps it to 1..7 anyway.
        final int startSprite = 4 + RANDOM.nextInt(4);

        final WashParticle particle;
        if (local.surface() == DustModel.Surface.WATER) {
            // Spray flies at 80 % of dust speed but gets a larger upward kick (0.03–0.07 against
            // 0.006–0.024). It lives 8–14 ticks against 12–22 for dust.
            speed *= 0.8;
            particle = new WashParticle(level, x, y, z,
                    dirX * speed, 0.03 + 0.04 * RANDOM.nextDouble(), dirZ * speed,
                    WashParticle.Style.SPRAY, 0xE4EEF8,     // water colour + gravity arc: droplets
                    Math.min(0.6F, (0.22F + 0.08F * RANDOM.nextFloat()) * visual),
                    (0.03F + 0.03F * RANDOM.nextFloat()) * visual,
                    8 + RANDOM.nextInt(7), startSprite, tick);
        } else {
            // The square root softens how much the jet size enlarges each puff.
            final float scaled = (float) Math.sqrt(DustModel.sizeFactor(jet));
            particle = new WashParticle(level, x, y, z,
                    dirX * speed, 0.006 + 0.018 * RANDOM.nextDouble(), dirZ * speed,
                    WashParticle.Style.DUST, jitter(local.color()),
                    Math.min(0.75F, (0.4F + 0.14F * RANDOM.nextFloat()) * visual),
                    (0.05F + 0.05F * RANDOM.nextFloat()) * scaled * visual,
                    12 + RANDOM.nextInt(11), startSprite, tick);
        }
        minecraft.particleEngine.add(particle);
        LIVE.add(particle);
        spawned++;
        if (particle.style() == WashParticle.Style.SPRAY) {
            spawnedSpray++;
        }
    }

    /** ±6 % value jitter so the dust is speckled rather than one flat colour. */
    private static int jitter(final int rgb) {
        // k lies in [0.94, 1.06). The min caps overshoot, e.g. 250 × 1.06 is held at 255.
        final double k = 0.94 + 0.12 * RANDOM.nextDouble();
        final int r = (int) Math.min(255.0, ((rgb >> 16) & 0xFF) * k);
        final int g = (int) Math.min(255.0, ((rgb >> 8) & 0xFF) * k);
        final int b = (int) Math.min(255.0, (rgb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }

    // === input ===

    /**
     * Total rotor thrust estimated from the synced motor outputs, quadratic in rotor speed per
     * motor.
     */
    static double thrust(final QuadcopterEntity drone, final AirframeSpec spec) {
        final double kt = spec.kThrust * spec.ductGain;
        final double omega = spec.omegaMax;
        double total = 0.0;
        double outputSum = 0.0;
        for (int i = 0; i < 4; i++) {
            final double out = drone.motorOutput(i);
            outputSum += out;
            // Per motor kt·(out·ω)². Example: out 0.5 and ω 1000 give 250000·kt.
            total += kt * (out * omega) * (out * omega);
        }
        // With no positive per-motor output (all zero or unsynced), the aggregate output stands in
        // for all four motors.
        if (outputSum <= 0.0) {
            // No per-motor output: fall back to the aggregate motor output for all four motors.
            double avg = drone.motorOutput();
            total = 4.0 * kt * (avg * omega) * (avg * omega);
        }
        // NaN or infinite thrust becomes zero, which downstream reads as no thrust.
        return Double.isFinite(total) ? total : 0.0;
    }

    /** Height of the rotor plane above the drone's feet, never negative. */
    static double rotorAboveFeet(final AirframeSpec spec) {
        // When the rotor plane sits below the foot offset, probing starts at the feet.
        return Math.max(0.0, spec.rotorPlaneOffset - spec.hitboxFootOffset);
    }

    /** The vanilla particle option mapped onto the model's detail ladder. */
    public static DustModel.Detail detail(final ParticleStatus status) {
        // No default branch, so a new ParticleStatus constant fails to compile here.
        return switch (status) {
            case ALL -> DustModel.Detail.ALL;
            case DECREASED -> DustModel.Detail.DECREASED;
            case MINIMAL -> DustModel.Detail.MINIMAL;
        };
    }

    // === lifecycle ===

    private static void forget(final QuadcopterEntity drone) {
        if (!DRONES.isEmpty()) {
            DRONES.remove(drone);
        }
    }

    /** Drops everything — used on disconnect. */
    public static void reset() {
        // With trackedLevel null, the next client tick adopts whatever level it then sees.
        LIVE.clear();
        DRONES.clear();
        trackedLevel = null;
    }

    // === diagnostics ===

    /** Live world particles owned by the drone system. */
    public static int live() {
        // May include particles the engine removed until the next prune.
        return LIVE.size();
    }

    /** Particles spawned since start. */
    public static long spawnedTotal() {
        return spawned;
    }

    /** Of those, spray particles spawned over water. */
    public static long spawnedSpray() {
        return spawnedSpray;
    }

    /** The last tick's wash for one drone. */
    public static DustModel.Wash lastWash(final QuadcopterEntity drone) {
        final Tracked state = DRONES.get(drone);
        return state == null ? DustModel.Wash.NONE : state.wash;
    }

    /** The last tick's ground for one drone. */
    public static DustSurface.Ground lastGround(final QuadcopterEntity drone) {
        final Tracked state = DRONES.get(drone);
        return state == null ? DustSurface.Ground.NONE : state.ground;
    }

    /** Live world particles of one style. */
    public static int liveOf(final WashParticle.Style style) {
        int count = 0;
        for (final WashParticle p : LIVE) {
            // The alive check excludes particles already removed by the engine but not yet pruned.
            if (p.style() == style && p.isAlive()) {
                count++;
            }
        }
        return count;
    }

    /** Live particles whose sprite fell back to the missing texture. */
    public static int untextured() {
        int count = 0;
        for (final WashParticle p : LIVE) {
            if (!p.textured()) {
                count++;
            }
        }
        return count;
    }
}
