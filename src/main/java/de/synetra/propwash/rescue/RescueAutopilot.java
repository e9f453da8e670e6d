/*
 * Flies a simulated drone back to a home point, around obstacles, and lands it, by producing roll,
 * pitch, yaw and throttle stick values each tick. start() resets all state, picks a cruise
 * altitude and the first phase. Each update() then reads the drone state and runs plan() about
 * every PLAN_INTERVAL seconds, and on the first tick after any phase change, to move between
 * CLIMB, ESCAPE, CRUISE, HOLD, LAND and LANDED. Next, guideAndControl() turns the current phase's
 * target into a desired velocity and vertical rate, and control() turns those into stick outputs.
 * Obstacle checks go through WorldProbe sweeps and a per-thread RoutePlanner, and a progress
 * watchdog escalates from climbing higher to escaping to holding.
 */
package de.synetra.propwash.rescue;

import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.Axis;
import de.synetra.propwash.sim.BatteryState;
import de.synetra.propwash.sim.BuildAnalysis;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.FlightControllerConfig;
import de.synetra.propwash.sim.PidProfile;
import de.synetra.propwash.sim.RateProfile;
import de.synetra.propwash.sim.SimTuning;
import de.synetra.propwash.sim.StickMath;
import de.synetra.propwash.sim.Telemetry;
import de.synetra.propwash.sim.ThrottleCurve;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Autopilot that flies the drone back to its home point, working around
 * obstacles, and lands it.
 */
public final class RescueAutopilot {

    /**
     * Horizontal distance from home below which the drone counts as arrived; HomeGoal accepts 0.5
     * more than this.
     */
    public static final double LAND_RADIUS = 1.2;

    /**
     * Gravity the thrust-to-weight figure is scaled to when the simulation uses a different
     * gravity.
     */
    private static final double G = 9.81;
    /**
     * Also the largest time step one update may advance, so after a long stall time and timers
     * move by only this much.
     */
    private static final double PLAN_INTERVAL = 0.1;
    /**
     * Deceleration used in the stopping-speed rule v = sqrt(2 * a * d); with 4 m to spare the
     * speed is sqrt(2 * 2.5 * 4) ≈ 4.5.
     */
    private static final double BRAKE_ACCEL = 2.5;
    private static final double MAX_TILT_DEG = 35.0;
    private static final double KV = 1.6;
    private static final double KI_H = 0.4;
    private static final double MAX_I_H = 1.5;
    private static final double KP_POS = 0.9;
    private static final double KP_ALT = 1.2;
    private static final double KV_Z = 2.5;
    private static final double KI_Z = 1.2;
    private static final double MAX_I_Z = 3.0;
    private static final double YAW_GAIN = 2.5;
    private static final double MAX_YAW_RATE_DEG = 120.0;
    private static final double YAW_MIN_SPEED = 1.5;
    private static final double MIN_FLIGHT_HEIGHT = 1.2;
    private static final double ESCAPE_SPEED = 3.0;
    private static final double STEER_SPEED = 3.0;
    private static final double STEER_TIME = 1.5;
    private static final double STEER_PROBE = 5.0;
    /**
     * The drone must move more than STUCK_MOVE in 3D within STUCK_WINDOW seconds, or the watchdog
     * escalates.
     */
    private static final double STUCK_WINDOW = 4.0;
    private static final double STUCK_MOVE = 1.5;
    private static final double HOLD_RETRY = 4.0;
    private static final double ESCAPE_TIMEOUT = 12.0;
    /**
     * Open-sky candidates are first tried with the wider margin and only then with SKY_MARGIN_MIN.
     */
    private static final double SKY_MARGIN = 0.9;
    private static final double SKY_MARGIN_MIN = 0.35;
    private static final double ESCAPE_MIN_RADIUS = 1.5;
    private static final double ESCAPE_MAX_RADIUS = 16.0;
    private static final int ESCAPE_DIRECTIONS = 24;
    private static final double DIRECT_MAX_DISTANCE = 64.0;
    private static final double TOUCHDOWN_RATE = 0.35;
    private static final double DESCENT_SLOPE = 0.45;
    private static final double LANDED_CONFIRM = 0.3;
    private static final double TERRAIN_STEP = 0.5;
    private static final double TERRAIN_MARGIN = 0.5;
    private static final int GROUND_SCAN_DEPTH = 96;
    private static final int MAX_UNKNOWN_RAISES = 4;
    private static final double LANDING_SPOT_MARGIN = 0.4;
    private static final double LANDING_SPOT_RADIUS = 12.0;
    private static final int LANDING_SPOT_DIRECTIONS = 16;
    private static final double LAND_HERE_RADIUS = 8.0;
    private static final double LANDING_SPOT_LOW = 2.0;
    private static final double LANDING_SPOT_DEEP = 24.0;

    private static final double PATH_SCAN_MAX = 256.0;
    private static final double PATH_SCAN_STEP = 1.0;
    private static final double ROUTE_SPEED = 3.0;
    private static final double ROUTE_SPEED_NARROW = 1.5;
    private static final double ROUTE_LATERAL_GAIN = 1.8;
    private static final double ROUTE_PASS_SLACK = 0.6;
    private static final double ROUTE_REACH_V = 0.6;
    private static final double ROUTE_REPLAN = 1.0;
    private static final double ROUTE_MIN_GAIN = 2.0;
    private static final double ROUTE_GOAL_PROBE = 10.0;
    private static final double ROUTE_TIMEOUT = 20.0;
    private static final double ROUTE_NARROW_INFLATION = 0.45;
    private static final int MAX_RETRIES = 3;
    private static final double PROGRESS_GAIN = 3.0;
    /**
     * Ranks returned by spotQuality: BAD is unusable, POOR is usable but uneven or not landable,
     * GOOD is flat and landable.
     */
    private static final int SPOT_BAD = -1;
    private static final int SPOT_POOR = 0;
    private static final int SPOT_GOOD = 1;
    /**
     * Planner objects are reused per thread, so planRoute copies the waypoints out right after a
     * successful plan.
     */
    private static final ThreadLocal<RoutePlanner> PLANNERS = ThreadLocal.withInitial(RoutePlanner::new);
    /**
     * Detour angles away from the home bearing, alternating sides and growing, so the smallest
     * clear detour wins.
     */
    private static final double[] STEER_OFFSETS_DEG = {25, -25, 50, -50, 75, -75, 100, -100, 130, -130, 160, -160};

    /**
     * Scratch objects the simulator fills on every readDrone call.
     */
    private final Vector3d velocity = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();

    private RescuePhase phase = RescuePhase.IDLE;
    private double homeX;
    private double homeY;
    private double homeZ;
    private double landX;
    private double landZ;
    private double x;
    /**
     * Y of the bottom of the drone's hitbox; every altitude in this class is compared against it.
     */
    private double bottom;
    private double z;
    private double vx;
    private double vy;
    private double vz;
    private double heading;
    private boolean grounded;
    private BatteryState battery = BatteryState.OK;
    private double hoverStick;
    /**
     * Last seen airframe spec; the values derived from it are recomputed only when the spec object
     * or gravity changes.
     */
    private AirframeSpec params;
    private double halfWidth;
    private double height;
    private double thrustToWeight;
    private double gravity = G;
    private double maxSpeed;
    private double hoverFallback;
    private double dragPerMass;
    private double maxTilt;
    private double climbRate;
    private PidProfile pid = new PidProfile();
    private RateProfile rates = new RateProfile();

    private double time;
    private double phaseTime;
    private double planTimer;
    /**
     * Cruise altitude from the settings, clamped by the ceiling; the climb after a blocked direct
     * flight returns to it.
     */
    private double baseAlt;
    private double cruiseAlt;
    /**
     * Highest bottom allowed, two units under the world top minus the drone height.
     */
    private double altCeiling;
    /**
     * Highest bottom the drone may aim for while something is overhead; positive infinity when the
     * sky above is clear.
     */
    private double climbLimit = Double.POSITIVE_INFINITY;
    private double escapeAlt;
    private double holdAlt;
    private double holdX;
    private double holdZ;
    private double escapeX;
    private double escapeZ;
    private boolean direct;
    private boolean holdAtHome;
    private double steerX;
    private double steerZ;
    /**
     * Time until which the steer direction overrides flying toward home; -1 switches steering off.
     */
    private double steerUntil = -1;
    private double groundY;
    /**
     * Speed cap from the distance to the nearest obstacle toward home; recomputed on every cruise
     * plan.
     */
    private double obstacleSpeed = Double.POSITIVE_INFINITY;
    /**
     * Distance along the home line to the first terrain that reaches within clearance of the
     * current bottom.
     */
    private double firstHigh = Double.POSITIVE_INFINITY;
    /**
     * Position and time the watchdog measures movement from.
     */
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    private double progressTime;
    private int stuckLevel;
    private double landedTimer;
    private int unknownRaises;
    private boolean wantsDisarm;
    private double integralX;
    private double integralZ;
    private double integralY;

    /**
     * Waypoint buffers; plans longer than 32 points are cut short.
     */
    private final double[] routeX = new double[32];
    private final double[] routeY = new double[32];
    private final double[] routeZ = new double[32];
    private int routeLen;
    private int routeIdx;
    private boolean routeSky;
    private double routeStartX;
    private double routeStartY;
    private double routeStartZ;
    private double routeSpeed = ROUTE_SPEED;
    private double routeStarted;
    /**
     * Earliest times another ground or sky route may be planned; -1 allows one at once.
     */
    private double routeRetryAt = -1;
    private double skyRetryAt = -1;
    private int retries;
    /**
     * Closest horizontal distance to home reached so far, and the value at the last hold retry;
     * together they decide whether retries count as progress.
     */
    private double bestDistance = Double.POSITIVE_INFINITY;
    private double retryDistance = Double.POSITIVE_INFINITY;
    private boolean gaveUp;
    private boolean autonomous;

    private double desiredVx;
    private double desiredVz;
    private double roll;
    private double pitch;
    private double yaw;
    private double throttle;

    /**
     * readDrone must come first because the ceiling, ground scan and sweeps need the drone's size
     * and position.
     */
    public void start(DroneSim sim, double x, double bottom, double z,
                      double homeX, double homeY, double homeZ, RescueWorld world, RescueSettings cfg) {
        readDrone(sim, x, bottom, z);
        this.homeX = homeX;
        this.homeY = homeY;
        this.homeZ = homeZ;
        this.landX = homeX;
        this.landZ = homeZ;
        time = 0;
        integralX = integralZ = integralY = 0;
        wantsDisarm = false;
        stuckLevel = 0;
        steerUntil = -1;
        landedTimer = 0;
        unknownRaises = 0;
        holdAtHome = false;
        obstacleSpeed = Double.POSITIVE_INFINITY;
        firstHigh = Double.POSITIVE_INFINITY;
        climbLimit = Double.POSITIVE_INFINITY;
        clearRoute();
        routeRetryAt = -1;
        skyRetryAt = -1;
        retries = 0;
        gaveUp = false;

        // Example: maxY 320 and height 0.3 give a ceiling of 317.7.
        altCeiling = world.maxY() - height - 2.0;
        groundY = scanGround(world);
        // Never below the current bottom; homeY 64, altitude 20 and bottom 70 give baseAlt 84.
        baseAlt = Math.min(altCeiling, Math.max(bottom, homeY + cfg.altitude));
        cruiseAlt = baseAlt;
        markProgress();
        double dist = homeDistance();
        bestDistance = dist;
        retryDistance = dist;

        // Close starts fly straight in at low height, without climbing to cruise altitude first.
        if (dist < Math.max(cfg.minDistance, LAND_RADIUS)) {
            direct = true;
            // Keeps the current altitude unless that is under 1.2 above the ground.
            cruiseAlt = Math.max(bottom, groundY + MIN_FLIGHT_HEIGHT);
            if (dist < LAND_RADIUS) {
                arriveHome(world, cfg);
            } else {
                enter(RescuePhase.CRUISE);
            }
        } else {
            direct = false;
            // Raises cruise altitude above terrain on the straight line home, with baseAlt as the
            // floor.
            cruiseAlt = pathAltitude(world, cfg);
            enter(RescuePhase.CLIMB);
        }
    }

    /**
     * When set, arrival always lands, and giving up in HOLD triggers landNow.
     */
    public void setAutonomous(boolean autonomous) {
        this.autonomous = autonomous;
    }

    public boolean autonomous() {
        return autonomous;
    }

    /**
     * True only once retries are used up and the autopilot is still holding.
     */
    public boolean stuck() {
        return gaveUp && phase == RescuePhase.HOLD;
    }

    public boolean gaveUp() {
        return gaveUp;
    }

    /**
     * True while a planned route, ground or sky, is being followed.
     */
    public boolean following() {
        return routeLen > 0;
    }

    public double landX() {
        return landX;
    }

    public double landZ() {
        return landZ;
    }

    /**
     * Ignored when idle, landing or landed; the ground is rescanned first so the spot search and
     * the descent use a fresh ground height.
     */
    public void landNow(RescueWorld world) {
        if (phase == RescuePhase.IDLE || phase == RescuePhase.LANDED || phase == RescuePhase.LAND) return;
        groundY = scanGround(world);
        chooseLandingNear(world);
        holdAtHome = false;
        enter(RescuePhase.LAND);
    }

    public void stop() {
        phase = RescuePhase.IDLE;
        wantsDisarm = false;
        clearRoute();
        gaveUp = false;
        roll = pitch = yaw = throttle = 0;
    }

    /**
     * Position is read even when dt is not positive, so getters stay current; the negated test
     * also rejects NaN.
     */
    public void update(double dt, DroneSim sim, double x, double bottom, double z,
                       RescueWorld world, RescueSettings cfg) {
        if (phase == RescuePhase.IDLE) return;
        readDrone(sim, x, bottom, z);
        if (!(dt > 0)) return;
        dt = Math.min(dt, PLAN_INTERVAL);
        time += dt;
        phaseTime += dt;

        // Once LANDED, planning stops for good until start() is called again.
        if (phase != RescuePhase.LANDED) {
            planTimer -= dt;
            if (planTimer <= 0) {
                planTimer = PLAN_INTERVAL;
                plan(world, cfg);
            }
        }
        // Touchdown is checked after planning, so a phase switch made by plan() this tick applies
        // before the check.
        if (phase == RescuePhase.LAND) detectTouchdown(dt);
        // A landed drone keeps zero sticks and a standing disarm request on every tick.
        if (phase == RescuePhase.LANDED) {
            roll = pitch = yaw = throttle = 0;
            wantsDisarm = true;
            return;
        }
        guideAndControl(dt, cfg);
    }

    public RescuePhase phase() { return phase; }
    public boolean active() { return phase != RescuePhase.IDLE; }
    public boolean wantsDisarm() { return wantsDisarm; }
    public double roll() { return roll; }
    public double pitch() { return pitch; }
    public double yaw() { return yaw; }
    public double throttle() { return throttle; }
    public double homeX() { return homeX; }
    public double homeY() { return homeY; }
    public double homeZ() { return homeZ; }
    public double cruiseAltitude() { return cruiseAlt; }

    /**
     * Horizontal distance only; height difference is ignored.
     */
    public double homeDistance() {
        double dx = homeX - x;
        double dz = homeZ - z;
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The landing target follows home only before landing starts, so a descent in progress keeps
     * its chosen spot.
     */
    public void moveHome(double homeX, double homeY, double homeZ) {
        this.homeX = homeX;
        this.homeY = homeY;
        this.homeZ = homeZ;
        if (phase != RescuePhase.LAND && phase != RescuePhase.LANDED) {
            landX = homeX;
            landZ = homeZ;
        }
        // A hold at home moves with the home point.
        if (holdAtHome) {
            holdX = homeX;
            holdZ = homeZ;
        }
    }

    /**
     * Airframe-derived values are cached, while PID, rates and the tilt limit are refreshed on
     * every call because the controller config can change.
     */
    private void readDrone(DroneSim sim, double x, double bottom, double z) {
        AirframeSpec p = sim.params();
        double gravity = sim.gravity();
        if (p != params || gravity != this.gravity) {
            params = p;
            this.gravity = gravity;
            BuildAnalysis analysis = BuildAnalysis.of(p.build);
            halfWidth = 0.5 * p.hitboxWidth;
            height = p.hitboxHeight;
            double tw = analysis.thrustToWeight()
                * (G / SimTuning.referenceGravity(gravity));
            // Falls back to 1.5 when the analysis gives no usable value or one too close to hover.
            thrustToWeight = Double.isFinite(tw) && tw > 1.05 ? tw : 1.5;
            double top = analysis.topSpeedAngleKmh() / 3.6;
            // Uses 80% of the top speed in m/s; 90 km/h gives 25 m/s and a limit of 20.
            maxSpeed = Double.isFinite(top) && top > 2.0 ? 0.80 * top : 6.0;
            double hover = analysis.hoverThrottlePercent() / 100.0;
            hoverFallback = Double.isFinite(hover) && hover > 0.02 ? hover : 0.45;
            double area = 0.5 * (p.areaZ + p.areaY);
            // Quadratic drag per unit mass, used in control() as a feedforward term to hold a
            // commanded speed.
            dragPerMass = p.massKg > 0 ? 0.6125 * p.dragCoefficient * area / p.massKg : 0.0;
            // Kept between 1.5 and 4; thrust-to-weight 3 gives 2.8.
            climbRate = Math.max(1.5, Math.min(4.0, 1.0 + 0.6 * thrustToWeight));
        }
        FlightControllerConfig config = sim.config();
        pid = config.pid;
        rates = config.rates;
        // At this tilt the vertical part of full thrust is still 1.25 g; thrust-to-weight 2.5
        // gives acos(0.5) = 60°, which the 35° cap then limits.
        double tiltByThrust = Math.acos(Math.min(1.0, 1.25 / thrustToWeight));
        double tiltByAngleLimit = Math.toRadians(Math.max(5.0, pid.angleLimitDeg - 3.0));
        // Final tilt is the smallest of the thrust limit, the angle limit minus 3° and 35°, but
        // never under 8°.
        maxTilt = Math.max(Math.toRadians(8.0), Math.min(Math.toRadians(MAX_TILT_DEG),
            Math.min(tiltByThrust, tiltByAngleLimit)));

        sim.getVelocity(velocity);
        sim.getAttitude(orientation);
        Telemetry tm = sim.telemetry();
        this.x = x;
        this.bottom = bottom;
        this.z = z;
        vx = finite(velocity.x);
        vy = finite(velocity.y);
        vz = finite(velocity.z);
        // Yaw taken from the quaternion's Y and W parts; exact for a pure rotation about Y and
        // wrapped into (-π, π].
        heading = wrap(2.0 * Math.atan2(orientation.y, orientation.w));
        grounded = tm.grounded;
        battery = tm.batteryState;
        // Uses the telemetry hover stick only when it lies strictly between 0.02 and 1.
        hoverStick = tm.hoverThrottleStick > 0.02 && tm.hoverThrottleStick < 1.0
            ? tm.hoverThrottleStick : hoverFallback;
    }

    /**
     * A planTimer of 0 makes plan() run on the next update.
     */
    private void enter(RescuePhase next) {
        phase = next;
        phaseTime = 0;
        planTimer = 0;
        landedTimer = 0;
        // CLIMB and ESCAPE keep the drone over the spot where they began.
        if (next == RescuePhase.CLIMB || next == RescuePhase.ESCAPE) {
            holdX = x;
            holdZ = z;
        }
        if (next != RescuePhase.CRUISE) {
            steerUntil = -1;
            obstacleSpeed = Double.POSITIVE_INFINITY;
        }
        // Routes survive only into CRUISE and ESCAPE, the two phases that follow them.
        if (next != RescuePhase.CRUISE && next != RescuePhase.ESCAPE) clearRoute();
    }

    private void clearRoute() {
        routeLen = 0;
        routeIdx = 0;
        routeSky = false;
    }

    private void enterHold() {
        holdAtHome = false;
        holdX = x;
        holdZ = z;
        // Keeps the current altitude unless it is under 1.2 above the ground, and never aims above
        // the climb limit unless already there.
        holdAlt = Math.max(bottom, Math.min(groundY + MIN_FLIGHT_HEIGHT, climbLimit));
        enter(RescuePhase.HOLD);
    }

    /**
     * With autoLand or autonomous mode it lands at once; otherwise it hovers over home at the
     * current altitude until planHold sees landing allowed.
     */
    private void arriveHome(RescueWorld world, RescueSettings cfg) {
        if (cfg.autoLand || autonomous) {
            chooseLandingSpot(world);
            enter(RescuePhase.LAND);
            return;
        }
        holdX = homeX;
        holdZ = homeZ;
        holdAlt = bottom;
        enter(RescuePhase.HOLD);
        holdAtHome = true;
    }

    /**
     * Home wins when its footprint is GOOD. Otherwise rings around home are searched, first for
     * spots at most 2 below homeY, then 24 below. A POOR, uncovered home beats any POOR ring spot,
     * and if nothing is found the target stays at home.
     */
    private void chooseLandingSpot(RescueWorld world) {
        landX = homeX;
        landZ = homeZ;
        double half = halfWidth + LANDING_SPOT_MARGIN;
        double homeTop = WorldProbe.maxSurface(world, homeX, homeZ, half);
        // Covered means the footprint surface is more than 1 above homeY and the drone is at or
        // over it, so landing there would put it on a roof.
        boolean covered = homeTop > homeY + 1.0 && bottom >= homeTop;
        int homeQuality = covered ? SPOT_BAD : spotQuality(world, homeX, homeZ, half, bottom);
        if (homeQuality == SPOT_GOOD) return;

        double[] poor = {Double.NaN, Double.NaN};
        if (searchSpot(world, half, LANDING_SPOT_LOW, poor)) return;
        if (searchSpot(world, half, LANDING_SPOT_DEEP, poor)) return;
        if (homeQuality == SPOT_POOR && !covered) return;
        if (!Double.isNaN(poor[0])) {
            landX = poor[0];
            landZ = poor[1];
        }
    }

    /**
     * Rings of radius 1 to 12 around home, with 16 directions each, start on the bearing from home
     * toward the drone and alternate sides (k = 0, 1, 2, 3 gives offsets 0, +1, -1, +2 steps), so
     * spots on the drone's side come first. It returns true on the first GOOD spot and records
     * only the first POOR one in poor.
     */
    private boolean searchSpot(RescueWorld world, double half, double below, double[] poor) {
        double dx = x - homeX;
        double dz = z - homeZ;
        double base = dx * dx + dz * dz > 1.0e-6 ? Math.atan2(dx, dz) : 0.0;
        double step = 2.0 * Math.PI / LANDING_SPOT_DIRECTIONS;
        for (double r = 1.0; r <= LANDING_SPOT_RADIUS; r += 1.0) {
            for (int k = 0; k < LANDING_SPOT_DIRECTIONS; k++) {
                int n = (k + 1) / 2;
                double angle = base + (k % 2 == 1 ? n : -n) * step;
                double px = homeX + r * Math.sin(angle);
                double pz = homeZ + r * Math.cos(angle);
                double top = WorldProbe.maxSurface(world, px, pz, half + 0.3);
                // A candidate's surface must lie within [homeY - below, homeY + 1] and not above
                // the drone's bottom.
                if (!(top <= homeY + 1.0 && top >= homeY - below && top <= bottom + 1.0e-3)) continue;
                int quality = spotQuality(world, px, pz, half, bottom);
                if (quality == SPOT_GOOD) {
                    landX = px;
                    landZ = pz;
                    return true;
                }
                if (quality == SPOT_POOR && Double.isNaN(poor[0])) {
                    poor[0] = px;
                    poor[1] = pz;
                }
            }
        }
        return false;
    }

    /**
     * Searches rings up to 8 around the current position, starting toward home. A spot needs a
     * clear horizontal sweep from the drone to be chosen, and the first GOOD one wins. A POOR spot
     * under the drone keeps the drone there, and a BAD one is swapped for the first reachable POOR
     * spot if one exists.
     */
    private void chooseLandingNear(RescueWorld world) {
        landX = x;
        landZ = z;
        double half = halfWidth + LANDING_SPOT_MARGIN;
        int below = spotQuality(world, x, z, half, bottom);
        if (below == SPOT_GOOD) return;
        double dx = homeX - x;
        double dz = homeZ - z;
        double base = dx * dx + dz * dz > 1.0e-6 ? Math.atan2(dx, dz) : heading;
        double step = 2.0 * Math.PI / LANDING_SPOT_DIRECTIONS;
        double poorX = Double.NaN;
        double poorZ = Double.NaN;
        double inflation = WorldProbe.fitInflation(world, x, bottom, z,
            halfWidth, height, 0.25);
        for (double r = 1.0; r <= LAND_HERE_RADIUS; r += 1.0) {
            for (int k = 0; k < LANDING_SPOT_DIRECTIONS; k++) {
                int n = (k + 1) / 2;
                double angle = base + (k % 2 == 1 ? n : -n) * step;
                double px = x + r * Math.sin(angle);
                double pz = z + r * Math.cos(angle);
                int quality = spotQuality(world, px, pz, half, bottom);
                if (quality == SPOT_BAD) continue;
                // Only the first POOR spot is kept, so later POOR spots skip the costly sweep.
                if (quality == SPOT_POOR && !Double.isNaN(poorX)) continue;
                double free = WorldProbe.sweep(world, x, bottom, z, halfWidth,
                    height, inflation, 0.5 * inflation, px - x, 0, pz - z, r);
                if (free < r - 1.0e-6) continue;
                if (quality == SPOT_GOOD) {
                    landX = px;
                    landZ = pz;
                    return;
                }
                poorX = px;
                poorZ = pz;
            }
        }
        // A BAD spot underneath is still kept when no reachable POOR spot was found.
        if (below == SPOT_POOR || Double.isNaN(poorX)) return;
        landX = poorX;
        landZ = poorZ;
    }

    /**
     * Covers every cell column under the square footprint. The epsilons keep an edge that sits
     * exactly on a cell border from pulling in the next column: x = 10.5 with half 0.5 gives the
     * single column 10. The result is BAD if any column is unknown or lethal, GOOD if all are
     * landable at one height, and POOR otherwise.
     */
    static int spotQuality(RescueWorld world, double x, double z, double half, double fromBottom) {
        int x0 = WorldProbe.floor(x - half + 1.0e-7);
        int x1 = WorldProbe.floor(x + half - 1.0e-7);
        int z0 = WorldProbe.floor(z - half + 1.0e-7);
        int z1 = WorldProbe.floor(z + half - 1.0e-7);
        int top = Integer.MIN_VALUE;
        boolean flat = true;
        boolean solid = true;
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                long column = columnGround(world, cx, cz, fromBottom);
                // Arithmetic shift restores negative heights too, because the ordinal lives only
                // in the low 8 bits.
                int y = (int) (column >> 8);
                Ground kind = Ground.values()[(int) (column & 0xFF)];
                if (kind == Ground.UNKNOWN || kind.lethal()) {
                    return SPOT_BAD;
                }
                if (!kind.landable()) solid = false;
                if (top == Integer.MIN_VALUE) {
                    top = y;
                } else if (y != top) {
                    flat = false;
                }
            }
        }
        return solid && flat ? SPOT_GOOD : SPOT_POOR;
    }

    // Packs the ground height into the upper bits and the Ground ordinal into the low 8 bits.
    static long columnGround(RescueWorld world, int cx, int cz, double fromBottom) {
        // Scanning starts just under the drone's bottom, or under the reported surface if that is
        // no higher, so air above the surface is skipped. It stops after 96 cells or at minY, and
        // the height returned is the top face (y + 1) of the first non-empty cell.
        int start = WorldProbe.floor(fromBottom + 1.0e-4) - 1;
        int surface = world.surfaceY(cx, cz);
        if (surface != Integer.MIN_VALUE && surface <= fromBottom + 1.0e-4) {
            start = surface - 1;
        }
        int end = Math.max(world.minY(), start - GROUND_SCAN_DEPTH);
        for (int y = start; y >= end; y--) {
            Ground kind = world.ground(cx, y, cz);
            if (kind != Ground.NONE) return ((long) (y + 1) << 8) | kind.ordinal();
        }
        return ((long) end << 8) | Ground.UNKNOWN.ordinal();
    }

    /**
     * Samples every 1 unit along the straight line home, up to 256, over a footprint widened by
     * clearance. Highest surface 90 and clearance 1 give 91.5, but the result is never below
     * cruiseAlt and never above the ceiling.
     */
    private double pathAltitude(RescueWorld world, RescueSettings cfg) {
        if (!cfg.obstacleAvoidance) return cruiseAlt;
        double dx = homeX - x;
        double dz = homeZ - z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 1.0e-6) return cruiseAlt;
        double ux = dx / dist;
        double uz = dz / dist;
        double half = halfWidth + cfg.clearance;
        double end = Math.min(dist, PATH_SCAN_MAX);
        double highest = Double.NEGATIVE_INFINITY;
        for (double s = 0.0; s <= end + 1.0e-9; s += PATH_SCAN_STEP) {
            highest = Math.max(highest, WorldProbe.maxSurface(world, x + ux * s, z + uz * s, half));
        }
        if (!Double.isFinite(highest)) return cruiseAlt;
        return Math.min(altCeiling, Math.max(cruiseAlt, highest + cfg.clearance + TERRAIN_MARGIN));
    }

    /**
     * Each kind of route may be planned at most once per ROUTE_REPLAN seconds, within a band from
     * 6 under to 12 over the current bottom. A wide inflation of half the clearance is tried
     * first, then a narrower one that lowers route speed; clearance 0.8 with halfWidth 0.3 gives
     * 0.4, then 0.15. Sky plans count only when the planner reports a complete path.
     */
    private boolean planRoute(RescueWorld world, RescueSettings cfg, boolean sky) {
        if (time < (sky ? skyRetryAt : routeRetryAt)) return false;
        if (sky) skyRetryAt = time + ROUTE_REPLAN;
        else routeRetryAt = time + ROUTE_REPLAN;

        RoutePlanner planner = PLANNERS.get();
        double lowest = Math.max(world.minY(), bottom - 6.0);
        double ceiling = Math.min(altCeiling, bottom + 12.0);
        double wide = 0.5 * cfg.clearance;
        double narrow = Math.max(0.02, Math.min(wide, ROUTE_NARROW_INFLATION - halfWidth));
        double[] inflations = narrow < wide - 1.0e-6
            ? new double[]{wide, narrow} : new double[]{wide};
        for (double inflation : inflations) {
            // A new goal per attempt, because HomeGoal keeps search state.
            RoutePlanner.Goal goal = sky
                ? new SkyGoal(halfWidth + 0.35)
                : new HomeGoal(homeX, homeZ, homeDistance(), halfWidth, height, inflation);
            if (planner.plan(world, x, bottom, z, halfWidth, height, inflation,
                lowest, ceiling, sky ? 0.0 : ROUTE_MIN_GAIN, goal)
                && (!sky || planner.complete())) {
                int n = Math.min(planner.size(), routeX.length);
                for (int i = 0; i < n; i++) {
                    routeX[i] = planner.x(i);
                    routeY[i] = planner.bottom(i);
                    routeZ[i] = planner.z(i);
                }
                routeLen = n;
                routeIdx = 0;
                routeSky = sky;
                routeStarted = time;
                routeStartX = x;
                routeStartY = bottom;
                routeStartZ = z;
                routeSpeed = inflation < wide - 1.0e-6 ? ROUTE_SPEED_NARROW : ROUTE_SPEED;
                // A plan that yields no points still counts as a failure.
                return n > 0;
            }
        }
        return false;
    }

    /**
     * Zero estimate, so the planner gets no direction hint; any node with open sky above ends the
     * search.
     */
    private static final class SkyGoal implements RoutePlanner.Goal {
        private final double half;

        SkyGoal(double half) {
            this.half = half;
        }

        @Override
        public double estimate(double x, double bottom, double z) {
            return 0.0;
        }

        @Override
        public boolean reached(RescueWorld world, double x, double bottom, double z) {
            return WorldProbe.skyClear(world, x, bottom, z, half);
        }
    }

    /**
     * Ends the search when a node is within LAND_RADIUS + 0.5 of home, or when a straight sweep
     * toward home of up to 10 from that node is clear.
     */
    private static final class HomeGoal implements RoutePlanner.Goal {
        private final double homeX;
        private final double homeZ;
        private final double halfWidth;
        private final double height;
        private final double inflation;
        /**
         * Sweeps run only for nodes at least 0.5 closer than the last checked one; from a start of
         * 20 the first needs 19 or less, the next 18.5 or less.
         */
        private double checked;

        HomeGoal(double homeX, double homeZ, double startDistance, double halfWidth,
                 double height, double inflation) {
            this.homeX = homeX;
            this.homeZ = homeZ;
            this.halfWidth = halfWidth;
            this.height = height;
            this.inflation = inflation;
            this.checked = startDistance - 0.5;
        }

        @Override
        public double estimate(double x, double bottom, double z) {
            double dx = homeX - x;
            double dz = homeZ - z;
            return Math.sqrt(dx * dx + dz * dz);
        }

        @Override
        public boolean reached(RescueWorld world, double x, double bottom, double z) {
            double d = estimate(x, bottom, z);
            if (d < LAND_RADIUS + 0.5) return true;
            if (d > checked - 0.5) return false;
            checked = d;
            double probe = Math.min(d, ROUTE_GOAL_PROBE);
            double free = WorldProbe.sweep(world, x, bottom, z, halfWidth, height, inflation,
                Math.min(0.25, 0.5 * inflation), homeX - x, 0, homeZ - z, probe);
            return free >= probe - 1.0e-6;
        }
    }

    /**
     * Skips waypoints already reached (within 0.35 horizontally) or passed (not the last, under
     * 0.15 left along the segment and within 0.4 of its line), but only once height is within
     * ROUTE_REACH_V. It then drops the route when it is done, older than 20 s, or when a probe of
     * up to 1 toward the next waypoint is blocked within 0.5. The result tells whether the route
     * is still in use.
     */
    private boolean followRoute(RescueWorld world, RescueSettings cfg) {
        while (routeIdx < routeLen) {
            int i = routeIdx;
            double ey = routeY[i] - bottom;
            double ex = routeX[i] - x;
            double ez = routeZ[i] - z;
            boolean close = ex * ex + ez * ez < 0.35 * 0.35;
            boolean passed = i < routeLen - 1
                && segmentRemaining(i) < 0.15
                && crossTrack(i) < 0.4;
            if (!(close || passed) || !(Math.abs(ey) < ROUTE_REACH_V)) break;
            routeIdx++;
        }
        if (routeIdx >= routeLen || time - routeStarted > ROUTE_TIMEOUT) {
            clearRoute();
            return false;
        }

        double tx = routeX[routeIdx] - x;
        double ty = routeY[routeIdx] - bottom;
        double tz = routeZ[routeIdx] - z;
        double len = Math.sqrt(tx * tx + ty * ty + tz * tz);
        double probe = Math.min(len, 1.0);
        if (probe > 0.3) {
            double inflation = WorldProbe.fitInflation(world, x, bottom, z,
                halfWidth, height, 0.05);
            double free = WorldProbe.sweep(world, x, bottom, z, halfWidth, height,
                inflation, 0.5 * inflation, tx, ty, tz, probe);
            if (free < Math.min(probe, 0.5) - 1.0e-6) {
                clearRoute();
                return false;
            }
        }
        return true;
    }

    /**
     * The first segment starts where the drone was when the route was planned.
     */
    private double segmentStartX(int i) {
        return i == 0 ? routeStartX : routeX[i - 1];
    }

    private double segmentStartY(int i) {
        return i == 0 ? routeStartY : routeY[i - 1];
    }

    private double segmentStartZ(int i) {
        return i == 0 ? routeStartZ : routeZ[i - 1];
    }

    /**
     * Distance still left to the waypoint along the segment direction; it turns negative after an
     * overshoot and is 0 for a zero-length segment.
     */
    private double segmentRemaining(int i) {
        double sx = routeX[i] - segmentStartX(i);
        double sz = routeZ[i] - segmentStartZ(i);
        double len = Math.sqrt(sx * sx + sz * sz);
        if (len < 1.0e-6) return 0.0;
        return ((routeX[i] - x) * sx + (routeZ[i] - z) * sz) / len;
    }

    /**
     * Perpendicular distance from the segment's line, from the 2D cross product; for a zero-length
     * segment it is the distance to its start.
     */
    private double crossTrack(int i) {
        double ax = segmentStartX(i);
        double az = segmentStartZ(i);
        double sx = routeX[i] - ax;
        double sz = routeZ[i] - az;
        double len = Math.sqrt(sx * sx + sz * sz);
        if (len < 1.0e-6) {
            return Math.sqrt((x - ax) * (x - ax) + (z - az) * (z - az));
        }
        return Math.abs(((x - ax) * sz - (z - az) * sx) / len);
    }

    /**
     * The watchdog runs after the phase handler, so it judges the phase that handler may have just
     * entered.
     */
    private void plan(RescueWorld world, RescueSettings cfg) {
        groundY = scanGround(world);
        bestDistance = Math.min(bestDistance, homeDistance());
        switch (phase) {
            case CLIMB -> planClimb(world, cfg);
            case ESCAPE -> planEscape(world, cfg);
            case CRUISE -> planCruise(world, cfg);
            case HOLD -> planHold(world, cfg);
            default -> {
            }
        }
        watchdog(world, cfg);
    }

    /**
     * Falls back to the world floor when nothing is found within 96 below.
     */
    private double scanGround(RescueWorld world) {
        double g = WorldProbe.groundBelow(world, x, bottom, z, halfWidth, GROUND_SCAN_DEPTH);
        return Double.isFinite(g) ? g : world.minY();
    }

    /**
     * Positive infinity when the sky above is clear; otherwise the free upward sweep length,
     * probed up to need + 2.
     */
    private double climbRoom(RescueWorld world, double need) {
        if (WorldProbe.skyClear(world, x, bottom, z, halfWidth + 0.3)) {
            return Double.POSITIVE_INFINITY;
        }
        double inflation = WorldProbe.fitInflation(world, x, bottom, z,
            halfWidth, height, 0.25);
        return WorldProbe.sweep(world, x, bottom, z, halfWidth, height,
            inflation, 0, 0, 1, 0, Math.max(need, 0.0) + 2.0);
    }

    /**
     * Stays 0.4 below the obstacle overhead; bottom 60 with 3 of room gives 62.6.
     */
    private void updateClimbLimit(double room) {
        climbLimit = room == Double.POSITIVE_INFINITY
            ? Double.POSITIVE_INFINITY : bottom + room - 0.4;
    }

    /**
     * Switches to CRUISE within 0.6 of cruise altitude. Short on headroom, it keeps climbing while
     * still under 1 off the ground with over 0.8 of room, and otherwise starts an escape.
     */
    private void planClimb(RescueWorld world, RescueSettings cfg) {
        if (!cfg.obstacleAvoidance) {
            climbLimit = Double.POSITIVE_INFINITY;
            if (bottom >= cruiseAlt - 0.6) enter(RescuePhase.CRUISE);
            return;
        }
        double need = cruiseAlt - bottom;
        double room = climbRoom(world, need);
        updateClimbLimit(room);
        if (bottom >= cruiseAlt - 0.6) {
            enter(RescuePhase.CRUISE);
            return;
        }
        if (room < need) {
            if (room > 0.8 && bottom - groundY < 1.0) return;
            startEscape(world, cfg);
        }
    }

    /**
     * Fallbacks in order: open sky within 16, a planned sky route, a clear straight line home, a
     * planned ground route home (both within 64), and then HOLD.
     */
    private void startEscape(RescueWorld world, RescueSettings cfg) {
        // Bottom 5, ground 4 and climb limit 5.5 give min(max(5, 5.2), 5.5) = 5.2, and the second
        // line keeps it at least min(5, 5.5) = 5.
        double alt = Math.min(Math.max(bottom, groundY + MIN_FLIGHT_HEIGHT), climbLimit);
        alt = Math.max(alt, Math.min(bottom, climbLimit));
        if (findSky(world, cfg, alt)) {
            escapeAlt = alt;
            clearRoute();
            enter(RescuePhase.ESCAPE);
            return;
        }
        if (cfg.obstacleAvoidance && planRoute(world, cfg, true)) {
            // The escape altitude becomes the bottom height of the route's last waypoint.
            escapeAlt = routeY[routeLen - 1];
            enter(RescuePhase.ESCAPE);
            return;
        }
        if (findDirect(world, cfg, alt)) {
            direct = true;
            cruiseAlt = alt;
            clearRoute();
            enter(RescuePhase.CRUISE);
            return;
        }
        if (cfg.obstacleAvoidance && homeDistance() <= DIRECT_MAX_DISTANCE
            && planRoute(world, cfg, false)) {
            direct = true;
            cruiseAlt = alt;
            enter(RescuePhase.CRUISE);
            return;
        }
        enterHold();
    }

    /**
     * Searches rings from 1.5 to 16 in 24 directions centered on the home bearing, over every ring
     * with the wide margin before any with the narrow one. A point needs open sky and a clear
     * level sweep from the drone at the given altitude.
     */
    private boolean findSky(RescueWorld world, RescueSettings cfg, double alt) {
        double dx = homeX - x;
        double dz = homeZ - z;
        double base = dx * dx + dz * dz > 1.0e-6 ? Math.atan2(dx, dz) : heading;
        double step = 2.0 * Math.PI / ESCAPE_DIRECTIONS;
        double[] margins = {SKY_MARGIN, SKY_MARGIN_MIN};
        for (double margin : margins) {
            for (double r = ESCAPE_MIN_RADIUS; r <= ESCAPE_MAX_RADIUS; r += 1.0) {
                for (int k = 0; k < ESCAPE_DIRECTIONS; k++) {
                    int n = (k + 1) / 2;
                    double angle = base + (k % 2 == 1 ? n : -n) * step;
                    double px = x + r * Math.sin(angle);
                    double pz = z + r * Math.cos(angle);
                    if (!WorldProbe.skyClear(world, px, alt, pz, halfWidth + margin)) {
                        continue;
                    }
                    double free = WorldProbe.sweepFitted(world, x, alt, z, halfWidth,
                        height, 0.5 * cfg.clearance, px - x, 0, pz - z, r);
                    if (free < r - 1.0e-6) continue;
                    escapeX = px;
                    escapeZ = pz;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Over 64 away never counts, and home at the drone's own spot always does.
     */
    private boolean findDirect(RescueWorld world, RescueSettings cfg, double alt) {
        double dist = homeDistance();
        if (dist > DIRECT_MAX_DISTANCE) return false;
        if (dist < 1.0e-3) return true;
        double free = WorldProbe.sweepFitted(world, x, alt, z, halfWidth, height,
            cfg.clearance, homeX - x, 0, homeZ - z, dist);
        return free >= dist - 1.0e-6;
    }

    /**
     * Open sky at any time returns to CLIMB. A route that ends or gets blocked leads to CLIMB if
     * the sky is open with the smaller margin, or to a new escape. Without a route, the drone
     * climbs on reaching the point, restarts after 12 s, and restarts when, at escape height, the
     * path is blocked within 1.
     */
    private void planEscape(RescueWorld world, RescueSettings cfg) {
        updateClimbLimit(climbRoom(world, 2.0));
        if (WorldProbe.skyClear(world, x, bottom, z, halfWidth + 0.5)) {
            enter(RescuePhase.CLIMB);
            return;
        }
        if (routeLen > 0) {
            if (!followRoute(world, cfg)) {
                if (WorldProbe.skyClear(world, x, bottom, z, halfWidth + 0.35)) {
                    enter(RescuePhase.CLIMB);
                } else {
                    startEscape(world, cfg);
                }
            }
            return;
        }

        double ex = escapeX - x;
        double ez = escapeZ - z;
        double d = Math.sqrt(ex * ex + ez * ez);
        if (d < 0.4) {
            enter(RescuePhase.CLIMB);
            return;
        }
        if (phaseTime > ESCAPE_TIMEOUT) {
            startEscape(world, cfg);
            return;
        }
        if (Math.abs(bottom - escapeAlt) < 0.6) {
            double probe = Math.min(d, 4.0);
            double free = WorldProbe.sweepFitted(world, x, bottom, z, halfWidth, height,
                0.5 * cfg.clearance, ex, 0, ez, probe);
            if (free < probe - 1.0e-6 && free < 1.0) startEscape(world, cfg);
        }
    }

    /**
     * Handles, in order, arrival, an active ground route, active steering, and then the straight
     * line home, which may slow down, climb, replan, escape, steer or hold.
     */
    private void planCruise(RescueWorld world, RescueSettings cfg) {
        double dx = homeX - x;
        double dz = homeZ - z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < LAND_RADIUS) {
            arriveHome(world, cfg);
            return;
        }

        obstacleSpeed = Double.POSITIVE_INFINITY;
        firstHigh = Double.POSITIVE_INFINITY;
        if (!cfg.obstacleAvoidance) {
            climbLimit = Double.POSITIVE_INFINITY;
            return;
        }

        double ux = dx / dist;
        double uz = dz / dist;
        double speedCap = speedCap(cfg);
        double room = climbRoom(world, Math.max(cruiseAlt - bottom, 1.0));
        updateClimbLimit(room);
        // Reaction distance (1.2 s), braking distance and 3 more; a speed cap of 6 gives 7.2 + 7.2
        // + 3 = 17.4.
        double len = Math.min(dist, speedCap * 1.2 + speedCap * speedCap / (2 * BRAKE_ACCEL) + 3.0);

        if (!direct) {
            // The terrain scan can only raise cruise altitude, and direct flights skip it.
            scanTerrain(world, cfg, ux, uz, Math.min(dist, Math.max(12.0, len + 4.0)));
        }
        // Lifted 0.1 above the ground so sweeps near the floor do not hit it.
        double sweepBottom = Math.max(bottom, groundY + 0.1);

        if (routeLen > 0 && !routeSky) {
            double probe = Math.min(dist, ROUTE_GOAL_PROBE);
            double ahead = WorldProbe.sweepFitted(world, x, sweepBottom, z, halfWidth,
                height, cfg.clearance, ux, 0, uz, probe);
            // A ground route is dropped once one waypoint is passed and 10 ahead toward home are
            // clear.
            if (ahead >= probe - 1.0e-6 && routeIdx > 0) clearRoute();
            else if (followRoute(world, cfg)) return;
        }

        // Steering ends as soon as 6 toward home are clear; while it lasts, a block within 1 of
        // the steer direction forces a new detour or HOLD.
        if (steerUntil > time) {
            double homeProbe = Math.min(dist, 6.0);
            double homeFree = WorldProbe.sweepFitted(world, x, sweepBottom, z, halfWidth,
                height, cfg.clearance, ux, 0, uz, homeProbe);
            if (homeFree >= homeProbe - 1.0e-6) {
                steerUntil = -1;
            } else {
                double free = WorldProbe.sweepFitted(world, x, sweepBottom, z, halfWidth,
                    height, cfg.clearance, steerX, 0, steerZ, 2.0);
                if (free < 1.0 && !steerAround(world, cfg, ux, uz, sweepBottom)) {
                    enterHold();
                }
                return;
            }
        }

        double free = WorldProbe.sweepFitted(world, x, sweepBottom, z, halfWidth,
            height, cfg.clearance, ux, 0, uz, len);
        if (free < len - 1.0e-6) {
            // A blocked direct flight gives up direct mode and climbs back to the cruise altitude.
            if (direct) {
                direct = false;
                cruiseAlt = Math.max(bottom, baseAlt);
                enter(RescuePhase.CLIMB);
                return;
            }
            boolean canClimb = bottom < cruiseAlt - 0.3 && climbLimit > bottom + 1.0;
            if (!canClimb) {
                // With open sky, cruise altitude may be raised by 3 up to four times per start.
                if (room == Double.POSITIVE_INFINITY && unknownRaises < MAX_UNKNOWN_RAISES) {
                    unknownRaises++;
                    cruiseAlt = Math.min(altCeiling, Math.max(cruiseAlt, bottom) + 3.0);
                } else if (free < 2.5) {
                    if (planRoute(world, cfg, false)) return;
                    if (findSky(world, cfg, bottom)) {
                        escapeAlt = bottom;
                        clearRoute();
                        enter(RescuePhase.ESCAPE);
                        return;
                    }
                    if (!steerAround(world, cfg, ux, uz, sweepBottom)) enterHold();
                    return;
                }
            }
            // Lets the drone stop 1 short of the obstacle; 6 free gives sqrt(2 * 2.5 * 5) = 5.
            obstacleSpeed = Math.sqrt(2.0 * BRAKE_ACCEL * Math.max(0.0, free - 1.0));
        }
        // While still climbing to cruise, it also slows to stop before the first terrain that
        // reaches its height.
        if (!direct && bottom < cruiseAlt - 0.3 && firstHigh < Double.POSITIVE_INFINITY) {
            obstacleSpeed = Math.min(obstacleSpeed,
                Math.sqrt(2.0 * BRAKE_ACCEL * Math.max(0.0, firstHigh - cfg.clearance - 1.0)));
        }
    }

    /**
     * Samples every 0.5 along the home line; firstHigh is set at most once per plan because
     * planCruise resets it first.
     */
    private void scanTerrain(RescueWorld world, RescueSettings cfg, double ux, double uz, double distance) {
        double half = halfWidth + cfg.clearance;
        double highest = Double.NEGATIVE_INFINITY;
        for (double s = 0.0; s <= distance + 1.0e-9; s += TERRAIN_STEP) {
            double surface = WorldProbe.maxSurface(world, x + ux * s, z + uz * s, half);
            if (surface > highest) highest = surface;
            if (firstHigh == Double.POSITIVE_INFINITY && surface + cfg.clearance > bottom + 0.2) {
                firstHigh = s;
            }
        }
        if (Double.isFinite(highest)) {
            double required = highest + cfg.clearance + TERRAIN_MARGIN;
            if (required > cruiseAlt) cruiseAlt = Math.min(altCeiling, required);
        }
    }

    /**
     * Takes the first offset with 5 clear and steers that way for 1.5 s; returns false when every
     * offset is blocked.
     */
    private boolean steerAround(RescueWorld world, RescueSettings cfg, double ux, double uz, double sweepBottom) {
        double base = Math.atan2(ux, uz);
        for (double offset : STEER_OFFSETS_DEG) {
            double angle = base + Math.toRadians(offset);
            double sx = Math.sin(angle);
            double sz = Math.cos(angle);
            double free = WorldProbe.sweepFitted(world, x, sweepBottom, z, halfWidth,
                height, cfg.clearance, sx, 0, sz, STEER_PROBE);
            if (free < STEER_PROBE - 1.0e-6) continue;
            steerX = sx;
            steerZ = sz;
            steerUntil = time + STEER_TIME;
            return true;
        }
        return false;
    }

    private void planHold(RescueWorld world, RescueSettings cfg) {
        if (cfg.obstacleAvoidance) updateClimbLimit(climbRoom(world, 2.0));
        else climbLimit = Double.POSITIVE_INFINITY;
        // A critical or empty battery lands straight away, at home if holding there and otherwise
        // on the spot, without searching for a spot.
        if (battery == BatteryState.CRITICAL || battery == BatteryState.EMPTY) {
            landX = holdAtHome ? homeX : x;
            landZ = holdAtHome ? homeZ : z;
            holdAtHome = false;
            enter(RescuePhase.LAND);
            return;
        }
        if (holdAtHome) {
            if (cfg.autoLand || autonomous) {
                holdAtHome = false;
                arriveHome(world, cfg);
            }
            return;
        }
        if (gaveUp) {
            if (autonomous) landNow(world);
            return;
        }
        // Retries every 4 s; the count resets when the closest approach improved by more than 3
        // since the last retry. The fourth retry without progress gives up.
        if (phaseTime < HOLD_RETRY) return;
        if (bestDistance < retryDistance - PROGRESS_GAIN) retries = 0;
        retryDistance = Math.min(retryDistance, bestDistance);
        retries++;
        if (retries > MAX_RETRIES) {
            gaveUp = true;
            if (autonomous) landNow(world);
            return;
        }
        stuckLevel = 0;
        markProgress();
        enter(RescuePhase.CLIMB);
    }

    /**
     * Only CLIMB, ESCAPE and CRUISE are watched, and in other phases the anchor follows the drone.
     * After 4 s without moving 1.5, the first stall climbs 6 higher, the second starts an escape
     * and later ones hold; without obstacle avoidance every stall holds.
     */
    private void watchdog(RescueWorld world, RescueSettings cfg) {
        if (phase != RescuePhase.CLIMB && phase != RescuePhase.ESCAPE && phase != RescuePhase.CRUISE) {
            markProgress();
            return;
        }
        double dx = x - anchorX;
        double dy = bottom - anchorY;
        double dz = z - anchorZ;
        if (dx * dx + dy * dy + dz * dz > STUCK_MOVE * STUCK_MOVE) {
            markProgress();
            stuckLevel = 0;
            return;
        }
        if (time - progressTime < STUCK_WINDOW) return;
        markProgress();
        stuckLevel++;
        if (stuckLevel == 1 && cfg.obstacleAvoidance) {
            direct = false;
            cruiseAlt = Math.min(altCeiling, Math.max(cruiseAlt, bottom) + 6.0);
            enter(RescuePhase.CLIMB);
        } else if (stuckLevel == 2 && cfg.obstacleAvoidance) {
            startEscape(world, cfg);
        } else {
            enterHold();
        }
    }

    private void markProgress() {
        anchorX = x;
        anchorY = bottom;
        anchorZ = z;
        progressTime = time;
    }

    /**
     * Needs 0.3 s in a row of either a ground contact below 0.6 speed, or being within 0.08 of the
     * ground with low vertical and total speed.
     */
    private void detectTouchdown(double dt) {
        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        boolean resting = grounded && speed < 0.6;
        boolean nearGround = bottom - groundY < 0.08 && Math.abs(vy) < 0.2 && speed < 0.5;
        if (resting || nearGround) landedTimer += dt;
        else landedTimer = 0.0;
        if (landedTimer >= LANDED_CONFIRM) {
            enter(RescuePhase.LANDED);
            wantsDisarm = true;
        }
    }

    private double speedCap(RescueSettings cfg) {
        // Never below 1, even if the settings or the airframe give less.
        return Math.max(1.0, Math.min(cfg.speed, maxSpeed));
    }

    private void positionTarget(double tx, double tz, double maxSpeed) {
        double ex = tx - x;
        double ez = tz - z;
        double e = Math.sqrt(ex * ex + ez * ez);
        if (e < 1.0e-6) {
            desiredVx = desiredVz = 0.0;
            return;
        }
        // Speed is the least of the cap, the proportional term and the braking speed; 2 away gives
        // min(1.8, 3.16), so 1.8.
        double v = Math.min(maxSpeed, Math.min(KP_POS * e, Math.sqrt(2.0 * BRAKE_ACCEL * e)));
        desiredVx = ex / e * v;
        desiredVz = ez / e * v;
    }

    /**
     * Each phase sets a desired horizontal velocity and either an altitude target or a direct
     * vertical rate (vyd), which control() then follows.
     */
    private void guideAndControl(double dt, RescueSettings cfg) {
        double altTarget = bottom;
        double vyd = Double.NaN;
        boolean yawToTravel = false;

        switch (phase) {
            case CLIMB -> {
                positionTarget(holdX, holdZ, 2.0);
                altTarget = Math.min(cruiseAlt, climbLimit);
            }
            case ESCAPE -> {
                altTarget = Math.min(escapeAlt, climbLimit);
                if (routeLen > 0) {
                    altTarget = routeTarget();
                    yawToTravel = true;
                } else if (Math.abs(bottom - escapeAlt) < 0.6) {
                    positionTarget(escapeX, escapeZ, STEER_SPEED);
                    yawToTravel = true;
                } else {
                    positionTarget(holdX, holdZ, 1.0);
                }
            }
            case CRUISE -> {
                altTarget = Math.min(cruiseAlt, climbLimit);
                yawToTravel = true;
                if (routeLen > 0) {
                    altTarget = routeTarget();
                } else if (steerUntil > time) {
                    desiredVx = steerX * STEER_SPEED;
                    desiredVz = steerZ * STEER_SPEED;
                } else {
                    double dx = homeX - x;
                    double dz = homeZ - z;
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    // Direct flights are limited to 4.
                    double cap = direct ? Math.min(speedCap(cfg), 4.0) : speedCap(cfg);
                    // The braking term reaches zero at 0.3 from home.
                    double v = Math.min(cap, Math.min(obstacleSpeed,
                        Math.sqrt(2.0 * BRAKE_ACCEL * Math.max(0.0, dist - 0.3))));
                    if (dist > 1.0e-6) {
                        desiredVx = dx / dist * v;
                        desiredVz = dz / dist * v;
                    } else {
                        desiredVx = desiredVz = 0.0;
                    }
                }
            }
            case HOLD -> {
                positionTarget(holdX, holdZ, 2.0);
                altTarget = Math.min(holdAlt, climbLimit);
            }
            case LAND -> {
                positionTarget(landX, landZ, 2.0);
                double ex = landX - x;
                double ez = landZ - z;
                double err = Math.sqrt(ex * ex + ez * ez);
                double h = Math.max(0.0, bottom - groundY);
                // Descent speeds up with height but stays within the configured rate and no slower
                // than 0.35; 10 up with a rate of 2 gives 2, and 0.5 up gives 0.35.
                double rate = Math.max(TOUCHDOWN_RATE, Math.min(cfg.descentRate, DESCENT_SLOPE * h));
                // Full descent within 0.5 of the spot, none beyond 1.5; 1 away halves it.
                double scale = Math.max(0.0, Math.min(1.0, (1.5 - err) / 1.0));
                vyd = -rate * scale;
            }
            default -> {
                desiredVx = 0.0;
                desiredVz = 0.0;
            }
        }

        if (Double.isNaN(vyd)) {
            // Proportional altitude hold, limited by descentRate and climbRate; 5 below target
            // gives 6, cut to climbRate.
            vyd = Math.max(-cfg.descentRate, Math.min(climbRate, KP_ALT * (altTarget - bottom)));
        }
        double speed = Math.sqrt(desiredVx * desiredVx + desiredVz * desiredVz);
        // Turning toward travel happens only above 1.5, so the heading does not swing at low
        // speed.
        control(dt, desiredVx, desiredVz, vyd, yawToTravel && speed > YAW_MIN_SPEED);
    }

    /**
     * Sets the desired velocity along the current segment plus a pull back onto its line. It
     * returns an altitude target interpolated from the segment's start to its end, 0.5 ahead of
     * the drone's progress.
     */
    private double routeTarget() {
        int i = Math.min(routeIdx, routeLen - 1);
        boolean last = i == routeLen - 1;
        double ax = segmentStartX(i);
        double ay = segmentStartY(i);
        double az = segmentStartZ(i);
        double bx = routeX[i];
        double by = routeY[i];
        double bz = routeZ[i];
        double sx = bx - ax;
        double sz = bz - az;
        double len = Math.sqrt(sx * sx + sz * sz);

        if (len < 1.0e-6) {
            positionTarget(bx, bz, routeSpeed);
            return by;
        }
        double ux = sx / len;
        double uz = sz / len;
        double t = (x - ax) * ux + (z - az) * uz;
        double ex = ax + ux * t - x;
        double ez = az + uz * t - z;
        double remaining = len - t;
        double along;
        // The last segment brakes to a stop at the waypoint, with 0.2 added so it keeps creeping,
        // and its sign lets the drone back up after an overshoot.
        if (last) {
            along = Math.signum(remaining) * Math.min(routeSpeed,
                Math.min(KP_POS * Math.abs(remaining) + 0.2,
                    Math.sqrt(2.0 * BRAKE_ACCEL * Math.abs(remaining))));
        } else {
            // Intermediate segments run at full speed until 0.4 remain, reach zero 0.6 past the
            // end and full reverse 1.6 past it.
            along = routeSpeed * clamp((remaining + ROUTE_PASS_SLACK) / 1.0, -1.0, 1.0);
        }
        double vx = ux * along + ROUTE_LATERAL_GAIN * ex;
        double vz = uz * along + ROUTE_LATERAL_GAIN * ez;
        double v = Math.sqrt(vx * vx + vz * vz);
        double cap = routeSpeed + 0.5;
        if (v > cap) {
            vx *= cap / v;
            vz *= cap / v;
        }
        desiredVx = vx;
        desiredVz = vz;
        double progress = clamp((t + 0.5) / len, 0.0, 1.0);
        return ay + (by - ay) * progress;
    }

    /**
     * A velocity PI loop with drag feedforward gives the horizontal acceleration, and a vertical
     * PI loop around 1 g gives vertical thrust. Both integrals freeze while their output is
     * limited. The thrust vector sets the throttle, and its direction in the heading frame sets
     * roll and pitch.
     */
    private void control(double dt, double vdx, double vdz, double vyd, boolean yawToTravel) {
        double evx = vdx - vx;
        double evz = vdz - vz;
        double desiredSpeed = Math.sqrt(vdx * vdx + vdz * vdz);
        double ax = KV * evx + integralX + dragPerMass * desiredSpeed * vdx;
        double az = KV * evz + integralZ + dragPerMass * desiredSpeed * vdz;
        double g = SimTuning.referenceGravity(gravity);
        double maxHorizontal = g * Math.tan(maxTilt);
        double ah = Math.sqrt(ax * ax + az * az);
        if (ah > maxHorizontal) {
            ax *= maxHorizontal / ah;
            az *= maxHorizontal / ah;
        } else {
            integralX = clamp(integralX + KI_H * evx * dt, -MAX_I_H, MAX_I_H);
            integralZ = clamp(integralZ + KI_H * evz * dt, -MAX_I_H, MAX_I_H);
        }

        double evy = vyd - vy;
        // Vertical thrust per unit mass, with gravity added as feedforward.
        double ty = g + KV_Z * evy + integralY;
        double minTy = 0.3 * g;
        // Example: thrust-to-weight 3 and a 35° tilt give 0.9 * 3 * 0.819 ≈ 2.21 g.
        double maxTy = 0.9 * thrustToWeight * g * Math.cos(maxTilt);
        boolean saturated = false;
        if (ty < minTy) {
            ty = minTy;
            saturated = true;
        } else if (ty > maxTy) {
            ty = maxTy;
            saturated = true;
        }
        if (!saturated) integralY = clamp(integralY + KI_Z * evy * dt, -MAX_I_Z, MAX_I_Z);

        // Horizontal thrust is trimmed again so the combined vector stays within the tilt limit
        // for the chosen vertical thrust.
        double th = Math.sqrt(ax * ax + az * az);
        double maxTh = ty * Math.tan(maxTilt);
        if (th > maxTh && th > 1.0e-9) {
            ax *= maxTh / th;
            az *= maxTh / th;
        }

        double magnitude = Math.sqrt(ax * ax + ty * ty + az * az);
        double ratio = Math.min(magnitude / g, 0.95 * thrustToWeight);
        throttle = stickForThrustRatio(ratio);

        // Projects the world acceleration onto the heading's forward (sin, cos) and side axes, the
        // same atan2(x, z) convention the heading uses.
        double sin = Math.sin(heading);
        double cos = Math.cos(heading);
        double left = (ax * cos - az * sin) / magnitude;
        double forward = (ax * sin + az * cos) / magnitude;
        double up = ty / magnitude;
        double rollDeg = Math.toDegrees(Math.asin(clamp(-left, -1.0, 1.0)));
        double pitchDeg = Math.toDegrees(Math.atan2(forward, up));
        roll = StickMath.angleToStick(rollDeg, pid);
        pitch = StickMath.angleToStick(pitchDeg, pid);

        if (yawToTravel) {
            // Uses the same atan2(x, z) convention as heading; the rate sign is flipped for the
            // stick.
            double target = Math.atan2(vdx, vdz);
            double errorDeg = Math.toDegrees(wrap(target - heading));
            double headingRate = clamp(YAW_GAIN * errorDeg, -MAX_YAW_RATE_DEG, MAX_YAW_RATE_DEG);
            yaw = StickMath.rateToStick(-headingRate, rates, Axis.YAW);
        } else {
            yaw = 0.0;
        }
    }

    /**
     * Models thrust as growing with the square of motor duty, so duty scales with sqrt(ratio) from
     * the hover duty; hover duty 0.4 and ratio 1.44 give 0.48. The duty then maps back through the
     * idle level, the output limit and the inverse throttle curve, and a zero span returns the
     * hover stick.
     */
    private double stickForThrustRatio(double ratio) {
        double idle = pid.motorIdlePercent / 100.0;
        double span = (1.0 - idle) * pid.motorOutputLimitPercent / 100.0;
        if (span < 1.0e-6) return hoverStick;
        double hoverDuty = idle + span * ThrottleCurve.apply(pid, hoverStick);
        double duty = hoverDuty * Math.sqrt(Math.max(0.0, ratio));
        return ThrottleCurve.inverse(pid, clamp((duty - idle) / span, 0.0, 1.0));
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private static double finite(double v) {
        return Double.isFinite(v) ? v : 0.0;
    }

    /**
     * Java's % keeps the sign of the angle, so both ends are folded into (-π, π].
     */
    private static double wrap(double angle) {
        double a = angle % (2.0 * Math.PI);
        if (a > Math.PI) a -= 2.0 * Math.PI;
        else if (a <= -Math.PI) a += 2.0 * Math.PI;
        return a;
    }
}
