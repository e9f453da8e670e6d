package de.synetra.propwash.rescue;

import de.synetra.propwash.accessory.AccessoryPayload;
import de.synetra.propwash.accessory.FlightHooks;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.drone.DroneWear;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.TuneMapping;
import de.synetra.propwash.drone.WaterSurface;
import de.synetra.propwash.drone.WindModel;
import de.synetra.propwash.drone.net.StateValidation;
import de.synetra.propwash.interact.DroneSnags;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.server.rules.PhysicsRules;
import de.synetra.propwash.server.rules.WorldRuleSpecs;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.CrashDamage;
import de.synetra.propwash.sim.DisarmReason;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.Fluid;
import de.synetra.propwash.sim.ImpactLog;
import de.synetra.propwash.sim.ImpactSample;
import de.synetra.propwash.sim.MoveReport;
import de.synetra.propwash.sim.PilotInput;
import de.synetra.propwash.sim.SimEnvironment;
import de.synetra.propwash.sim.SimEventType;
import de.synetra.propwash.sim.SimSnapshot;
import de.synetra.propwash.sim.SimTuning;
import de.synetra.propwash.sim.StabMode;
import de.synetra.propwash.sim.StepResult;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.video.VtxTables;
import de.synetra.propwash.video.vtx.VtxPowerSettings;
import de.synetra.propwash.video.vtx.VtxTable;
import de.synetra.propwash.zone.ZoneField;
import de.synetra.propwash.zone.ZoneServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.jspecify.annotations.Nullable;

/**
 * One server-side return flight: a {@link DroneSim} steered by a
 * {@link RescueAutopilot}, moving a loaded quadcopter entity with nobody at
 * the sticks.
 */
final class ServerReturnFlight {
	/** The 20 Hz server tick the whole loop slices from. */
	static final long TICK_NANOS = 50_000_000L;

	/**
	 * Horizontal distance from the pilot's feet at which a drone following
	 * its owner is sent home.
	 */
	static final double PILOT_HOME_OFFSET = 2.5;

	/** Sub-steps per tick - a slow drone gets the minimum, a fast one more. */
	private static final int MIN_SLICES = 4;
	private static final int MAX_SLICES = 8;
	/** Travel per slice the budget aims for. */
	private static final double SLICE_DISTANCE = 0.3;
	/** Sim seconds the autopilot must keep asking for a disarm before it is forced. */
	private static final double DISARM_GRACE = 0.5;
	/** Ground-probe length below the body. */
	private static final double GROUND_PROBE = 5.0;
	/**
	 * Length of the fluid-ignoring probe for solid ground, which only runs
	 * when ground is closer than this.
	 */
	private static final double SOLID_PROBE = 1.0;
	/** Probe depth handed to {@code supportGap} while grounded or sleeping. */
	private static final double SUPPORT_PROBE = 0.05;
	/** What counts as a blocked axis: translation beyond collision epsilon. */
	private static final double HIT_EPSILON = 1.0E-7;
	/**
	 * How far the entity may sit from where it was left last tick before the
	 * sim adopts its position as the new truth.
	 */
	private static final double RESYNC_DISTANCE = 0.75;

	/** How a flight ends for the caller. */
	enum Outcome { FLYING, LANDED, LOST }

	final RescueAutopilot autopilot = new RescueAutopilot();
	private final ServerRescueWorld world;
	private final PilotInput input = new PilotInput();
	private final SimEnvironment env = new SimEnvironment();
	private final StepResult result = new StepResult();
	private final MoveReport report = new MoveReport();
	private final SimSnapshot snapshot = new SimSnapshot();
	private final Vector3d velocity = new Vector3d();
	/** Reused orientation scratch, republished onto the entity every tick. */
	private final Quaternionf body = new Quaternionf();
	/** Reused impact-collection scratch for {@link #applyWear}. */
	private final List<ImpactSample> impacts = new ArrayList<>();

	/** Per-corner motor powers, reused every tick. */
	private final float[] motors = new float[4];
	/** The snags that can catch the drone in the world while it flies home. */
	private final DroneSnags.Flight snags = new DroneSnags.Flight();
	private DroneSim sim;
	private AirframeSpec params;
	private DroneBuild build;
	private RescueSettings cfg;
	/** Where the aircraft sits against the world's switchable physics and any zone override. */
	private final ZoneField zones = new ZoneField();

	/** The SIM's own clock - advances only by the interval it simulates. */
	private double simTime;
	/** Sim-clock time the autopilot first asked for a disarm; negative while it is not asking. */
	private double disarmAt = -1.0;
	/** Whether a land-now command has been applied this flight. */
	private boolean landNowApplied;
	/** Crash events counted this flight. */
	private int crashes;

	/** Where the entity was left last tick; null before the first write. */
	private Vec3 written;
	/** Game time of the last tick this flight ran. */
	long lastTick;
	/** False until the pilot has been told this flight may have stalled. */
	boolean announcedStuck;

	private ServerReturnFlight(ServerRescueWorld world) {
		this.world = world;
	}

	/** The running sim. */
	DroneSim sim() {
		return sim;
	}

	/**
	 * The extra watts the drone's VTX power setting draws; {@code 0} when the
	 * setting is auto.
	 */
	static double videoPowerDelta(Map<String, Float> tune, DroneBuild build) {
		VtxTable table = VtxTables.of(build.video());
		VtxPowerSettings.Selection selection = VtxPowerSettings.selection(tune, table);
		return selection.auto() ? 0.0 : table.extraW(selection.index());
	}

	/**
	 * Build a flight for a loaded drone and start its autopilot. Seeds the sim
	 * from the entity (battery, wear, tune, power delta, pose and velocity).
	 */
	static ServerReturnFlight start(QuadcopterEntity drone, ReturnPlan plan, ServerLevel level,
			ServerRescueWorld world) {
		ServerReturnFlight flight = new ServerReturnFlight(world);
		flight.cfg = plan.settings();
		flight.build = AccessoryPayload.flightBuild(drone);
		flight.params = AirframeSpec.of(flight.build);
		PhysicsRules rules = WorldRules.physics(level.getServer());
		flight.zones.update(ZoneServer.zones(level), ZoneServer.dimension(level), rules,
				drone.getX(), drone.getY(), drone.getZ(), 0.0);

		SimTuning tuning = flight.tuning(level);
		// Per-drone seed salted with the game time.
		long seed = drone.getUUID().getLeastSignificantBits() ^ level.getGameTime();
		flight.sim = new DroneSim(flight.params, TuneMapping.toConfig(drone.tune().values(), flight.params),
				tuning, seed);
		// Carry the entity's battery and wear into the sim.
		flight.sim.setBatteryCharge(drone.batteryCharge());
		flight.sim.setWear(drone.wear());
		flight.sim.setWaterproof(drone.waterproof()
				|| WorldRules.on(level.getServer(), WorldRuleSpecs.WATERPROOF_DRONES));
		flight.sim.setVideoPowerDelta(videoPowerDelta(drone.tune().values(), flight.build));
		FlightHooks.INSTANCE.attachForces(flight.sim, flight.build);

		// Carry the body's current velocity (blocks per tick to per second)
		// into the first step.
		flight.place(drone, drone.getDeltaMovement().scale(20.0));

		flight.input.mode = StabMode.ANGLE;
		flight.input.armSwitch = true;
		flight.input.linkOk = true;

		world.bind(level);
		flight.autopilot.setAutonomous(true);
		flight.autopilot.start(flight.sim, drone.getX(), drone.getY(), drone.getZ(),
				plan.homeX(), plan.homeY(), plan.homeZ(), world, flight.cfg);
		flight.lastTick = level.getGameTime();
		return flight;
	}

	/**
	 * Seat the sim at the aircraft's current pose with {@code initialVelocity}
	 * and remember that pose for the resync check. The entity is not written.
	 */
	private void place(QuadcopterEntity drone, Vec3 initialVelocity) {
		Handover.place(sim, snapshot,
				drone.getX(), drone.getY(), drone.getZ(), drone.orientation(),
				initialVelocity.x, initialVelocity.y, initialVelocity.z,
				true);
		// The pose this flight will resync against - the entity is untouched from
		// here to the first move, so its position is exactly it.
		written = drone.position();
	}

	/**
	 * The tuning the sim runs under - the world's rule tuning with the zones
	 * the drone is in applied, and part compatibility set by the world rule.
	 */
	private SimTuning tuning(ServerLevel level) {
		SimTuning tuning = zones.apply(zones.rules().toSimTuning());
		tuning.partCompatibility = WorldRules.partCompatibility(level.getServer())
				.enforced();
		return tuning;
	}

	/**
	 * Re-tune the sim when the zone rules at the drone change. Leaving an
	 * infinite-battery zone keeps the charge the sim holds at that moment.
	 */
	private void followZones(QuadcopterEntity drone, ServerLevel level) {
		boolean wasInfinite = zones.rules().infiniteBattery();
		if (zones.update(ZoneServer.zones(level),
				ZoneServer.dimension(level),
				WorldRules.physics(level.getServer()),
				drone.getX(), drone.getY(), drone.getZ(), 0.05)) {
			sim.setTuning(tuning(level));
			// The drop to finite battery keeps the charge held when leaving the zone instead of
			// restoring an earlier value.
			if (wasInfinite && !zones.rules().infiniteBattery()) sim.keepBatteryCharge();
		}
	}

	/**
	 * Advance one server tick and return how the flight stands.
	 */
	Outcome tick(QuadcopterEntity drone, ServerLevel level, ReturnPlan plan, @Nullable ServerPlayer owner) {
		// Rebinding every tick makes the world queries below run against this tick's level.
		this.world.bind(level);
		followZones(drone, level);
		// Exempt the chunk column the drone is in.
		world.exempt(SectionPos.blockToSectionCoord(drone.getBlockX()),
				SectionPos.blockToSectionCoord(drone.getBlockZ()));
		lastTick = level.getGameTime();

		// Something other than the autopilot moved the entity: adopt its
		// position at rest and restart the autopilot from there.
		if (written != null && drone.position().distanceToSqr(written) > RESYNC_DISTANCE * RESYNC_DISTANCE) {
			place(drone, Vec3.ZERO);
			autopilot.start(sim, drone.getX(), drone.getY(), drone.getZ(),
					plan.homeX(), plan.homeY(), plan.homeZ(), world, cfg);
		}

		// Home target: beside the owner when following and within reach,
		// otherwise the plan's saved home.
		Vec3 followed = plan.followOwner() && owner != null && owner.level() == level
				&& !owner.isSpectator()
				? pilotHome(owner.position(), drone.position(), owner.getYRot()) : null;
		// Following applies only within 1500 blocks horizontally of the drone. Beyond that, or
		// without an eligible owner, the drone flies to the plan's home.
		if (followed != null && Math.hypot(followed.x - drone.getX(), followed.z - drone.getZ()) <= 1500.0) {
			autopilot.moveHome(followed.x, followed.y, followed.z);
		} else {
			autopilot.moveHome(plan.homeX(), plan.homeY(), plan.homeZ());
		}
		// landNowApplied makes the land-now command reach the autopilot at most once per flight,
		// even though the plan keeps reporting it every tick.
		if (plan.landNow() && !landNowApplied) {
			landNowApplied = true;
			autopilot.landNow(world);
		}

		// More sub-steps at speed, so a fast drone does not skip through
		// terrain between ticks.
		Telemetry t = sim.telemetry();
		double speed = Double.isFinite(t.speed) ? t.speed : 0.0;
		// Sub-step count is the tick's travel at the current speed divided by SLICE_DISTANCE,
		// rounded up and held to 4..8. For example, 30 blocks/s gives 30 * 0.05 / 0.3 = 5 slices,
		// 60 blocks/s gives 10 and is capped at 8, and 0 gives 4. A non-finite speed counts as 0,
		// so it gets the minimum.
		int slices = Math.max(MIN_SLICES, Math.min(MAX_SLICES,
				(int) Math.ceil(speed * TICK_NANOS * 1.0e-9 / SLICE_DISTANCE)));
		long remainingNanos = TICK_NANOS;
		// Impacts are cleared once per tick, not per slice, so the cap in collectImpacts applies
		// to the whole tick.
		impacts.clear();
		for (int s = 0; s < slices; s++) {
			// The last slice takes whatever integer division left over, so the slices always sum
			// to exactly TICK_NANOS. With 6 slices, five run for 8,333,333 ns and the last runs
			// for 8,333,335 ns.
			long chunkNanos = (s == slices - 1) ? remainingNanos : TICK_NANOS / slices;
			remainingNanos -= chunkNanos;
			double dt = chunkNanos * 1.0e-9;

			autopilot.update(dt, sim, drone.getX(), drone.getY(), drone.getZ(), world, cfg);
			// Autopilot outputs are clamped every slice, and NaN becomes 0, so a sim blow-up
			// cannot feed non-finite sticks back in. Mode and arm switch are reasserted every
			// slice.
			input.roll = clamp(autopilot.roll(), -1, 1);
			input.pitch = clamp(autopilot.pitch(), -1, 1);
			input.yaw = clamp(autopilot.yaw(), -1, 1);
			input.throttle = clamp(autopilot.throttle(), 0, 1);
			input.mode = StabMode.ANGLE;
			input.armSwitch = true;

			// Force a disarm once the autopilot has asked for one for longer
			// than the grace period.
			if (autopilot.wantsDisarm()) {
				// The first request stamps the sim clock. The disarm is forced once at least
				// DISARM_GRACE of sim time has passed since that stamp, measured in simulated
				// time, not wall time.
				if (disarmAt < 0) disarmAt = simTime;
				else if (simTime - disarmAt >= DISARM_GRACE) sim.forceDisarm(DisarmReason.FORCED);
			} else {
				disarmAt = -1.0;
			}

			fillEnvironment(level, drone);
			snags.fill(level, sim, env, dt);
			sim.step(chunkNanos, input, env, result);
			move(drone);
			collectImpacts();
			crashes += sim.events().count(SimEventType.CRASH);
			simTime += dt;
			// Once disarmed, the remaining slices are not run, so simTime advances only by the
			// time actually simulated.
			if (!sim.telemetry().armed) break;
		}

		snags.applyWear(level, drone, sim);
		applyWear(level, drone);
		write(drone);

		if (sim.telemetry().armed) return Outcome.FLYING;
		// A disarm outside the LANDED phase counts as a lost drone.
		return autopilot.phase() == RescuePhase.LANDED ? Outcome.LANDED : Outcome.LOST;
	}

	int crashes() {
		return crashes;
	}

	/**
	 * Collect this slice's harmful impacts, as judged by
	 * {@link CrashDamage#harmful}, for {@link #applyWear}; at most 16 per tick.
	 */
	private void collectImpacts() {
		ImpactLog log = sim.impacts();
		// The size check stops collection at 16 harmful impacts across all slices of the tick.
		for (int i = 0; i < log.size() && impacts.size() < 16; i++) {
			ImpactSample impact = log.get(i);
			if (CrashDamage.harmful(build, impact)) impacts.add(impact);
		}
	}

	/**
	 * Apply the collected impacts to the entity's wear through
	 * {@link DroneWear#apply}, scaled by the world's crash-damage strength.
	 * Newly broken parts play the item-break sound.
	 */
	private void applyWear(ServerLevel level, QuadcopterEntity drone) {
		if (impacts.isEmpty()) return;
		float strength = WorldRules.crashDamageStrength(level.getServer());
		// A strength of zero or less turns crash wear off entirely.
		if (strength <= 0f) return;
		PartWear before = drone.wear();
		PartWear after = DroneWear.apply(before, drone.build(), impacts, strength, level.getRandom().nextLong());
		// Unchanged wear skips the entity and sim writes and the sound.
		if (after.equals(before)) return;
		drone.setWear(after);
		sim.setWear(after);
		if (DroneWear.newlyBroken(before, after)) {
			level.playSound(null, drone.getX(), drone.getY(), drone.getZ(), SoundEvents.ITEM_BREAK,
					SoundSource.NEUTRAL, 0.7f, 1.3f);
		}
	}

	/**
	 * Where the drone should go while following the pilot: directly away from
	 * the pilot at {@link #PILOT_HOME_OFFSET}, at the pilot's feet level. If
	 * the drone sits right above the pilot (direction undefined) it uses the
	 * pilot's facing instead.
	 */
	static Vec3 pilotHome(Vec3 feet, Vec3 drone, float yawDegrees) {
		double dx = drone.x - feet.x;
		double dz = drone.z - feet.z;
		double d = Math.sqrt(dx * dx + dz * dz);
		// Below 1e-3 blocks of horizontal separation, the direction to the drone is unusable. Yaw
		// 0 gives (0, 1), which is +Z; yaw 90 gives (-1, 0), which is -X.
		if (d < 1.0e-3) {
			// Stacked: fall back to the pilot's facing (Minecraft yaw 0 faces +Z).
			double yaw = Math.toRadians(yawDegrees);
			dx = -Math.sin(yaw);
			dz = Math.cos(yaw);
			d = 1.0;
		}
		// Worked example: pilot at (0, 64, 0) and drone at (3, 70, 4) give d = 5 and a home of
		// (1.5, 64, 2).
		return new Vec3(feet.x + dx / d * PILOT_HOME_OFFSET, feet.y,
				feet.z + dz / d * PILOT_HOME_OFFSET);
	}

	/**
	 * Fill the sim environment from the world, measured at the body's centre
	 * above the hitbox foot.
	 */
	private void fillEnvironment(ServerLevel level, QuadcopterEntity drone) {
		// hitboxFootOffset is negated to lift the sample point from the entity's foot position to
		// the body's centre.
		double com = -params.hitboxFootOffset;
		double x = drone.getX();
		double y = drone.getY() + com;
		double z = drone.getZ();
		env.groundDistance = groundDistance(level, drone, x, y, z);
		// The solid probe only runs when ground is within its reach.
		env.solidDistance = env.groundDistance < SOLID_PROBE
				? solidDistance(level, drone, x, y, z) : Double.POSITIVE_INFINITY;
		env.fluid = fluidAt(level, x, y, z);
		env.waterSurface = WaterSurface.relative(level, x, y, z);
		// Exponential falloff from 1.225 at sea level with an 8500 scale height. Below sea level,
		// density stays at 1.225. At 85 blocks above sea level, density is 1.225 * e^-0.01 ≈
		// 1.213.
		env.airDensity = 1.225 * Math.exp(-Math.max(0, y - level.getSeaLevel()) / 8500.0);
		env.ambientTempC = 20.0;
		env.skyView = 1.0;
		WindModel.fill(level, x, y, z, env.groundDistance, env);
	}

	/**
	 * Distance down to the first collider or fluid within the ground probe.
	 * Infinite when the chunk is not loaded or nothing is hit above the build
	 * floor; the distance to the floor when the probe reaches it.
	 */
	private static double groundDistance(Level level, QuadcopterEntity drone, double x, double y, double z) {
		// An unloaded chunk reads as no ground at all rather than as a hit.
		if (!level.hasChunk(SectionPos.posToSectionCoord(x), SectionPos.posToSectionCoord(z))) {
			return Double.POSITIVE_INFINITY;
		}
		double floor = level.getMinY();
		// At or below the build floor: answer without a ray cast.
		if (y <= floor) return 0.0;
		// Never ray-cast past the build floor.
		double probeEnd = Math.max(y - GROUND_PROBE, floor);
		BlockHitResult hit = level.clip(new ClipContext(
				new Vec3(x, y, z), new Vec3(x, probeEnd, z),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, drone));
		// A miss that reached the build floor reports the distance to the floor. A miss that
		// stopped short of the floor reports infinity.
		return hit.getType() == HitResult.Type.MISS
				? (probeEnd <= floor ? y - floor : Double.POSITIVE_INFINITY)
				: Math.max(0.0, y - hit.getLocation().y);
	}

	/**
	 * Distance down to the first collider within the solid probe, ignoring
	 * fluids. Infinite on a miss.
	 */
	private static double solidDistance(Level level, QuadcopterEntity drone, double x, double y, double z) {
		BlockHitResult hit = level.clip(new ClipContext(
				new Vec3(x, y, z), new Vec3(x, y - SOLID_PROBE, z),
				ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, drone));
		return hit.getType() == HitResult.Type.MISS
				? Double.POSITIVE_INFINITY : Math.max(0.0, y - hit.getLocation().y);
	}

	private static Fluid fluidAt(Level level, double x, double y, double z) {
		BlockPos pos = BlockPos.containing(x, y, z);
		if (!level.hasChunk(SectionPos.posToSectionCoord(x), SectionPos.posToSectionCoord(z))
				|| level.isOutsideBuildHeight(pos)) {
			return Fluid.NONE;
		}
		FluidState fluid = level.getFluidState(pos);
		// Inside a fluid block but above its fluid height counts as no fluid.
		if (fluid.isEmpty() || y > pos.getY() + fluid.getHeight(level, pos)) return Fluid.NONE;
		return fluid.is(FluidTags.LAVA) ? Fluid.LAVA : Fluid.WATER;
	}

	/**
	 * Move the entity by the sim's step and feed the per-axis
	 * requested-vs-actual result back to the sim, with the contact normal
	 * when the entity hit something obliquely.
	 */
	private void move(QuadcopterEntity drone) {
		MoveReport r = report;
		r.clear();

		// A non-finite step from the sim is dropped rather than passed to move().
		double rx = result.dx, ry = result.dy, rz = result.dz;
		// Zeroing the step also leaves moved false, so the entity is not moved and the report
		// shows a zero request.
		if (!Double.isFinite(rx) || !Double.isFinite(ry) || !Double.isFinite(rz)) {
			rx = 0;
			ry = 0;
			rz = 0;
		}

		double bx = drone.getX();
		double by = drone.getY();
		double bz = drone.getZ();
		// Skip collision for a zero displacement.
		boolean moved = rx != 0 || ry != 0 || rz != 0;
		if (moved) drone.move(MoverType.SELF, new Vec3(rx, ry, rz));
		double ax = drone.getX() - bx;
		double ay = drone.getY() - by;
		double az = drone.getZ() - bz;

		r.requestedX = rx;
		r.requestedY = ry;
		r.requestedZ = rz;
		r.actualX = ax;
		r.actualY = ay;
		r.actualZ = az;

		// On an oblique contact, report the contact normal and compare
		// against the deflected delta the entity wanted.
		double ex = rx, ey = ry, ez = rz;
		// Only when the entity actually moved and reports an oblique contact do the normal and
		// deflected delta replace the raw request as the reference.
		if (moved && drone.obliqueContact()) {
			Vec3 normal = drone.obliqueNormal();
			Vec3 wanted = drone.obliqueDelta();
			r.contactNormalX = normal.x;
			r.contactNormalY = normal.y;
			r.contactNormalZ = normal.z;
			ex = wanted.x;
			ey = wanted.y;
			ez = wanted.z;
		}

		// Blocked compares against the effective delta, not the raw command.
		r.hitX = Math.abs(ax - ex) > HIT_EPSILON;
		r.hitY = Math.abs(ay - ey) > HIT_EPSILON;
		r.hitZ = Math.abs(az - ez) > HIT_EPSILON;

		// The support gap is only sampled while grounded or sleeping.
		Telemetry t = sim.telemetry();
		// Outside grounded or sleeping, supportGap keeps whatever value r.clear() gave it.
		if (t.grounded || t.sleeping) r.supportGap = drone.supportGap(SUPPORT_PROBE);
		sim.afterMove(r);
	}

	/** Maps each entity motor slot to the sim's motor index. */
	private static final int[] LAYOUT_TO_SIM = {3, 1, 2, 0};
	private static final float PI = (float) Math.PI;

	private void write(QuadcopterEntity drone) {
		Quaterniond q = result.orientation;
		// Narrowing to float can drift off unit length, so the quaternion is normalized before
		// use. The entity receives the sim orientation turned half a turn about Y.
		body.set((float) q.x, (float) q.y, (float) q.z, (float) q.w).normalize().rotateY(PI);
		drone.setAttitude(body);
		// Yaw derived from the attitude just published.
		drone.setYRot(QuadcopterEntity.yawDegrees(body));

		// Motor powers as a fraction of max RPM in the entity's layout; the
		// packed outputs read zero while disarmed.
		Telemetry t = sim.telemetry();
		// Converts omegaMax from rad/s to RPM. For example, 3000 rad/s is 3000 * 60 / 2π ≈ 28,648
		// RPM.
		double rpmMax = params.omegaMax * 60.0 / (2.0 * Math.PI);
		for (int i = 0; i < 4; i++) {
			double rpm = t.motorRpm[LAYOUT_TO_SIM[i]];
			// The absolute value gives a 0..1 fraction whatever the sign of the RPM. A zero
			// maximum or a non-finite reading gives 0 instead of a division result or NaN.
			motors[i] = rpmMax > 0 && Double.isFinite(rpm) ? (float) (Math.abs(rpm) / rpmMax)
					: 0f;
		}
		drone.setArmed(t.armed);
		drone.setMotorOutputsPacked(t.armed
				? StateValidation.packMotors(motors[0], motors[1], motors[2], motors[3]) : 0);
		// Battery charge is published clamped to 0..1 whatever the sim reports.
		drone.setBatteryCharge((float) Math.max(0.0, Math.min(1.0, t.batteryCharge)));

		sim.getVelocity(velocity);
		// Converts per-second sim velocity to per-tick entity motion, the inverse of the ×20
		// applied in start. Non-finite components become 0.
		drone.setDeltaMovement(new Vec3(finite(velocity.x), finite(velocity.y), finite(velocity.z)).scale(0.05));
		// Remember where the entity was left for next tick's resync check.
		written = drone.position();
	}

	/** Clamp stick value that may be NaN after sim blow-up. */
	private static double clamp(double v, double min, double max) {
		return Double.isFinite(v) ? Math.max(min, Math.min(max, v)) : 0;
	}

	/** Non-finite values become zero. */
	private static double finite(double v) {
		return Double.isFinite(v) ? v : 0.0;
	}
}
