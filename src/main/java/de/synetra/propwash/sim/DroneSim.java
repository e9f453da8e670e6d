package de.synetra.propwash.sim;

import de.synetra.propwash.api.flight.FlightAssist;
import de.synetra.propwash.api.flight.ForceProvider;
import de.synetra.propwash.api.flight.SensorDirection;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;

import java.util.List;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The whole deterministic drone simulation.
 *
 * <h2>Tick model</h2>
 * <p>The simulation runs at a fixed 2000 Hz regardless of the frame rate: a
 * frame of {@code frameDt} seconds accumulates time and runs fixed 0.5 ms
 * substeps (at most {@link #MAX_SUBSTEPS} per frame). The flight controller
 * runs every {@code fc.divider} substeps; its duties are picked up on the next
 * substep. The substep schedule is integer arithmetic on a nanosecond
 * accumulator.</p>
 *
 * <p>The rollback snapshot and the staging buffer used by
 * {@link #copyStateFrom} are private; a snapshot passed to
 * {@link #copyStateFrom} is never written to.</p>
 */
public final class DroneSim {

    // --- timing -----------------------------------------------------------
    public static final int PHYSICS_HZ = 2000;
    /**
     * Exactly 500,000 ns. PHYSICS_HZ must divide 1e9 evenly, or the truncated substep no longer
     * matches H.
     */
    public static final long SUBSTEP_NANOS = 1_000_000_000L / PHYSICS_HZ;  // 500 us
    /**
     * 100 × 0.5 ms = 50 ms, equal to MAX_FRAME_DT, so a capped frame fills at most 100 substeps
     * plus the carried remainder.
     */
    public static final int MAX_SUBSTEPS = 100;    // 50 ms cap
    /**
     * Seconds; the same 50 ms cap as MAX_FRAME_NANOS.
     */
    public static final double MAX_FRAME_DT = 0.050;
    /** How long an assist still counts as engaged after its last engaged update. */
    public static final double ASSIST_ENGAGED_HOLD_SECONDS = 0.25;
    /**
     * 0.0005 s, the integration step of every substep.
     */
    static final double H = 1.0 / PHYSICS_HZ;
    /** Per-frame catch-up cap; longer frames emit a frame hitch. */
    static final long MAX_FRAME_NANOS = (long) (MAX_FRAME_DT * 1_000_000_000L);
    /** Defensive clamp so a corrupt dt cannot produce an unbounded substep count. */
    static final long MAX_DT_NANOS = (long) (0.200 * 1_000_000_000L);

    // --- schedule ---------------------------------------------------------
    /** Slow-tick period in substeps (250 Hz). */
    static final int SLOW_DIVIDER = 8;
    /** Hover-estimate refresh period in substeps (10 Hz). */
    static final int HOVER_ESTIMATE_DIVIDER = 200;
    /**
     * 8 / 2000 = 0.004 s.
     */
    static final double SLOW_DT = SLOW_DIVIDER / (double) PHYSICS_HZ;

    // --- thresholds and hysteresis ----------------------------------------
    /** Substeps below the brownout voltage before the electronics brown out. */
    static final long BROWNOUT_SUBSTEPS = 10;
    /** 5% hysteresis above the brownout threshold before the latch releases. */
    static final double BROWNOUT_RELEASE = 1.05;
    /** Substeps a non-waterproof build survives in water (300 ms). */
    static final long WATER_SUBSTEPS = 600;
    /** Calm substeps before the body sleeps (0.5 s). */
    static final long SLEEP_SUBSTEPS = 1000;
    /** Debounce, in slow ticks, for the battery alarms. */
    static final long WARN_SLOW_STEPS = 500;
    /** Minimum substeps between two current-limit events of one ESC. */
    static final long ESC_EVENT_SUBSTEPS = 1000L;
    /** Drag multiplier of a fully submerged body. */
    static final double WATER_DRAG = 400.0;
    /**
     * Compared squared against the squared speed, so no square root is taken. SLEEP_RATE works the
     * same on body rates.
     */
    static final double SLEEP_SPEED = 0.05;
    static final double SLEEP_RATE = 0.1;
    /** Maximum height above the plane for the ground solver to run. */
    static final double PLANE_RANGE = 1.0;
    /**
     * Slack in the box-resting height test.
     */
    static final double BOX_TOLERANCE = 1e-06;
    static final double RESTING_TOLERANCE = 0.002;
    static final double WAKE_THRESHOLD = 0.02;
    static final double SUPPORT_TOLERANCE = 0.002;
    /**
     * More than 3 faults inside one 1 s window levels the airframe.
     */
    static final int MAX_FAULTS_PER_SECOND = 3;
    /**
     * Frames a contact stays remembered after its last touch.
     */
    static final int CONTACT_MEMORY_FRAMES = 2;
    static final double OBLIQUE_SAME_CONTACT = 0.95;
    static final double OBLIQUE_GROUND = 0.7;
    static final double IMPACT_RECORD_SPEED = 1.0;
    static final double WATER_SURFACE_LIMIT = 64.0;
    /**
     * Multiplier on a fully wet rotor's load; the load blends linearly with wetness.
     */
    static final double WATER_DENSITY_RATIO = 816.3265306122448;
    static final double WATER_PROP_EFFICIENCY = 0.12;
    /**
     * Buoyancy is wetness × weight / 1.8.
     */
    static final double DRONE_DENSITY_RATIO = 1.8;
    static final double TURTLE_MAX_SPEED = 1.0;

    // --- submodels and state ----------------------------------------------
    final RigidBody body = new RigidBody();
    final PowerSystem power = new PowerSystem();
    final FlightController fc = new FlightController();
    final GyroModel gyroModel = new GyroModel();
    final PropWash wash = new PropWash();
    final WakeField wake = new WakeField();
    final Gusts gusts = new Gusts();
    final Thermal thermal = new Thermal();
    final BodyAero bodyAero = new BodyAero();
    final CollisionSolver collision = new CollisionSolver();
    final GroundSolver ground = new GroundSolver();
    final BreakSolver breakSolver = new BreakSolver();
    final Arming arming = new Arming();
    final TurtleMix turtleMix = new TurtleMix();
    final HullContact hullContact = new HullContact();
    /**
     * rng and nav share the constructor seed. The rng state travels in snapshots.
     */
    final SimRandom rng;
    final NavHold nav;

    private AirframeSpec params;
    private FlightControllerConfig config;
    /**
     * Filter settings the running {@link FlightController} was configured
     * with. Edits made while armed only stage {@link #config}'s filters; these
     * stay until the next disarm.
     */
    private FilterSettings activeFilters;
    /** Filter edits staged while armed, applied at the next disarm. */
    private boolean filtersPending;
    private SimTuning tuning;

    /** Extra video-link power draw, watts, added to the electrical load. */
    private double videoPowerDeltaW;

    /** The profiles currently in force. */
    public PidProfile activePid() {
        return fc.pid().copy();
    }

    public RateProfile activeRates() {
        return fc.rates().copy();
    }

    /** The filter settings currently shaping the loop — not necessarily the staged config's. */
    public FilterSettings activeFilters() {
        return activeFilters.copy();
    }

    /** Frame-start state, restored when a substep goes non-finite. */
    private final SimSnapshot rollback = new SimSnapshot();
    /** Staging buffer for {@link #copyStateFrom}; separate so callers can pass snapshots straight through. */
    private final SimSnapshot incoming = new SimSnapshot();
    private final Telemetry telemetry = new Telemetry();
    private final EventQueue events = new EventQueue();
    /** Set by a disarm forced between steps, so the next step keeps its event for the reader. */
    private boolean forcedEvents;
    private final ImpactLog impacts = new ImpactLog();
    private final PilotInput input = new PilotInput();
    private final SimEnvironment env = new SimEnvironment();
    private final OperatingPoints.Point hoverPoint = new OperatingPoints.Point();

    // --- per-rotor state --------------------------------------------------
    final double[] dutyCur = new double[4];
    final double[] dutyNext = new double[4];
    private final double[] lambda = new double[4];
    private final double[] axial = new double[4];
    private final double[] crossX = new double[4];
    private final double[] crossZ = new double[4];
    private final double[] cross = new double[4];
    final double[] thrust = new double[4];
    private final double[] prevThrust = new double[4];
    private final double[] groundFactor = new double[4];
    /**
     * Counts down once per substep; 1000 substeps is 0.5 s between events of one ESC.
     */
    private final long[] escEventCooldown = new long[4];
    private final double[] overrideDuty = new double[4];
    /**
     * Indexed by sim motor; 1.0 means no wear loss.
     */
    final double[] wearThrust = {1.0, 1.0, 1.0, 1.0};
    final boolean[] motorDead = new boolean[4];
    final double[] fluidThrust = {1.0, 1.0, 1.0, 1.0};

    // --- water and wear ---------------------------------------------------
    private boolean waterproof;
    /** Submerged fraction of the body, 0..1 (waterproof builds only). */
    private double bodyWet;
    private PartWear wear = PartWear.PRISTINE;
    private double wearVibration;
    private double wearGyroNoise;
    private boolean hardwareFault;
    private boolean escBurned;

    // --- timing and ramps -------------------------------------------------
    private long accumulatorNanos;
    /** Monotonic substep count; drives the slow-tick and nav cadences. */
    private long substepCount;
    private long fcTick;
    private double time;
    /**
     * The sticks of the current substep, ramped toward this frame's input.
     */
    private double appliedRoll, appliedPitch, appliedYaw, appliedThrottle;
    private boolean rampInitialized;
    /**
     * Ramp start values: the sticks in force at frame start.
     */
    private double fromRoll, fromPitch, fromYaw, fromThrottle;
    /**
     * Host distances refer to this frame-start height; vertical drift since then is subtracted
     * from them.
     */
    private double frameStartY;
    /**
     * Last reported visual position; frames report motion relative to it.
     */
    private double visX, visY, visZ;

    // --- contact bookkeeping ----------------------------------------------
    boolean sleeping;
    private long sleepCounter;
    int groundedFrames;
    private final int[] contactFrames = new int[3];
    private final double[] contactSign = new double[3];
    private int obliqueFrames;
    private double obliqueX, obliqueY, obliqueZ;
    private double frameStartVx, frameStartVy, frameStartVz;
    /** World y the feet rest at while grounded. */
    private double groundHeight;
    private double groundGrip = 1.0;
    private double groundBounce = -1.0;    // below 0: use the airframe's restitution
    /** Ground normal force of the last substep, N. */
    private double normalForce;
    // --- ground plane -------------------------------------------------------
    private boolean planeValid;
    /**
     * The ground plane for this frame: the resting height while grounded or
     * the solid plane below, whichever is higher. Recomputed once per frame so
     * the substeps agree on one plane.
     */
    private double planeY;
    /** Ground-solver contacts accumulated over the frame. */
    private boolean frameTouch;
    private double frameApproach, frameTangential;
    private double frameImpulse;
    private int frameContacts;
    private int frameStruck;
    private final double[] frameStruckRpm = new double[4];
    // --- battery alarms and brownout ----------------------------------------
    private long brownoutCounter;
    private boolean brownoutLatched;
    private long waterCounter;
    private final BatteryAlarm lowAlarm = new BatteryAlarm();
    private final BatteryAlarm criticalAlarm = new BatteryAlarm();
    private boolean emptyFired;
    private BatteryState batteryState = BatteryState.OK;
    // --- slow-tick filters and cached feeds ----------------------------------
    private final Pt1 cellFilter = new Pt1();
    private final Pt1 gLoadFilter = new Pt1();
    private final Pt1 washFilter = new Pt1();
    private double gLoadMax;
    /** Specific force of the last substep in the body frame, m/s². */
    private double specificX, specificY, specificZ;
    /** Total rotor thrust of the substep just computed, N. */
    private double totalThrust;
    /** Largest per-rotor ground-effect factor of the last substep. */
    private double maxGroundFactor = 1.0;

    /** Wake-field weight from the last slow tick. */
    private double wakeWeight;

    /** Prop spin sign: -1 when the props spin outwards, else +1. */
    private double spinSign = 1.0;

    /** Throttle stick estimated to hold a level hover on the current build. */
    private double hoverStick;
    private double windX, windY, windZ;
    // --- counters ----------------------------------------------------------
    private int faults, crashCount, impactCount, propStrikeCount, breakCount;
    /** Newest break-through, retained until the next one. */
    private BreakReport lastBreak;
    private double lastImpactSpeed;
    /**
     * Negative infinity makes the first fault open a window.
     */
    private double faultWindowStart = Double.NEGATIVE_INFINITY;
    private int faultsInWindow;
    private double gravity = 9.81;
    /** Test hook: freezes the pose and zeroes velocities while set. */
    boolean poseLocked;
    /** True while motor duties come from {@link #setDutyOverride}. */
    boolean dutyOverrideActive;
    private boolean injectFault;
    /** Test hook: the next rotor-0 thrust becomes NaN. */
    private boolean injectThrustFault;

    private boolean reversibleActive;
    private boolean frameAborted;
    /** Optional listener for flight-controller samples; observation only. */
    private FcListener fcListener;

    /**
     * Reused for every sample, so a listener must copy what it keeps.
     */
    private final FcSample fcSample = new FcSample();

    public void setFcListener(FcListener listener) {
        this.fcListener = listener;
    }

    public FcListener fcListener() {
        return fcListener;
    }

    // --- externally guided behavior --------------------------------------------

    private static final ForceProvider[] NO_PROVIDERS = new ForceProvider[0];

    /** External-load accumulator: scripted pushes and the force-provider sum. */
    private final ExternalLoads loads = new ExternalLoads();
    /** The single sink an attached assist and the force providers write into each tick. */
    private final AssistBridge bridge = new AssistBridge(this);
    /** The pilot input an engaged assist substitutes; reused every tick. */
    private final PilotInput assistInput = new PilotInput();
    private FlightAssist assist;
    private ForceProvider[] forceProviders = NO_PROVIDERS;
    /** The live assist controls the attitude this tick. */
    private boolean assistAttitude;
    /** The live assist requested a yaw rate or heading this tick. */
    private boolean assistYaw;
    private double assistRoll, assistPitch;
    /** The assist's yaw — the rate stick, or a heading target already converted to one. */
    private double assistYawStick;
    private double assistThrottle;
    /** Mode the assist requests; null keeps the pilot's mode. */
    private StabMode assistMode;
    /** Whether the assist supplies stick values this tick. */
    private boolean assistSticks;
    private String assistLabel;
    /** Simulation time the assist last engaged. */
    private double assistEngagedAt = Double.NEGATIVE_INFINITY;
    /** Whether the engaged assist owns a hold the pilot did not request. */
    private boolean assistOwnsHold;
    /** Pending return-home request, latched until {@link #consumeReturnHomeRequest()}. */
    private boolean returnHomeRequested;
    /** Most recent thrown extension failure, retained until consumed. */
    private RuntimeException extensionFailure;

    public DroneSim(DroneBuild build, FlightControllerConfig config, SimTuning tuning, long seed) {
        this(AirframeSpec.of(build), config, tuning, seed);
    }

    public DroneSim(AirframeSpec params, FlightControllerConfig config, SimTuning tuning, long seed) {
        this.rng = new SimRandom(seed);
        this.nav = new NavHold(seed);
        // Sanitized before gravity is read from it.
        this.tuning = tuning == null ? new SimTuning() : tuning.copy();
        this.tuning.sanitize();
        this.gravity = this.tuning.gravity();
        nav.gravity = gravity;
        // Params come before the config, because the config derives PIDs and configures the FC
        // against them. activeFilters is still null, so the FC is configured rather than staged.
        applyParams(params);
        // Full charge before reset, so the hover estimate and telemetry see a full pack.
        power.setStateOfCharge(1.0);
        applyConfig(config);
        reset(0, 0, 0, 0);
    }

    private void applyParams(AirframeSpec p) {
        this.params = p;
        body.configure(p.massKg, p.inertiaXx, p.inertiaYy, p.inertiaZz);
        power.configure(p, H);
        wash.configure(p, H);
        gusts.configure(SLOW_DT);
        wake.configure(SLOW_DT);
        gyroModel.configure(H);
        cellFilter.configure(1.0, SLOW_DT);
        gLoadFilter.configure(20.0, H);
        washFilter.configure(10.0, H);
    }

    /** Sanitizes then adopts {@code source}; filter changes made while armed are staged until disarm. */
    private void applyConfig(FlightControllerConfig source) {
        FlightControllerConfig c = source == null
                ? new FlightControllerConfig()
                : source.copy();
        c.sanitize();
        // A derived PID set re-derives against the current airframe and filters.
        if (c.pid.source == PidSource.DERIVED && !PidAutoTune.isCurrent(params, c.filters, c.pid)) {
            c.pid = PidAutoTune.derive(params, c.filters, c.pid);
        }
        this.config = c;
        spinSign = c.pid.propsOut ? -1.0 : 1.0;
        // Staging applies only while armed with a configured FC; otherwise the FC is reconfigured
        // at once.
        if (activeFilters != null && arming.armed) {
            // Staged, never applied while armed: the loop keeps running the
            // filters it was configured with, and a derived PID set is derived
            // against those active filters.
            filtersPending = !c.filters.sameAs(activeFilters);
            FlightControllerConfig live = c;
            if (filtersPending && c.pid.source == PidSource.DERIVED) {
                live = c.copy();
                live.pid = PidAutoTune.derive(params, activeFilters, c.pid);
            }
            // PID and rate profiles change live while armed; only the filters wait.
            fc.updateProfiles(live);
        } else {
            activeFilters = c.filters.copy();
            filtersPending = false;
            fc.configure(params, c, activeFilters);
        }
    }

    private void publishFcSample(double r, double p, double y, double thr, StabMode mode,
                                 boolean mode3d) {
        FcSample s = fcSample;
        FlightController fc = this.fc;
        Arming a = arming;
        RateProfile rates = fc.rates();
        s.substep = substepCount;
        s.loopDivider = fc.divider;
        s.armed = a.armed;
        s.mode = mode;
        s.mode3d = mode3d;
        s.turtle = arming.armed && arming.turtle;
        s.airmode = a.armed && fc.pid().airmode && fc.airmodeLatched;
        s.failsafeStage = a.failsafeStage;
        s.linkOk = input.linkOk;
        s.hold = nav.mode;
        // Sticks are reported with the deadband applied; yaw uses its own band.
        s.stick[0] = RcProcessor.deadband(r, rates.rcDeadband);
        s.stick[1] = RcProcessor.deadband(p, rates.rcDeadband);
        s.stick[2] = RcProcessor.deadband(y, rates.yawDeadband);
        s.stick[3] = thr;
        s.mixerThrottle = fc.signedThrottleOut();
        for (int i = 0; i < 3; i++) {
            AxisPidController axis = fc.axes[i];
            s.setpoint[i] = fc.setpoint[i];
            s.gyro[i] = fc.gyro[i];
            s.gyroRaw[i] = gyroModel.raw[i];
            // Terms ×1000, matching the telemetry fields.
            s.pTerm[i] = axis.pOut * 1000.0;
            s.iTerm[i] = axis.iTerm * 1000.0;
            s.dTerm[i] = axis.dOut * 1000.0;
            s.fTerm[i] = axis.fOut * 1000.0;
        }
        for (int i = 0; i < 4; i++) {
            s.motorDuty[i] = dutyNext[i];
            // rad/s to RPM. Example: 1000 rad/s is about 9549 RPM.
            s.motorRpm[i] = power.omega[i] * 60.0 / (2 * Math.PI);
        }
        s.voltage = power.busVoltage;
        s.current = power.batteryCurrent;
        GpsReceiver gps = nav.gps;
        s.baroAltitude = nav.baro.altitude;
        s.gpsSatellites = gps.satellites;
        s.gpsFix = gps.fix;
        s.gpsX = gps.x;
        s.gpsY = gps.y;
        s.gpsZ = gps.z;
        s.gpsVx = gps.vx;
        s.gpsVz = gps.vz;
        // Called synchronously inside the substep.
        fcListener.onFcSample(this, s);
    }

    // --- accessors --------------------------------------------------------

    public AirframeSpec params() {
        return params;
    }

    public FlightControllerConfig config() {
        return config.copy();
    }

    public SimTuning tuning() {
        return tuning.copy();
    }

    public double gravity() {
        return gravity;
    }

    /** Places the body upright at the given position with zero velocity; disarms and settles. */
    public void reset(double x, double y, double z, double headingRad) {
        RigidBody b = body;
        b.px = SimMath.finiteOr(x, 0);
        b.py = SimMath.finiteOr(y, 0);
        b.pz = SimMath.finiteOr(z, 0);
        b.vx = b.vy = b.vz = 0;
        b.lx = b.ly = b.lz = 0;
        b.setUpright(SimMath.finiteOr(headingRad, 0));
        power.stopRotors();
        arming.reset();
        nav.reset();
        clearDuties();
        clearTransientState();
        // Motors start at the ambient temperature of the last sanitized environment.
        thermal.reset(env.ambientTempC);
        fc.reset(gyroModel.raw, power.busVoltage, 0, 0, 0, 0);
        accumulatorNanos = 0;
        rampInitialized = false;
        appliedRoll = appliedPitch = appliedYaw = appliedThrottle = 0;
        visX = b.px;
        visY = b.py;
        visZ = b.pz;
        frameStartY = b.py;
        groundedFrames = 0;
        clearContacts();
        sleeping = false;
        sleepCounter = 0;
        brownoutCounter = 0;
        brownoutLatched = false;
        waterCounter = 0;
        arming.crashCooldownSubsteps = 0;
        arming.rebootSubsteps = 0;
        for (int i = 0; i < 4; i++) escEventCooldown[i] = 0;
        gLoadMax = 0;
        updateHoverEstimate();
        fillTelemetry(0);
    }

    private void clearTransientState() {
        wash.reset();
        wake.reset();
        gusts.reset();
        gyroModel.reset();
        for (int i = 0; i < 4; i++) {
            prevThrust[i] = 0;
            thrust[i] = 0;
            groundFactor[i] = 1.0;
        }
        gLoadFilter.reset(0);
        washFilter.reset(0);
        wakeWeight = 0;
        maxGroundFactor = 1.0;
        totalThrust = 0;
        specificX = specificY = specificZ = 0;
        normalForce = 0;
        windX = windY = windZ = 0;
        // Forgets any in-flight external loads.
        if (loads.active()) {
            loads.clear();
        }
    }

    private void clearContacts() {
        for (int a = 0; a < 3; a++) {
            contactFrames[a] = 0;
            contactSign[a] = 0;
        }
        obliqueFrames = 0;
        planeValid = false;
        ground.forget();
        clearFrameContacts();
    }

    private void clearFrameContacts() {
        frameTouch = false;
        frameApproach = 0;
        frameTangential = 0;
        frameImpulse = 0;
        frameContacts = 0;
        frameStruck = 0;
        for (int i = 0; i < 4; i++) frameStruckRpm[i] = 0;
    }

    /** Refreshes the effective plane once per frame, before the substeps run. */
    private void choosePlane() {
        // Example: grounded at groundHeight 64.0 with visY 65 and solidDistance 2 gives max(64,
        // 63) = 64.
        double plane = groundedFrames > 0 ? groundHeight : Double.NEGATIVE_INFINITY;
        double distance = env.solidDistance;
        if (distance < Double.POSITIVE_INFINITY) {
            plane = Math.max(plane, visY - distance);
        }
        this.planeY = plane;
        // Beyond PLANE_RANGE above the plane, the solver is skipped and its remembered contacts
        // are dropped.
        planeValid = plane > Double.NEGATIVE_INFINITY && body.py - plane < PLANE_RANGE;
        if (!planeValid) {
            ground.forget();
        }
    }

    /** Records one ground solve into the frame accumulators; spinning props that touch down are struck. */
    private void noteContact(AirframeSpec p, SimTuning t, RigidBody b, GroundSolver gs) {
        frameTouch = true;
        frameImpulse = Math.max(frameImpulse, gs.normalImpulse);
        // Repeat contacts only raise the impulse. The approach speed, contact bits and strikes
        // come from new contacts alone.
        if (gs.newContacts == 0) return;
        // Keeps the tangential speed that belongs to the fastest approach. On ties, the later
        // solve wins.
        if (gs.approachSpeed >= frameApproach) {
            frameApproach = gs.approachSpeed;
            frameTangential = gs.tangentialSpeed;
        }
        frameContacts |= gs.touchMask;
        // No strikes for ducted props, when prop strikes are off, or when the body's up axis is
        // within about 45° of vertical (r11 ≥ 0.7).
        if (p.ducted || !t.propStrikes || b.r11 >= 0.7) return;
        boolean struck = false;
        for (int i = 0; i < 4; i++) {
            double w = power.omega[i];
            // A rotor is struck only if this solve newly touched it and it spins faster than 30%
            // of hover speed.
            if (((gs.newContacts >> i) & 1) == 0 || !(Math.abs(w) > 0.3 * p.hoverOmega)) continue;
            frameStruck |= 1 << i;
            frameStruckRpm[i] = Math.max(frameStruckRpm[i], Math.abs(w) * 60.0
                    / (2 * Math.PI));
            // The struck rotor keeps 20% of its speed. The lost 80% of its momentum is handed to
            // the body along the body's up axis.
            power.omega[i] = 0.2 * w;
            // The lost rotor momentum goes into the body about its up axis.
            double dl = -spinSign * p.spin(i) * p.rotorInertiaEff * 0.8 * w;
            b.lx += dl * b.r01;
            b.ly += dl * b.r11;
            b.lz += dl * b.r21;
            struck = true;
        }
        if (struck) b.updateRates();
    }

    /**
     * Ground solve against {@code plane} using the current velocities; on
     * contact the solved velocities replace the body's. {@code false} leaves
     * the body alone.
     */
    private boolean groundImpulse(AirframeSpec p, RigidBody b, double plane, double grip,
                                  double restitution) {
        GroundSolver gs = ground;
        SimTuning t = tuning;
        double bounce = (restitution >= 0 ? restitution : p.restitution)
                * t.restitutionScale;
        double soft = (restitution >= 0 ? restitution : Math.min(p.restitution,
                0.15)) * t.restitutionScale;
        b.updateDerived();
        if (!gs.solve(p, b, plane, H, p.friction * grip, bounce, soft,
                p.impactTolerance * t.crashSpeedScale, false,
                b.vx, b.vy, b.vz, b.lx, b.ly, b.lz)) {
            return false;
        }
        b.vx = gs.vx;
        b.vy = gs.vy;
        b.vz = gs.vz;
        b.lx = gs.lx;
        b.ly = gs.ly;
        b.lz = gs.lz;
        b.updateRates();
        noteContact(p, t, b, gs);
        return true;
    }

    /**
     * Folds ground-solver contact bits into hull-module bits: the low twelve
     * pass through, each of the next four sets bit 9 or bit 8, and each of the
     * four after that sets one of bits 4 to 7.
     */
    static int hullMask(int groundMask) {
        // Example: groundMask 0x2001 (bits 0 and 13) gives 0x201. Bit 13 is c = 1, and c & 2 == 0
        // selects bit 9. Bits 12 to 19 feed the folded bits; bits 20 and up are dropped.
        final int n = 12;
        int mask = groundMask & ((1 << n) - 1);
        for (int c = 0; c < 4; c++) {
            if ((groundMask & (1 << (n + c))) != 0) {
                mask |= (c & 2) == 0 ? 512 : 256;
            }
            if ((groundMask & (1 << (n + 4 + c))) != 0) {
                mask |= 1 << (4 + c);
            }
        }
        return mask;
    }

    public void setBatteryCharge(double chargeFraction) {
        power.setStateOfCharge(chargeFraction);
        brownoutCounter = 0;
        brownoutLatched = false;
        clearBatteryAlarms();
        power.extraPower = extraPower(params);
        power.fullLoad = EnergyModel.fullLoad(params, power.omega, arming.armed);
        // The cell filter is seeded with the new pack voltage so the alarms do not ramp from the
        // old value.
        cellFilter.reset(power.packVoltage(tuning.batterySag) / params.cells);
        updateHoverEstimate();
        fillTelemetry(0);
    }

    /** Asks the power system to keep the current charge. */
    public void keepBatteryCharge() {
        power.keepCharge();
    }

    /**
     * Swaps the airframe for a new build, carrying over the current battery
     * level; filters and the flight controller re-derive from the new frame.
     * Returns {@code false} (leaving state untouched) when the drone is armed
     * or the build is null.
     */
    public boolean setBuild(DroneBuild build) {
        if (arming.armed || build == null) return false;
        // Read before reconfiguring; a negative charge is carried over as 0.
        double soc = power.soc;
        escBurned = false;
        applyParams(AirframeSpec.of(build));
        power.stopRotors();
        power.setStateOfCharge(Math.max(0.0, soc));
        activeFilters = null;
        applyConfig(config);
        clearDuties();
        wakeUp();
        updateHoverEstimate();
        // Wear is reapplied because its thrust loss depends on the new prop brittleness.
        applyWear(wear);
        fillTelemetry(0);
        return true;
    }

    /**
     * Adopts the given physical parameters directly, keeping the motion state.
     * Returns false for null or the instance already in use.
     */
    public boolean setAirframe(AirframeSpec params) {
        // Compared by identity: an equal copy is applied again, the same instance is not. Motion,
        // FC and filters are kept.
        if (params == null || params == this.params) return false;
        applyParams(params);
        power.extraPower = extraPower(this.params);
        power.fullLoad = EnergyModel.fullLoad(this.params, power.omega, arming.armed);
        updateHoverEstimate();
        applyWear(wear);
        fillTelemetry(telemetry.substeps);
        return true;
    }

    public PartWear wear() {
        return wear;
    }

    /** Installs hardware wear into all wear-dependent calculations; a hardware fault disarms. */
    public void setWear(PartWear wear) {
        applyWear(wear);
        // When disarmed, a hardware fault instead blocks arming through the arm conditions.
        if (hardwareFault && arming.armed) disarm(DisarmReason.HARDWARE);
        fillTelemetry(telemetry.substeps);
    }

    private void applyWear(PartWear wear) {
        PartWear w = wear == null ? PartWear.PRISTINE : wear;
        this.wear = w;
        for (int position = 0; position < 4; position++) {
            // Wear is indexed by position, the arrays by sim motor.
            int motor = PartWear.simMotor(position);
            wearThrust[motor] = WearEffects.thrust(w, position,
                    params.propBrittleness);
            power.loadScale[motor] = WearEffects.propLoad(w.prop(position));
            motorDead[motor] = WearEffects.motorDead(w.motor(position));
        }
        wearVibration = WearEffects.vibration(w, params.propBrittleness);
        wearGyroNoise = WearEffects.gyroNoiseDps(w);
        power.batteryResistanceScale = WearEffects.batteryResistance(w);
        hardwareFault = WearEffects.hardwareFault(w);
    }

    /**
     * Applies a flight-controller configuration. Filter changes made while
     * armed are staged and take effect at the next disarm.
     */
    public void setConfig(FlightControllerConfig config) {
        applyConfig(config);
        updateHoverEstimate();
    }

    public void setVideoPowerDelta(double watts) {
        videoPowerDeltaW = Double.isFinite(watts) ? watts : 0.0;
    }

    public double videoPowerDelta() {
        return videoPowerDeltaW;
    }

    private double extraPower(AirframeSpec p) {
        double extra = EnergyModel.extraPower(p, power.omega, arming.armed);
        return videoPowerDeltaW == 0.0 ? extra : extra + videoPowerDeltaW;
    }

    public void setTuning(SimTuning tuning) {
        SimTuning t = tuning == null ? new SimTuning() : tuning.copy();
        t.sanitize();
        this.tuning = t;
        double g = t.gravity();
        // Only a gravity change updates nav and the hover estimate; other tuning takes effect on
        // next use.
        if (g != gravity) {
            gravity = g;
            nav.gravity = g;
            updateHoverEstimate();
        }
    }

    public boolean waterproof() {
        return waterproof;
    }

    /** Turning waterproofing off also clears the submersion state. */
    public void setWaterproof(boolean waterproof) {
        if (waterproof == this.waterproof) return;
        this.waterproof = waterproof;
        if (!waterproof) {
            bodyWet = 0;
            for (int i = 0; i < 4; i++) {
                fluidThrust[i] = 1.0;
                power.fluidLoad[i] = 1.0;
            }
        }
    }

    // --- simulation loop --------------------------------------------------
    /** Runs one frame of {@code frameDtSeconds} seconds. */
    public void step(double frameDtSeconds, PilotInput input, SimEnvironment env, StepResult out) {
        if (!forcedEvents) events.clear();
        impacts.clear();
        // Non-finite or negative dt runs no time. The 0.2 s cap keeps the nanosecond conversion
        // bounded. Example: 0.1 s emits a hitch and runs 100 substeps.
        double dt = Double.isFinite(frameDtSeconds) && frameDtSeconds >= 0 ? frameDtSeconds : 0.0;
        long nanos = Math.round(Math.min(dt, 0.2) * 1_000_000_000.0);
        advance(nanos, dt, input, env, out);
    }

    /**
     * Runs one frame of {@code frameNanos} nanoseconds; the integer
     * counterpart to {@link #step(double, PilotInput, SimEnvironment,
     * StepResult)}.
     */
    public void step(long frameNanos, PilotInput input, SimEnvironment env, StepResult out) {
        if (!forcedEvents) events.clear();
        impacts.clear();
        long nanos = Math.max(frameNanos, 0L);
        advance(nanos, nanos * 1e-9, input, env, out);
    }

    /** The shared post-conversion half of both step entrances. */
    private void advance(long frameNanos, double originalDt, PilotInput in, SimEnvironment environment,
                         StepResult out) {
        forcedEvents = false;
        long nanos = frameNanos;
        if (nanos > MAX_FRAME_NANOS) {
            emit(SimEventType.FRAME_HITCH, originalDt, -1);
            nanos = MAX_FRAME_NANOS;
        }
        // Sanitized into private copies; everything below reads those, not the caller's objects.
        sanitizeInput(in);
        sanitizeEnvironment(environment);
        accumulatorNanos += nanos;
        // Whole substeps only; the remainder carries into the next frame. Example: 1,200,000 ns
        // accumulated gives n = 2 and leaves 200,000 ns.
        long n = accumulatorNanos / SUBSTEP_NANOS;
        // This branch drops the leftover instead of carrying it, so an over-long backlog is
        // forgotten rather than replayed.
        if (n > MAX_SUBSTEPS) {
            n = MAX_SUBSTEPS;
            accumulatorNanos = 0;
        } else {
            accumulatorNanos -= n * SUBSTEP_NANOS;
        }
        int substeps = (int) n;

        // Frame start: the rollback point for this whole frame
        copyStateTo(rollback);
        PilotInput pi = input;
        // The first frame after reset starts at the current sticks instead of ramping from zero.
        if (!rampInitialized) {
            appliedRoll = pi.roll;
            appliedPitch = pi.pitch;
            appliedYaw = pi.yaw;
            appliedThrottle = pi.throttle;
            rampInitialized = true;
        }
        fromRoll = appliedRoll;
        fromPitch = appliedPitch;
        fromYaw = appliedYaw;
        fromThrottle = appliedThrottle;

        frameArming();
        // The frame accumulators must be empty before the substeps; afterMove reads them later.
        clearFrameContacts();
        choosePlane();
        frameStartY = body.py;
        frameStartVx = body.vx;
        frameStartVy = body.vy;
        frameStartVz = body.vz;
        frameAborted = false;

        // With zero substeps the frame still finishes and extrapolates.
        for (int k = 0; k < substeps; k++) {
            substep(k, substeps);
            if (frameAborted) break;
        }
        finishFrame(substeps, out);
    }

    private void sanitizeInput(PilotInput in) {
        PilotInput d = input;
        if (in == null) {
            d.roll = 0;
            d.pitch = 0;
            d.yaw = 0;
            d.throttle = 0;
            d.mode = StabMode.ACRO;
            d.armSwitch = false;
            // A null input keeps the link up, so it never starts a failsafe.
            d.linkOk = true;
            d.altHold = false;
            d.posHold = false;
            d.mode3d = false;
            d.turtle = false;
            d.actions = 0;
            return;
        }
        d.roll = SimMath.clamp(SimMath.finiteOr(in.roll, 0), -1, 1);
        d.pitch = SimMath.clamp(SimMath.finiteOr(in.pitch, 0), -1, 1);
        d.yaw = SimMath.clamp(SimMath.finiteOr(in.yaw, 0), -1, 1);
        d.throttle = SimMath.clamp01(SimMath.finiteOr(in.throttle, 0));
        d.mode = in.mode == null ? StabMode.ACRO : in.mode;
        d.armSwitch = in.armSwitch;
        d.linkOk = in.linkOk;
        d.altHold = in.altHold;
        d.posHold = in.posHold;
        d.mode3d = in.mode3d;
        d.turtle = in.turtle;
        // Only the low four action bits pass.
        d.actions = in.actions & 0xf;
    }

    private void sanitizeEnvironment(SimEnvironment e) {
        SimEnvironment d = env;
        if (e == null) {
            d.groundDistance = Double.POSITIVE_INFINITY;
            d.solidDistance = Double.POSITIVE_INFINITY;
            d.windX = d.windY = d.windZ = 0;
            d.gustIntensity = 0;
            d.airDensity = 1.225;
            d.ambientTempC = 20.0;
            d.fluid = Fluid.NONE;
            d.skyView = 1;
            d.snag.clear();
            applySnag();
            d.waterSurface = Double.NEGATIVE_INFINITY;
            return;
        }
        d.groundDistance = Double.isNaN(e.groundDistance) ? Double.POSITIVE_INFINITY
                : Math.max(0, e.groundDistance);
        // Falls back to the already sanitized ground distance, so the order of these two lines
        // matters.
        d.solidDistance = Double.isNaN(e.solidDistance) ? d.groundDistance
                : Math.max(0, e.solidDistance);
        d.windX = SimMath.clamp(SimMath.finiteOr(e.windX, 0), -100, 100);
        d.windY = SimMath.clamp(SimMath.finiteOr(e.windY, 0), -100, 100);
        d.windZ = SimMath.clamp(SimMath.finiteOr(e.windZ, 0), -100, 100);
        d.gustIntensity = SimMath.sanitize(e.gustIntensity, 0, 1, 0);
        d.airDensity = SimMath.sanitize(e.airDensity, 0.3, 1.5,
                1.225);
        d.ambientTempC = SimMath.sanitize(e.ambientTempC, -40, 60, 20.0);
        d.fluid = e.fluid == null ? Fluid.NONE : e.fluid;
        d.skyView = SimMath.sanitize(e.skyView, 0, 1, 1);
        // NaN means the surface is unknown; higher values are capped at WATER_SURFACE_LIMIT.
        d.waterSurface = Double.isNaN(e.waterSurface) ? Double.NEGATIVE_INFINITY
                : Math.min(e.waterSurface, WATER_SURFACE_LIMIT);
        d.snag.sanitizeFrom(e.snag);
        applySnag();
    }

    /** Applies the snag field's per-rotor prop load. */
    private void applySnag() {
        SnagField f = env.snag;
        snagOn = f.active();
        for (int i = 0; i < 4; i++) power.snagLoad[i] = 1.0 + f.propLoad[i];
    }

    /** Uses the assemblable gate instead of the buildable one when part compatibility is off. */
    public boolean buildable() {
        return tuning.partCompatibility ? params.buildable : params.assemblable;
    }

    /**
     * Edge-triggered arming decision. A blocked or forced disarm latches the
     * switch until it is flipped off.
     */
    private void frameArming() {
        Arming a = arming;
        PilotInput in = input;
        boolean switchOn = in.armSwitch;
        // A turtle request only matters while disarmed.
        boolean turtleArm = in.turtle && !a.armed;
        // A waterproof build may arm in water.
        Fluid armFluid = waterproof && env.fluid == Fluid.WATER ? Fluid.NONE : env.fluid;
        int conditions = turtleArm
                ? Arming.conditionsTurtle(in, config, power.soc, buildable(),
                        a.crashCooldownSubsteps > 0, a.rebootSubsteps > 0, armFluid,
                        hardwareFault || escBurned, restingForTurtle())
                : in.mode3d
                        ? Arming.conditions3d(in, config, body.tiltRad() * 57.29577951308232,
                                power.soc, buildable(), a.crashCooldownSubsteps > 0,
                                a.rebootSubsteps > 0, armFluid, hardwareFault || escBurned)
                        : Arming.conditions(in, config, body.tiltRad() * 57.29577951308232,
                                power.soc, buildable(), a.crashCooldownSubsteps > 0,
                                a.rebootSubsteps > 0, armFluid, hardwareFault || escBurned);
        // Lava disarms whether or not the build is waterproof.
        if (a.armed && env.fluid == Fluid.LAVA) disarm(DisarmReason.FLUID);
        if (a.armed && a.turtle && !in.turtle) disarm(DisarmReason.TURTLE_OFF);

        // Overwriting lastSwitch means a switch already on when the check runs cannot produce a
        // rising edge this frame.
        if (a.pendingSwitchCheck) {
            // One-shot check requested by requireArmSwitchReset
            a.pendingSwitchCheck = false;
            if (switchOn && !a.armed) {
                a.switchNeedsReset = true;
                emit(SimEventType.ARM_BLOCKED, conditions | ArmBlocker.ARM_SWITCH_NOT_RESET.bit(),
                        -1);
            }
            a.lastSwitch = switchOn;
        }
        if (!switchOn) a.switchNeedsReset = false;
        // Only an off-to-on edge arms; holding the switch on never does.
        boolean rising = switchOn && !a.lastSwitch;
        if (a.armed) {
            if (!switchOn) disarm(DisarmReason.SWITCH);
        } else if (rising) {
            int mask = conditions | (a.switchNeedsReset ? ArmBlocker.ARM_SWITCH_NOT_RESET.bit() : 0);
            // The overvoltage burn is only tested once every other condition passes. escBurned
            // then blocks arming until setBuild clears it.
            if (mask == 0 && tuning.escOvervoltage && params.escOvervoltage) {
                // A pack above the ESC's rating burns it on the first arm
                escBurned = true;
                emit(SimEventType.ESC_BURNED, params.cells, -1);
                // Also folded into conditions, so the published blockers show the hardware fault.
                conditions |= ArmBlocker.HARDWARE_FAULT.bit();
                mask = conditions;
            }
            if (mask == 0) {
                a.turtle = turtleArm;
                arm();
            } else {
                emit(SimEventType.ARM_BLOCKED, mask, -1);
                a.switchNeedsReset = true;
            }
        }
        a.lastSwitch = switchOn;
        // The switch-reset blocker is shown only while the switch is still held on.
        a.blockers = conditions
                | (a.switchNeedsReset && switchOn && !a.armed
                        ? ArmBlocker.ARM_SWITCH_NOT_RESET.bit() : 0);
    }

    private void arm() {
        arming.armed = true;
        arming.failsafeStage = 0;
        arming.landingSubsteps = 0;
        // The FC wakes at the live gyro reading
        gyroModel.measure(body.wbx, body.wby, body.wbz);
        // The gyro is measured first, so the FC resets from the live rate and the sticks in force.
        fc.reset(gyroModel.raw, power.busVoltage, appliedRoll, appliedPitch, appliedYaw,
                appliedThrottle);
        gLoadMax = 0;
        turtleMix.stop();
        arming.turtleDone = false;
        if (arming.turtle) liftOntoHull();
        wakeUp();
        emit(SimEventType.ARMED, arming.turtle ? 1 : 0, -1);
    }

    /** Lifts the body so its lowest hull point clears the ground before a turtle arm. */
    private void liftOntoHull() {
        RigidBody b = body;
        // Skips when there is no ground below. It only lifts, never lowers. Example: ground 0.1 m
        // below, lowest hull point 0.15 m below the origin gives a lift of 0.048 m.
        if (!(env.groundDistance < Double.POSITIVE_INFINITY)) return;
        double groundY = b.py - env.groundDistance;
        double depth = groundY - (b.py + HullContact.lowest(params, b)) - RESTING_TOLERANCE;
        if (depth > 0) b.py += depth;
    }

    /** Turtle arming needs the body resting on the ground (or asleep) and slow. */
    private boolean restingForTurtle() {
        RigidBody b = body;
        return (groundedFrames > 0 || sleeping)
                && SimMath.hypot3(b.vx, b.vy, b.vz) < TURTLE_MAX_SPEED;
    }

    /** Armed in turtle mode. */
    public boolean turtleArmed() {
        return arming.armed && arming.turtle;
    }

    private void disarm(DisarmReason reason) {
        Arming a = arming;
        if (!a.armed) return;
        a.armed = false;
        a.turtle = false;
        a.turtleDone = false;
        turtleMix.stop();
        a.lastDisarmReason = reason;
        a.failsafeStage = reason == DisarmReason.FAILSAFE ? 2 : 0;
        a.landingSubsteps = 0;
        // Any disarm other than the switch, with the switch still on, latches a switch reset so
        // the drone cannot re-arm without cycling it.
        if (reason != DisarmReason.SWITCH && input.armSwitch) a.switchNeedsReset = true;
        // 2000 substeps, 1 s of arm blocking.
        if (reason == DisarmReason.CRASH) a.crashCooldownSubsteps = Math.round(1.0 * PHYSICS_HZ);
        clearDuties();
        // Staged filter edits take effect at disarm
        if (filtersPending) {
            // Filters staged while armed are adopted here, before fc.reset, so the reset runs on
            // the new filters.
            filtersPending = false;
            activeFilters = config.filters.copy();
            fc.configure(params, config, activeFilters);
        }
        fc.reset(gyroModel.raw, power.busVoltage, appliedRoll, appliedPitch, appliedYaw,
                appliedThrottle);
        // The event value is the reason's ordinal, so reordering DisarmReason changes event
        // values.
        emit(SimEventType.DISARMED, reason.ordinal(), -1);
    }

    /** Zero both duty slots. */
    private void clearDuties() {
        for (int i = 0; i < 4; i++) {
            dutyCur[i] = 0;
            dutyNext[i] = 0;
        }
    }

    /** Disarms for the given reason; null or NONE becomes {@link DisarmReason#FORCED}. */
    public void forceDisarm(DisarmReason reason) {
        // The last step's events were read after it; this disarm's event waits for the next step.
        events.clear();
        forcedEvents = true;
        disarm(reason == null || reason == DisarmReason.NONE ? DisarmReason.FORCED : reason);
    }

    /**
     * Requires the arm switch to be seen off before the next arm; checked on
     * the next frame. No effect while armed.
     */
    public void requireArmSwitchReset() {
        if (arming.armed) return;
        arming.pendingSwitchCheck = true;
    }

    private void wakeUp() {
        sleeping = false;
        sleepCounter = 0;
    }

    private void emit(SimEventType type, double value, int motor) {
        events.add(type, time, value, motor);
    }

    // --- substep ----------------------------------------------------------
    private void substep(int k, int n) {
        RigidBody b = body;
        AirframeSpec p = params;
        SimTuning t = tuning;
        Arming a = arming;

        // Sticks ramp linearly from the last frame's values to this frame's.
        double frac = (k + 1) / (double) n;
        PilotInput in = input;
        // The ramp fraction is (k+1)/n, so the last substep lands exactly on this frame's sticks.
        // Example: n = 4 gives 0.25, 0.5, 0.75 and 1.0.
        appliedRoll = fromRoll + (in.roll - fromRoll) * frac;
        appliedPitch = fromPitch + (in.pitch - fromPitch) * frac;
        appliedYaw = fromYaw + (in.yaw - fromYaw) * frac;
        appliedThrottle = fromThrottle + (in.throttle - fromThrottle) * frac;

        if (a.crashCooldownSubsteps > 0) a.crashCooldownSubsteps--;
        if (a.rebootSubsteps > 0) a.rebootSubsteps--;
        // Failsafe runs first, then the nav tick on every 20th substep (100 Hz, counted before
        // this substep's increment). Both run before the FC tick, so a stage or hold change
        // already shapes this substep's FC update.
        failsafeTick();
        // Navigation outer loops at 100 Hz
        if (substepCount % (PHYSICS_HZ / 100) == 0) navTick();

        boolean washOn = t.propWash && t.propWashScale > 0;
        double washNoise = p.washNoise * t.turbulenceScale;
        // Noise draws from the shared rng only when wash is on. Toggling wash or turbulence
        // therefore shifts every later random draw.
        if (washOn && washNoise > 0) wash.advanceNoise(rng);

        gyroModel.sample(rng, b.wbx, b.wby, b.wbz,
                t.gyroNoiseDps + wearGyroNoise,
                t.gyroVibrationDps + 3.0 * wearVibration,
                power.omega, p.hoverOmega, washFilter.value(),
                fc.divider);

        // --- flight controller tick (active loop rate) ----------------------
        if (fcTick++ % fc.divider == 0) {
            // Reached when fcTick was a multiple of the divider before the increment. fcTick is
            // never cleared by reset, so the FC phase keeps running across resets.
            double r = appliedRoll;
            double pt = appliedPitch;
            double y = appliedYaw;
            double thr = appliedThrottle;
            StabMode mode = in.mode;
            boolean mode3d = in.mode3d;
            // Example: hoverStick 0.42 gives a failsafe throttle of 0.37; it never goes below 0.
            if (a.failsafeStage == 1) {
                // Failsafe landing: Angle mode, level sticks, throttle just
                // below hover
                mode3d = false;
                r = 0;
                pt = 0;
                y = 0;
                thr = Math.max(0, hoverStick - 0.05);
                mode = StabMode.ANGLE;
            } else if (nav.mode != HoldMode.OFF) {
                // Hold modes: Angle mode with nav's throttle, and nav's tilt
                // commands when it overrides the attitude.
                mode3d = false;
                mode = StabMode.ANGLE;
                thr = nav.throttleStick;
                // Nav sticks are post-deadband values. undeadband maps them back, so the FC's own
                // deadband returns them unchanged.
                if (nav.attitudeOverride) {
                    double band = config.rates.rcDeadband;
                    r = undeadband(nav.rollStick, band);
                    pt = undeadband(nav.pitchStick, band);
                }
                if (assist != null) {
                    if (assistSticks && !nav.attitudeOverride) {
                        r = assistRoll;
                        pt = assistPitch;
                    }
                    // A yaw rate or heading from the assist is converted to a post-deadband stick
                    // and mapped back the same way.
                    if (assistYaw) y = undeadband(assistYawStick, config.rates.yawDeadband);
                    else if (assistSticks) y = assistYawStick;
                }
            } else if (assist != null && assistAttitude) {
                // Assist attitude path: the assist's sticks and mode replace
                // the pilot's.
                mode3d = false;
                if (assistSticks) {
                    r = assistRoll;
                    pt = assistPitch;
                    y = assistYawStick;
                    thr = assistThrottle;
                }
                if (assistYaw) y = undeadband(assistYawStick, config.rates.yawDeadband);
                if (assistMode != null) mode = assistMode;
            }
            // Turtle-armed: the FC runs disarmed and the turtle mixer drives
            // the motors
            boolean turtle = a.armed && a.turtle;
            // While turtle-armed the FC runs disarmed, and the motors take turtleMix's duties.
            boolean fcArmed = a.armed && !turtle;
            if (mode3d) {
                fc.update(r, pt, y, thr, mode, fcArmed, b, gyroModel.raw, power.busVoltage, true,
                        config.deadband3d);
            } else {
                fc.update(r, pt, y, thr, mode, fcArmed, b, gyroModel.raw, power.busVoltage);
            }
            // 3D mode passes zero throttle to the turtle mixer.
            if (turtle) turtleTick(r, pt, y, in.mode3d ? 0 : thr);
            if (fc.airmodeJustLatched) emit(SimEventType.AIRMODE_ACTIVE, 0, -1);
            // Duty priority: disarmed or dead motor gives 0, then the test override, then turtle,
            // then the FC.
            for (int i = 0; i < 4; i++) {
                // A dead motor gets no duty; thermal limits cap the magnitude
                // and keep the sign
                double duty = a.armed && !motorDead[i]
                        ? dutyOverrideActive ? overrideDuty[i]
                                : turtle ? turtleMix.duty[i] : fc.duty[i] : 0;
                // Example: with limit 0.6, a duty of -0.8 becomes -0.6 and 0.9 becomes 0.6. A
                // limit of 1 or more passes the duty unchanged.
                double limit = thermal.limit[i];
                dutyNext[i] = duty < 0 ? (limit < 1 ? Math.max(duty, -limit) : duty)
                        : (limit < 1 ? Math.min(duty, limit) : duty);
            }
            if (fcListener != null) publishFcSample(r, pt, y, thr, mode, mode3d);
        }

        // --- per-substep aerodynamic field ---------------------------------
        // Any reversed rotor or negative duty switches to the reversible
        // rotor model for the whole substep.
        boolean reversible = in.mode3d || power.anyReversed() || anyNegative(dutyCur);
        // Decided from dutyCur, the duties in force this substep, not the ones the FC just wrote
        // to dutyNext.
        reversibleActive = reversible;
        power.reversible = reversible;
        double rho = env.airDensity;
        // Air density relative to the default 1.225. Example: 0.98 gives 0.8.
        double rhoRatio = rho / 1.225;
        // windScale scales the environment wind but not the gust component.
        windX = t.windScale * env.windX + gusts.x;
        windY = t.windScale * env.windY + gusts.y;
        windZ = t.windScale * env.windZ + gusts.z;
        // Airflow is velocity relative to the air. The next three lines rotate it into the body
        // frame with the transpose of R.
        double ax = b.vx - windX;
        double ay = b.vy - windY;
        double az = b.vz - windZ;
        double ubx = b.r00 * ax + b.r10 * ay + b.r20 * az;
        double uby = b.r01 * ax + b.r11 * ay + b.r21 * az;
        double ubz = b.r02 * ax + b.r12 * ay + b.r22 * az;
        double wbx = b.wbx;
        double wby = b.wby;
        double wbz = b.wbz;

        // Per-rotor airflow in the body frame and the inflow ratio.
        double axialSum = 0;
        for (int i = 0; i < 4; i++) {
            double rx = p.motorX(i);
            double ry = p.motorY(i);
            double rz = p.motorZ(i);
            // Rotor velocity is the body velocity plus ω × r. Its body-y part is axial; x and z
            // form the cross flow.
            double uix = ubx + (wby * rz - wbz * ry);
            double uiy = uby + (wbz * rx - wbx * rz);
            double uiz = ubz + (wbx * ry - wby * rx);
            axial[i] = uiy;
            crossX[i] = uix;
            crossZ[i] = uiz;
            cross[i] = Math.sqrt(uix * uix + uiz * uiz);
            if (reversible) {
                // A reversed rotor sees the axial flow mirrored and uses the reverse pitch.
                double w = power.omega[i];
                // A reversed rotor sees the axial flow mirrored and uses the
                // reverse pitch.
                lambda[i] = w < 0
                        ? RotorAero.inflowRatio(-uiy, p.zeroThrustPerOmega * p.reversePitch, -w)
                        : RotorAero.inflowRatio(uiy, p.zeroThrustPerOmega, w);
            } else {
                lambda[i] = RotorAero.inflowRatio(uiy, p.zeroThrustPerOmega, power.omega[i]);
            }
            axialSum += uiy;
        }

        // Water: a non-waterproof build drowns after WATER_SUBSTEPS
        boolean inWater = env.fluid == Fluid.WATER;
        // Any substep out of water resets the count, so drowning needs 600 consecutive wet
        // substeps (0.3 s).
        if (inWater) waterCounter++;
        else waterCounter = 0;
        boolean proof = waterproof;
        if (proof) updateSubmersion(p, b, inWater);
        // A drowned non-waterproof build disarms and loses all thrust, though its rotors still
        // spin down through the power model.
        boolean drowned = !proof && inWater && waterCounter >= WATER_SUBSTEPS;
        if (drowned && a.armed) disarm(DisarmReason.FLUID);

        // --- actuation, spin-up, and the electrical loop --------------------
        boolean active = a.armed;
        power.solveBus(dutyCur, active, t.batterySag);
        power.stepRotors(H, lambda, rhoRatio, active);
        if (active && power.anyLimited) {
            for (int i = 0; i < 4; i++) {
                if (power.atHardLimit(i) && escEventCooldown[i] == 0) {
                    emit(SimEventType.ESC_CURRENT_LIMIT, power.current[i], i);
                    escEventCooldown[i] = ESC_EVENT_SUBSTEPS;
                }
            }
        }
        for (int i = 0; i < 4; i++) if (escEventCooldown[i] > 0) escEventCooldown[i]--;

        // --- thrust and torque --------------------------------------------
        // Per-rotor ground effect from each rotor's height above the ground;
        // the reversible path flips the sense for a reversed rotor. A wet
        // waterproof body gets none.
        double upY = b.r11;
        // A waterproof body with any wetness gets no ground effect.
        boolean geAllowed = !proof || bodyWet <= 0;
        // Non-reversible ground effect needs the body's up axis within 60° of vertical (r11 > 0.5)
        // and a ground below.
        boolean groundOn = geAllowed && t.groundEffect && upY > 0.5
                && env.groundDistance < Double.POSITIVE_INFINITY;
        double dyFrame = b.py - frameStartY;
        double spacing = p.motorSpacing;
        double maxGe = 1.0;
        boolean groundRule = geAllowed && t.groundEffect
                && env.groundDistance < Double.POSITIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            double f = 1.0;
            // A reversed rotor blows the other way, so it needs the body inverted (world-y of body
            // up below -0.5) to see the ground.
            boolean rotorGround = reversible
                    ? groundRule && (power.omega[i] < 0 ? -upY : upY) > 0.5
                    : groundOn;
            if (rotorGround) {
                // Ground distance is sampled at frame start, so the body's vertical drift within
                // the frame is subtracted and the rotor's world-y offset added. Example: 0.30 m at
                // frame start, body 0.02 m lower, rotor 0.01 m above the origin gives 0.29 m.
                double height = env.groundDistance - dyFrame
                        + (b.r10 * p.motorX(i) + b.r11 * p.motorY(i) + b.r12 * p.motorZ(i));
                // Blends toward 1 by groundEffectScale. Example: a raw factor of 1.2 with scale
                // 0.5 gives 1.1.
                f = 1.0 + t.groundEffectScale * (GroundEffect.factor(p.propRadius,
                        height, spacing) - 1.0);
            }
            groundFactor[i] = f;
            maxGe = Math.max(maxGe, f);
        }
        maxGroundFactor = maxGe;

        double hoverThrust = p.hoverThrust();
        double fx = 0;
        double fy = 0;
        double fz = 0;
        double tx = 0;
        double ty = 0;
        double tz = 0;
        double sumThrust = 0;
        double rotorMomentum = 0;
        // A drowned build produces no thrust.
        double thrustScale = drowned ? 0.0 : 1.0;
        // A drowned build has thrustScale 0, so every rotor's thrust is zero.
        for (int i = 0; i < 4; i++) {
            if (reversible) {
                double r = reversibleRotor(i, p, t, rho, rhoRatio, hoverThrust, washOn,
                        washNoise, thrustScale);
                double th = thrust[i];
                double rx = p.motorX(i);
                double ry = p.motorY(i);
                double rz = p.motorZ(i);
                double hx = rotorHx;
                double hz = rotorHz;
                sumThrust += th;
                fx += hx;
                fy += th;
                fz += hz;
                // Torque is r × F with F = (hx, thrust, hz) at the rotor position.
                tx += ry * hz - rz * th;
                ty += rz * hx - rx * hz;
                tz += rx * th - ry * hx;
                double spin = spinSign * p.spin(i);
                // Reaction torque acts about the body y axis, signed by spin direction and prop
                // orientation.
                ty -= spin * r;
                rotorMomentum += spin * p.rotorInertiaEff * power.omega[i];
                continue;
            }
            double w = power.omega[i];
            double lam = lambda[i];

            // Prop wash: vortex-ring weight blended with the wake field.
            double fw = 1.0;
            if (washOn) {
                double vrs = PropWash.vortexRingWeight(prevThrust[i], hoverThrust, axial[i], cross[i],
                        rho, p.discArea, p.ductGain);
                fw = wash.factor(i, vrs, t.wakeField ? wakeWeight : 0.0, t.propWashScale,
                        p.washLoss, washNoise);
            } else {
                wash.weight[i] = 0;
                wash.vrs[i] = 0;
            }

            double tl = RotorAero.translationalLiftFactor(cross[i], p.hoverInducedVelocity,
                    p.translationalLiftGain, t.translationalLiftScale);
            double axialFactor = RotorAero.axialThrustFactor(p, lam, w, cross[i]);
            // A negative wash factor is clamped to zero, so wash can remove thrust but never
            // reverse it.
            double ti = thrustScale * p.kThrust * rhoRatio
                    * RotorAero.ductFactor(p.ducted, p.ductGain, lam) * axialFactor * tl
                    * groundFactor[i]
                    * Math.max(0.0, fw) * w * w * wearThrust[i] * fluidThrust[i];
            if (p.propFlex != 0) ti *= RotorAero.flexFactor(p, w);
            if (injectThrustFault && i == 0) {
                injectThrustFault = false;
                ti = Double.NaN;
            }
            thrust[i] = ti;
            // thrust keeps a NaN so the fault guard catches it, while prevThrust falls back to 0
            // for the next vortex-ring estimate.
            prevThrust[i] = Double.isFinite(ti) ? ti : 0;
            sumThrust += ti;

            // In-plane drag force opposing the cross flow.
            double hx = 0;
            double hz = 0;
            if (cross[i] > 1.0e-9) {
                double hk = -1.0 * ti / (w * p.propRadius + 5.0);
                hx = hk * crossX[i];
                hz = hk * crossZ[i];
            }

            double rx = p.motorX(i);
            double ry = p.motorY(i);
            double rz = p.motorZ(i);
            fx += hx;
            fy += ti;
            fz += hz;
            tx += ry * hz - rz * ti;
            ty += rz * hx - rx * hz;
            tz += rx * ti - ry * hx;
            // Reaction torque about the body up axis.
            double spin = spinSign * p.spin(i);
            ty -= spin * power.reactionTorque[i];
            rotorMomentum += spin * p.rotorInertiaEff * w;
        }
        totalThrust = sumThrust;

        // Gyroscopic coupling of the summed rotor momentum
        tx += wbz * rotorMomentum;
        // Gyroscopic coupling of the summed rotor angular momentum about body y.
        tz -= wbx * rotorMomentum;

        // Rotational damping, raised for a submerged body.
        double crot = p.rotationalDamping * rhoRatio;
        // Damping grows with wetness. Example: half submerged gives 1 + 0.5 × 399 = 200.5×.
        if (proof) crot *= 1.0 + bodyWet * (WATER_DRAG - 1.0);
        tx -= crot * wbx * Math.abs(wbx);
        ty -= crot * wby * Math.abs(wby);
        tz -= crot * wbz * Math.abs(wbz);

        // --- body aero and gravity ----------------------------------------
        double waterDrag = proof ? 1.0 + bodyWet * (WATER_DRAG - 1.0)
                : inWater ? WATER_DRAG : 1.0;
        // A waterproof build scales drag by wetness, a non-waterproof one in water takes the full
        // WATER_DRAG, and the reversible model skips the descent top-drag reduction.
        bodyAero.drag(p, rho, t.dragScale * waterDrag, ubx, uby, ubz, H,
                reversible ? 1.0 : descentTopScale(p, rho, uby, sumThrust));
        fx += bodyAero.fx;
        fy += bodyAero.fy;
        fz += bodyAero.fz;

        double m = p.massKg;
        double g = gravity;
        double fwx = b.r00 * fx + b.r01 * fy + b.r02 * fz;
        double fwy = b.r10 * fx + b.r11 * fy + b.r12 * fz;
        double fwz = b.r20 * fx + b.r21 * fy + b.r22 * fz;
        double accX = fwx / m;
        double accY = fwy / m - g;
        // Buoyancy of a submerged waterproof body
        double buoyancy = 0;
        if (proof && bodyWet > 0) {
            // Example: fully submerged, buoyancy adds g/1.8, about 5.45 m/s² at 9.81, against
            // gravity.
            buoyancy = bodyWet * m * g / DRONE_DENSITY_RATIO;
            accY += buoyancy / m;
        }
        double accZ = fwz / m;
        double twx = b.r00 * tx + b.r01 * ty + b.r02 * tz;
        double twy = b.r10 * tx + b.r11 * ty + b.r12 * tz;
        double twz = b.r20 * tx + b.r21 * ty + b.r22 * tz;

        // External loads (pushes and force providers) add to the accelerations
        // and to the body-frame force sum.
        if (loads.active()) {
            ExternalLoads l = loads;
            l.accumulate(b, H);
            accX += l.forceX / m;
            accY += l.forceY / m;
            accZ += l.forceZ / m;
            twx += l.torqueX;
            twy += l.torqueY;
            twz += l.torqueZ;
            // External loads go into the body-frame sum via the transpose, so the specific force
            // includes them.
            fx += b.r00 * l.forceX + b.r10 * l.forceY + b.r20 * l.forceZ;
            fy += b.r01 * l.forceX + b.r11 * l.forceY + b.r21 * l.forceZ;
            fz += b.r02 * l.forceX + b.r12 * l.forceY + b.r22 * l.forceZ;
            // Strong enough loads wake a sleeping body.
            if (sleeping && (Math.abs(l.forceX) + Math.abs(l.forceY)
                    + Math.abs(l.forceZ) > 0.5 * m
                    || Math.abs(l.torqueX) + Math.abs(l.torqueY)
                    + Math.abs(l.torqueZ) > 0.002)) {
                // Wakes above about 0.5 m/s² of summed force magnitude or 0.002 of summed torque.
                wakeUp();
            }
        }

        // --- ground ----------------------------------------------------
        normalForce = 0;
        double contactX = 0;
        double contactY = 0;
        double contactZ = 0;
        // Grounded and at or below the resting height less the foot offset, with BOX_TOLERANCE of
        // slack.
        boolean boxResting = groundedFrames > 0
                && b.py <= groundHeight - p.hitboxFootOffset + BOX_TOLERANCE;
        // In turtle mode the hull-contact model replaces the ground solver entirely.
        boolean hullGround = a.armed && a.turtle
                && env.groundDistance < Double.POSITIVE_INFINITY;
        if (hullGround) {
            HullContact hc = hullContact;
            // The hull's ground plane is taken from the frame-start height and the host's ground
            // distance.
            hc.solve(p, b, frameStartY - env.groundDistance,
                    p.friction * groundGrip, g);
            accX += hc.fx / m;
            accY += hc.fy / m;
            accZ += hc.fz / m;
            twx += hc.tx;
            twy += hc.ty;
            twz += hc.tz;
            normalForce = hc.normal;
            contactX = hc.fx;
            contactY = hc.fy;
            contactZ = hc.fz;
        }
        if (!hullGround && planeValid && !sleeping && !poseLocked) {
            GroundSolver gs = ground;
            double plane = planeY;
            // A body resting on its box keeps its current lowest point as the plane
            if (boxResting) {
                // The plane is only ever raised to the current lowest hull point, never lowered,
                // so a box-rested body cannot sink through it.
                plane = Math.max(plane, b.py + gs.lowest(p, b));
            }
            double bounce = (groundBounce >= 0 ? groundBounce
                    : p.restitution) * t.restitutionScale;
            double soft = (groundBounce >= 0 ? groundBounce
                    : Math.min(p.restitution, 0.15))
                    * t.restitutionScale;
            // The solver is given the velocities this substep would produce. Its impulse therefore
            // cancels this substep's accelerations in the same step instead of one step late.
            if (gs.solve(p, b, plane, H, p.friction * groundGrip, bounce, soft,
                    p.impactTolerance * t.crashSpeedScale, true,
                    // Solve against the velocities predicted after this substep
                    b.vx + H * accX, b.vy + H * accY, b.vz + H * accZ,
                    b.lx + H * twx, b.ly + H * twy, b.lz + H * twz)) {
                // Contact impulses become forces on the acceleration feed
                contactX = gs.impulseX / H;
                // Impulse divided by H becomes a force for this substep. Example: 0.001 N·s over
                // 0.0005 s is 2 N.
                contactY = gs.impulseY / H;
                contactZ = gs.impulseZ / H;
                accX += contactX / m;
                accY += contactY / m;
                accZ += contactZ / m;
                twx += gs.angularX / H;
                twy += gs.angularY / H;
                twz += gs.angularZ / H;
                normalForce = gs.normalImpulse / H;
                noteContact(p, t, b, gs);
            }
        }
        // Resting on the box: stop sinking, carry the remaining weight as
        // normal force and apply friction to the horizontal speed.
        if (!hullGround && boxResting && !sleeping && b.vy <= 0) {
            // Weight not already carried by the vertical share of thrust, by buoyancy or by the
            // solver's normal force. Example: 0.5 kg at 9.81 with 2 N of upright thrust leaves
            // 2.905 N.
            double load = Math.max(0, m * g - sumThrust * b.r11 - buoyancy)
                    - normalForce;
            b.vy = 0;
            if (accY < 0) accY = 0;
            double vxz = Math.sqrt(b.vx * b.vx + b.vz * b.vz);
            if (load > 0 && vxz > 0) {
                // Friction removes at most the whole horizontal speed, so it stops the slide and
                // never reverses it.
                double dv = Math.min(vxz, p.friction * groundGrip * load / m * H);
                b.vx -= dv * b.vx / vxz;
                b.vz -= dv * b.vz / vxz;
            }
            if (load > 0) {
                contactY += load;
                normalForce += load;
            }
        }

        // Specific force in the body frame, contact forces included.
        specificX = fx / m + (b.r00 * contactX + b.r10 * contactY + b.r20 * contactZ) / m;
        specificY = fy / m + (b.r01 * contactX + b.r11 * contactY + b.r21 * contactZ) / m;
        specificZ = fz / m + (b.r02 * contactX + b.r12 * contactY + b.r22 * contactZ) / m;

        // Snag drag as an extra acceleration, also folded into the specific force.
        if (snagOn && !sleeping && !poseLocked) {
            SnagDrag sd = snagDrag;
            sd.compute(b, p, env.snag, H, accX, accY, accZ);
            accX += sd.ax;
            accY += sd.ay;
            accZ += sd.az;
            twx += sd.tx;
            twy += sd.ty;
            twz += sd.tz;
            specificX += b.r00 * sd.ax + b.r10 * sd.ay + b.r20 * sd.az;
            specificY += b.r01 * sd.ax + b.r11 * sd.ay + b.r21 * sd.az;
            specificZ += b.r02 * sd.ax + b.r12 * sd.ay + b.r22 * sd.az;
        }

        // Test fault injection: poison the velocity once
        if (injectFault) {
            injectFault = false;
            b.vx = Double.NaN;
        }
        // A sleeping body is not integrated; it keeps the zero velocities set when it fell asleep.
        if (!sleeping && !poseLocked) {
            b.integrate(H, accX, accY, accZ, twx, twy, twz);
        } else if (poseLocked) {
            b.vx = b.vy = b.vz = 0;
            b.lx = b.ly = b.lz = 0;
            b.updateRates();
        }

        // --- battery integration and brownout ---------------------------
        power.integrateBattery(H, t.infiniteBattery, t.batteryScale);
        // Brownout also triggers once the pack reaches -0.1 state of charge, whatever the voltage.
        if (power.busVoltage < p.brownoutVoltage || power.packSoc <= -0.1) {
            brownoutCounter++;
            // More than 10 means 11 consecutive low substeps. The counter restarts, so a sustained
            // low repeats this every 11 substeps.
            if (brownoutCounter > BROWNOUT_SUBSTEPS) {
                brownoutCounter = 0;
                // While latched and disarmed, the repeat is silent; the event fires again only if
                // armed.
                if (!brownoutLatched || a.armed) {
                    emit(SimEventType.BROWNOUT, power.busVoltage, -1);
                }
                brownoutLatched = true;
                disarm(DisarmReason.BROWNOUT);
                // The flight controller reboots for half a second
                a.rebootSubsteps = Math.max(a.rebootSubsteps, Math.round(0.5 * PHYSICS_HZ));
            }
        } else {
            brownoutCounter = 0;
            // Example: a brownout at 6.0 V releases the latch only above 6.3 V.
            if (brownoutLatched && power.busVoltage > BROWNOUT_RELEASE * p.brownoutVoltage) {
                brownoutLatched = false;
            }
        }

        // --- clocks and the 250 Hz slow tick ---------------------------------
        time += H;
        substepCount++;
        if (substepCount % SLOW_DIVIDER == 0) slowTick();
        if (substepCount % HOVER_ESTIMATE_DIVIDER == 0) updateHoverEstimate();

        gLoadFilter.apply(specificY);
        washFilter.apply(wash.maxOf());
        // Normalised by 9.81, not the configured gravity.
        double gTotal = SimMath.hypot3(specificX, specificY, specificZ) / 9.81;
        if (a.armed && gTotal > gLoadMax) gLoadMax = gTotal;

        updateSleep();

        // --- fault guard: a non-finite substep rolls back the frame -----------
        double check = b.px + b.py + b.pz + b.vx + b.vy + b.vz + b.lx + b.ly + b.lz
                + b.qw + b.qx + b.qy + b.qz + power.busVoltage
                + power.omega[0] + power.omega[1] + power.omega[2] + power.omega[3];
        // Any NaN or infinity among these terms makes the sum non-finite, and so does finite
        // overflow. One check covers pose, momentum, bus voltage and all rotor speeds.
        if (!Double.isFinite(check)) {
            handleFault();
            return;
        }
        // Duties the FC wrote this substep reach the motors only from the next substep, because
        // solveBus and the reversible test read dutyCur. A faulted substep returns before this
        // copy, so its duties are never applied.
        System.arraycopy(dutyNext, 0, dutyCur, 0, 4);
    }

    private final SnagDrag snagDrag = new SnagDrag();
    private boolean snagOn;

    /** In-plane rotor forces handed from reversibleRotor to the outer sums. */
    private double rotorHx;
    private double rotorHz;

    /**
     * Derives the submerged fraction of the body and of each rotor from the
     * water surface height, or from the fluid flag when the surface is
     * unknown, and scales the rotor load and thrust accordingly.
     */
    private void updateSubmersion(AirframeSpec p, RigidBody b, boolean inWater) {
        double surface = env.waterSurface;
        boolean known = surface > Double.NEGATIVE_INFINITY;
        double height = Math.max(p.hitboxHeight, 0.02);
        // Surface height is relative to the body origin. Example: height 0.05 and surface 0.01
        // give 0.7 wet. Without a known surface, wetness follows the fluid flag.
        bodyWet = known
                ? SimMath.clamp01(surface / height + 0.5)
                : (inWater ? 1.0 : 0.0);
        double band = Math.max(p.propRadius, 0.01);
        for (int i = 0; i < 4; i++) {
            double wet;
            if (known) {
                double depth = surface - (b.r10 * p.motorX(i) + b.r11 * p.motorY(i)
                        + b.r12 * p.motorZ(i));
                wet = SimMath.clamp01(depth / band + 0.5);
            } else {
                wet = inWater ? 1.0 : 0.0;
            }
            power.fluidLoad[i] = 1.0 + wet * (WATER_DENSITY_RATIO - 1.0);
            fluidThrust[i] = 1.0 + wet * 96.95918367346937;
        }
    }

    /** Turtle mode: drives the turtle mixer until the body is within 60° of upright. */
    private void turtleTick(double roll, double pitch, double yaw, double throttle) {
        Arming a = arming;
        // Once within 60° of upright the turtle is done, and it stays done until the next arm.
        if (body.tiltRad() * 57.29577951308232 < 60.0) {
            a.turtleDone = true;
        }
        if (a.turtleDone || a.failsafeStage != 0) {
            turtleMix.stop();
            return;
        }
        PidProfile pid = fc.pid();
        RigidBody b = body;
        double rate = SimMath.hypot3(b.wwx, b.wwy, b.wwz);
        double governor = TurtleMix.governor(b.tiltRad() * 57.29577951308232,
                rate, b.vy);
        turtleMix.update(params, roll, pitch, yaw, throttle,
                pid.motorIdlePercent / 100.0, pid.propsOut, governor);
    }

    /**
     * One rotor that may spin in either direction: signed thrust along body
     * +y into {@link #thrust}, in-plane force into {@link #rotorHx} and
     * {@link #rotorHz}. Returns the rotor's reaction torque.
     */
    private double reversibleRotor(int i, AirframeSpec p, SimTuning t, double rho,
                                   double rhoRatio, double hoverThrust, boolean washOn,
                                   double washNoise, double thrustScale) {
        double w = power.omega[i];
        boolean reverse = w < 0;
        double s = reverse ? -1.0 : 1.0;     // thrust sense along body +y
        double aw = Math.abs(w);
        double lam = lambda[i];
        // For a reversed rotor the axial flow is mirrored, the absolute previous thrust is used,
        // the duct gain is dropped, and the reverse thrust coefficient applies.
        double axialDir = s * axial[i];      // inflow along the disk's facing
        double fw = 1.0;
        if (washOn) {
            double vrs = PropWash.vortexRingWeight(Math.abs(prevThrust[i]), hoverThrust,
                    axialDir, cross[i], rho, p.discArea, reverse ? 1.0 : p.ductGain);
            fw = wash.factor(i, vrs, t.wakeField ? wakeWeight : 0.0, t.propWashScale,
                    p.washLoss, washNoise);
        } else {
            wash.weight[i] = 0;
            wash.vrs[i] = 0;
        }
        double tl = RotorAero.translationalLiftFactor(cross[i], p.hoverInducedVelocity,
                p.translationalLiftGain, t.translationalLiftScale);
        double kT = reverse ? p.kThrust * p.reverseThrust : p.kThrust;
        // Duct gain only applies going forward.
        double duct = reverse ? 1.0 : RotorAero.ductFactor(p.ducted, p.ductGain, lam);
        double axialFactor = reverse ? RotorAero.axialThrustFactor(lam)
                : RotorAero.axialThrustFactor(p, lam, aw, cross[i]);
        double magnitude = thrustScale * kT * rhoRatio
                * duct * axialFactor * tl * groundFactor[i]
                * Math.max(0.0, fw) * aw * aw * wearThrust[i] * fluidThrust[i];
        if (p.propFlex != 0) magnitude *= RotorAero.flexFactor(p, aw);
        if (injectThrustFault && i == 0) {
            injectThrustFault = false;
            magnitude = Double.NaN;
        }
        double ti = s * magnitude;
        thrust[i] = ti;
        prevThrust[i] = Double.isFinite(ti) ? ti : 0;

        // In-plane drag force opposing the cross flow.
        double hx = 0;
        double hz = 0;
        if (cross[i] > 1.0e-9) {
            // Uses the unsigned magnitude, so the in-plane force opposes the cross flow whichever
            // way the rotor spins.
            double hk = -1.0 * magnitude / (aw * p.propRadius + 5.0);
            hx = hk * crossX[i];
            hz = hk * crossZ[i];
        }

        rotorHx = hx;
        rotorHz = hz;
        // The caller applies spin sign and prop orientation to this torque.
        return power.reactionTorque[i];
    }

    /** True while the last substep ran the reversible rotor model. */
    boolean reversibleActive() {
        return reversibleActive;
    }

    private static boolean anyNegative(double[] values) {
        for (double v : values) {
            if (v < 0) return true;
        }
        return false;
    }

    /**
     * 100 Hz outer loops: runs the assist and force providers, then feeds the
     * navigation hold with world-frame specific force, airspeed, height and
     * thrust ratio.
     */
    private void navTick() {
        RigidBody b = body;
        AirframeSpec p = params;
        // Body specific force back to the world frame
        double sx = specificX;
        double sy = specificY;
        double sz = specificZ;
        double wx = b.r00 * sx + b.r01 * sy + b.r02 * sz;
        double wy = b.r10 * sx + b.r11 * sy + b.r12 * sz;
        double wz = b.r20 * sx + b.r21 * sy + b.r22 * sz;
        double airspeed = SimMath.hypot3(b.vx - windX, b.vy - windY, b.vz - windZ);
        // The feet's height above the ground, corrected for drift since frame start.
        double height = env.groundDistance - (b.py - frameStartY) + p.hitboxFootOffset;
        double thrustRatio = totalThrust / (p.massKg * SimTuning.referenceGravity(gravity));
        // An attached assist supplies the nav input, and guides the nav loops
        // when it asks to.
        PilotInput navInput = input;
        AssistBridge guide = null;
        if (assist != null) {
            // runAssist can detach a failing assist, hence the second null check.
            runAssist();
            if (assist != null) {
                navInput = assistInput;
                guide = bridge.guidesNav() ? bridge : null;
            }
        }
        if (forceProviders.length > 0) runForceProviders();
        nav.update(config.hold, arming.armed, arming.failsafeStage == 1, groundedFrames > 0,
                navInput, env.skyView, b,
                wx, wy, wz, airspeed, height, thrustRatio, washFilter.value(),
                wearVibration, hoverStick, fc.pid(), guide);
    }

    // --- programmatic assist and external-load seams -------------------------

    private void runAssist() {
        AssistBridge out = bridge;
        out.resetOutput();
        try {
            assist.update(out, out);
        } catch (RuntimeException e) {
            // A failing extension is detached; the failure is kept for the caller.
            extensionFailure = e;
            setAssist(null);
            return;
        }
        PilotInput in = input;
        PilotInput eff = assistInput;
        // The effective input starts as the pilot's and is overlaid with what the assist supplied.
        in.copyTo(eff);
        if (out.sticks) {
            eff.roll = out.roll;
            eff.pitch = out.pitch;
            eff.yaw = out.yaw;
            eff.throttle = out.throttle;
        }
        if (out.mode != null) eff.mode = AssistBridge.stabMode(out.mode);
        // A nav-guiding assist selects altitude or position hold itself.
        if (out.guidesNav()) {
            // A guiding assist picks altitude hold when horizontal is 0 and position hold
            // otherwise.
            eff.altHold = out.horizontal == 0;
            eff.posHold = out.horizontal != 0;
        }
        assistSticks = out.sticks;
        assistRoll = out.roll;
        assistPitch = out.pitch;
        assistThrottle = out.throttle;
        assistMode = out.mode == null ? null : AssistBridge.stabMode(out.mode);
        assistYaw = out.yawRate || out.heading;
        assistYawStick = assistYaw ? out.yawStick(body, config.rates) : out.yaw;
        assistAttitude = out.controlsAttitude();
        assistLabel = out.label;
        // Only attitude control or nav guidance counts as engaged and refreshes the timestamp.
        if (out.controlsAttitude() || out.guidesNav()) {
            assistEngagedAt = time;
            // The hold is the assist's only when the pilot had neither hold on.
            assistOwnsHold = out.guidesNav() && !in.altHold && !in.posHold;
        }
        if (out.returnHome) {
            out.returnHome = false;
            returnHomeRequested = true;
        }
    }

    /** Runs the force providers and hands their summed load to the external loads. */
    private void runForceProviders() {
        AssistBridge sink = bridge;
        sink.resetForces();
        for (ForceProvider provider : forceProviders) {
            try {
                provider.apply(sink, sink);
            } catch (RuntimeException e) {
                // A failing provider removes all providers; the failure is kept
                // for the caller.
                extensionFailure = e;
                // One failing provider removes all providers and their load for this tick.
                setForceProviders(List.of());
                loads.clearProvider();
                return;
            }
        }
        loads.setProvider(sink.sumFx, sink.sumFy, sink.sumFz, sink.sumTx, sink.sumTy, sink.sumTz);
    }

    /**
     * Attaches the assist, or detaches with {@code null}. A new assist is
     * reset here; attaching the same instance again does nothing.
     */
    public void setAssist(FlightAssist assist) {
        if (this.assist == assist) return;
        this.assist = assist;
        assistAttitude = false;
        assistYaw = false;
        assistSticks = false;
        assistMode = null;
        assistLabel = null;
        // A request from a replaced assist must not survive
        returnHomeRequested = false;
        bridge.resetOutput();
        if (assist != null) {
            try {
                // An assist whose reset throws is left detached and the failure kept.
                assist.reset();
            } catch (RuntimeException e) {
                extensionFailure = e;
                this.assist = null;
            }
        }
    }

    public FlightAssist assist() {
        return assist;
    }

    /** Replaces the force providers; {@code null} or empty clears them and their load. */
    public void setForceProviders(List<ForceProvider> providers) {
        forceProviders = providers != null && !providers.isEmpty()
                ? providers.toArray(new ForceProvider[0]) : NO_PROVIDERS;
        if (forceProviders.length == 0) {
            loads.clearProvider();
        }
    }

    public int forceProviderCount() {
        return forceProviders.length;
    }

    /** The assist's sensor range clamped to [0, 64], or 0 without an assist or when it throws. */
    public double assistSensorRange() {
        FlightAssist a = assist;
        if (a == null) return 0;
        try {
            double range = a.sensorRange();
            return Double.isFinite(range) ? SimMath.clamp(range, 0,
                    64.0) : 0;
        } catch (RuntimeException e) {
            extensionFailure = e;
            return 0;
        }
    }

    /** Feeds a host obstacle reading in metres; negatives clamp to 0, NaN means no reading. */
    public void setObstacleDistance(SensorDirection direction, double metres) {
        if (direction != null) {
            bridge.obstacles[direction.ordinal()] = Double.isNaN(metres)
                    ? Double.NaN : Math.max(0, metres);
        }
    }

    /** The active assist's label, or null when nothing is attached. */
    public String assistLabel() {
        return assist == null ? null : assistLabel;
    }

    /** True while an assist is attached and engaged within the hold window. */
    public boolean assistEngaged() {
        // Engaged for ASSIST_ENGAGED_HOLD_SECONDS (0.25 s) of sim time after the last engaged
        // update.
        return assist != null && time - assistEngagedAt <= ASSIST_ENGAGED_HOLD_SECONDS;
    }

    /** True while an engaged assist owns a hold the pilot did not request. */
    public boolean assistOwnsHold() {
        return assistEngaged() && assistOwnsHold;
    }

    /** Returns and clears a pending return-home request from the assist. */
    public boolean consumeReturnHomeRequest() {
        boolean requested = returnHomeRequested;
        returnHomeRequested = false;
        return requested;
    }

    /** Returns and clears the most recent caught extension failure. */
    public RuntimeException consumeExtensionFailure() {
        RuntimeException failure = extensionFailure;
        extensionFailure = null;
        return failure;
    }

    // --- impulses, forces, and state echoes ---------------------------------

    public boolean applyImpulse(double jx, double jy, double jz, double frameX, double frameY,
                                double frameZ) {
        // A single sum catches any NaN or infinity, including opposite infinities that cancel to
        // NaN.
        if (!Double.isFinite(jx + jy + jz + frameX + frameY + frameZ)) return false;
        RigidBody b = body;
        double magnitude = Math.sqrt(jx * jx + jy * jy + jz * jz);
        if (!(magnitude > 0)) return false;
        // Caps the impulse at 50 while keeping its direction. Example: magnitude 100 is halved.
        // The arm is capped at 2 the same way.
        double scale = magnitude > 50.0
                ? 50.0 / magnitude : 1.0;
        double ix = jx * scale;
        double iy = jy * scale;
        double iz = jz * scale;
        double arm = Math.sqrt(frameX * frameX + frameY * frameY + frameZ * frameZ);
        double armScale = arm > 2.0 ? 2.0 / arm : 1.0;
        // The application point's x and z components are negated into the body frame.
        double bx = -frameX * armScale;
        double by = frameY * armScale;
        double bz = -frameZ * armScale;
        // Torque arm in world frame from the off-centre application point
        double rx = b.r00 * bx + b.r01 * by + b.r02 * bz;
        double ry = b.r10 * bx + b.r11 * by + b.r12 * bz;
        double rz = b.r20 * bx + b.r21 * by + b.r22 * bz;
        double m = b.mass;
        b.vx += ix / m;
        b.vy += iy / m;
        b.vz += iz / m;
        // The angular impulse is r × J about the centre of mass.
        b.lx += ry * iz - rz * iy;
        b.ly += rz * ix - rx * iz;
        b.lz += rx * iy - ry * ix;
        b.updateRates();
        wakeUp();
        return true;
    }

    /**
     * Adds an external push lasting {@code seconds}. With
     * {@code frameRelative} the force's x and z components are negated; the
     * application point's x and z are always negated. Returns whether the
     * push was added.
     */
    public boolean push(double fx, double fy, double fz, boolean frameRelative,
                        double frameX, double frameY, double frameZ, double seconds) {
        double bfx = frameRelative ? -fx : fx;
        double bfz = frameRelative ? -fz : fz;
        boolean added = loads.add(bfx, fy, bfz, frameRelative, -frameX, frameY, -frameZ,
                seconds);
        if (added) wakeUp();
        return added;
    }

    public int activePushes() {
        return loads.pushes();
    }

    /** Simulation clock in seconds. */
    double simTime() {
        return time;
    }

    /** The sanitized input frame. */
    PilotInput pilotInput() {
        return input;
    }

    boolean groundedNow() {
        return groundedFrames > 0;
    }

    /** The stick estimated to hold level hover on this build right now. */
    double hoverStickNow() {
        return hoverStick;
    }

    /** Height of the feet above the ground, m. */
    double heightAboveGroundNow() {
        return env.groundDistance - (body.py - frameStartY) + params.hitboxFootOffset;
    }

    /** Inverse of the stick deadband: maps a post-deadband value back to a raw stick. */
    static double undeadband(double stick, double band) {
        if (band <= 0 || stick == 0) return stick;
        // Example: band 0.05 and stick 0.5 give 0.525. Zero stays zero and the result never
        // exceeds 1 in magnitude.
        return Math.signum(stick) * Math.min(1.0, band + Math.abs(stick) * (1.0 - band));
    }

    private void failsafeTick() {
        Arming a = arming;
        if (!input.linkOk) {
            a.linkLostSubsteps++;
        } else {
            a.linkLostSubsteps = 0;
            // A restored link cancels a failsafe landing. Stage 2 clears only while disarmed.
            if (a.failsafeStage == 1) {
                a.failsafeStage = 0;
                a.landingSubsteps = 0;
            } else if (a.failsafeStage == 2 && !a.armed) {
                a.failsafeStage = 0;
            }
        }
        long delay = Math.round(config.failsafeDelayS * PHYSICS_HZ);
        // Strictly greater: with a 0.5 s delay (1000 substeps), failsafe starts on the 1001st lost
        // substep.
        if (a.armed && a.failsafeStage == 0 && a.linkLostSubsteps > delay) {
            a.failsafeStage = 1;
            a.landingSubsteps = 0;
            emit(SimEventType.FAILSAFE, 1, -1);
        }
        if (a.failsafeStage == 1) {
            a.landingSubsteps++;
            if (a.landingSubsteps >= Math.round(config.failsafeLandingS * PHYSICS_HZ)) {
                // Landing time is over: disarm and stay in stage 2
                emit(SimEventType.FAILSAFE, 2, -1);
                disarm(DisarmReason.FAILSAFE);
                a.failsafeStage = 2;
            }
        }
    }

    private void slowTick() {
        AirframeSpec p = params;
        SimTuning t = tuning;
        RigidBody b = body;

        // Gust strength uses the raw environment wind, not the windScale-scaled wind.
        gusts.advance(rng, env.gustIntensity, SimMath.hypot3(env.windX, env.windY, env.windZ),
                t.windScale * t.turbulenceScale);

        // Wake field: the drone's own wash, emitted every 80 substeps and
        // queried along the thrust axis.
        boolean wakeOn = t.wakeField && t.propWash;
        if (wakeOn) {
            wake.advance(windX, windY, windZ);
            // Net reverse thrust emits and queries the wake along the body's down axis with
            // negated thrust and inflow.
            if (reversibleActive && totalThrust < 0) {
                // Net reverse thrust: the wake leaves along the opposite axis.
                if (substepCount % 80 == 0) {
                    double meanAxial = 0.25 * (axial[0] + axial[1] + axial[2] + axial[3]);
                    wake.emit(true, p, env.airDensity, b.px, b.py, b.pz,
                            -b.r01, -b.r11, -b.r21, windX, windY, windZ,
                            -totalThrust, -meanAxial);
                }
                wakeWeight = wake.query(b.px, b.py, b.pz, b.vx, b.vy, b.vz,
                        -b.r01, -b.r11, -b.r21, p.hoverInducedVelocity);
            } else {
                if (substepCount % 80 == 0) {
                    double meanAxial = 0.25 * (axial[0] + axial[1] + axial[2] + axial[3]);
                    wake.emit(true, p, env.airDensity, b.px, b.py, b.pz,
                            b.r01, b.r11, b.r21, windX, windY, windZ,
                            totalThrust, meanAxial);
                }
                wakeWeight = wake.query(b.px, b.py, b.pz, b.vx, b.vy, b.vz,
                        b.r01, b.r11, b.r21, p.hoverInducedVelocity);
            }
        } else {
            wakeWeight = 0;
        }

        // --- thermal ----------------------------------------------------
        thermal.advance(p, power, env.ambientTempC, SLOW_DT, t.thermalEffects);
        for (int i = 0; i < 4; i++) {
            double temp = thermal.motorTemp[i];
            // Overheat clears only 10 °C below the limit, so a motor near the limit does not
            // toggle each tick.
            if (!thermal.overheated[i] && temp > p.motorMaxTempC) {
                thermal.overheated[i] = true;
                emit(SimEventType.MOTOR_OVERHEAT, temp, i);
            } else if (thermal.overheated[i] && temp < p.motorMaxTempC - 10) {
                thermal.overheated[i] = false;
            }
            power.resistance[i] = t.thermalEffects
                    ? thermal.motorResistance(p, i) + p.escResistance
                    : p.phaseResistance;
            thermalLimits(p, t, i, temp);
        }
        power.extraPower = extraPower(p);
        power.fullLoad = EnergyModel.fullLoad(p, power.omega, arming.armed);

        // --- cell-voltage alarms --------------------------------------------
        double cell = cellFilter.apply(power.packVoltage(t.batterySag) / p.cells);
        // Infinite battery clears the alarms every slow tick and skips them. The cell filter above
        // still tracks.
        if (t.infiniteBattery) {
            clearBatteryAlarms();
            return;
        }

        double resting = CellCurve.ocv(p.chemistry,
                PowerSystem.restingSoc(power.packSoc, t.batterySag));
        // The alarms are debounced over 500 slow ticks, 2 s.
        if (lowAlarm.update(cell, resting, p.chemistry.emptyCellVoltage, WARN_SLOW_STEPS)) {
            emit(SimEventType.BATTERY_LOW, cell, -1);
        }
        if (criticalAlarm.update(cell, resting, p.chemistry.cutoffCellVoltage, WARN_SLOW_STEPS)) {
            emit(SimEventType.BATTERY_CRITICAL, cell, -1);
        }
        // Fires once until clearBatteryAlarms.
        if (!emptyFired && power.packSoc <= 0) {
            emptyFired = true;
            emit(SimEventType.PACK_DEPLETED, cell, -1);
        }
        batteryState = emptyFired ? BatteryState.EMPTY
                : criticalAlarm.active() ? BatteryState.CRITICAL
                : lowAlarm.active() ? BatteryState.LOW
                : BatteryState.OK;
    }

    /** Publishes one motor's power ceiling and rolls the thermal wear accumulator. */
    private void thermalLimits(AirframeSpec p, SimTuning t, int i, double temp) {
        Thermal th = thermal;
        if (!t.thermalLimits) {
            th.limit[i] = 1;
            if (th.derating[i]) {
                th.derating[i] = false;
                emit(SimEventType.MOTOR_DERATE, 0, i);
            }
            return;
        }
        th.limit[i] = Thermal.powerLimit(p, temp);
        // Derating also has 10 °C of hysteresis.
        if (!th.derating[i] && temp > p.motorDerateStartC) {
            th.derating[i] = true;
            emit(SimEventType.MOTOR_DERATE, 1, i);
        } else if (th.derating[i] && temp < p.motorDerateStartC - 10) {
            th.derating[i] = false;
            emit(SimEventType.MOTOR_DERATE, 0, i);
        }
        // Wear accumulates every slow tick while the rate is positive; an event
        // fires each time the accumulator reaches 0.002.
        double rate = Thermal.wearRate(p, temp);
        if (rate > 0) {
            th.wear[i] += rate * SLOW_DT;
            // Example: a rate of 0.05 per second adds 0.0002 each slow tick, so an event fires
            // every 10 ticks. The accumulator restarts at 0 and the excess is dropped.
            if (th.wear[i] >= 0.002) {
                emit(SimEventType.MOTOR_THERMAL_WEAR, th.wear[i], i);
                th.wear[i] = 0;
            }
        }
    }

    private void clearBatteryAlarms() {
        lowAlarm.reset();
        criticalAlarm.reset();
        emptyFired = false;
        batteryState = BatteryState.OK;
    }

    /**
     * Top-drag multiplier while descending: reduced by up to 40% in slow
     * descent, back to full once the descent rate passes 3× the induced
     * velocity (ramping from 1.5×).
     */
    static double descentTopScale(AirframeSpec p, double rho, double axialSpeed,
                                  double totalThrust) {
        // Climbing, hovering or a NaN speed gives full drag.
        if (!(axialSpeed < 0)) return 1.0;
        // Per-rotor induced velocity. Example: 4 N total, ρ 1.225, disc 0.01 m², duct 1 gives
        // about 6.39 m/s. A 5 m/s descent is below 1.5× that and scales by 0.6; a 20 m/s descent
        // gives 1.0.
        double induced = Math.sqrt(Math.max(totalThrust, 0) / 4.0
                / (2.0 * rho * p.discArea * p.ductGain));
        double windmill = induced > 1.0e-6
                ? SimMath.smoothstep(1.5, 3.0,
                        -axialSpeed / induced) : 1.0;
        return 1.0 - 0.4 * (1.0 - windmill);
    }

    /** Estimates the hover operating point and the throttle stick that holds it. */
    private void updateHoverEstimate() {
        AirframeSpec p = params;
        double rhoRatio = env.airDensity / 1.225;
        double scale = tuning.gravityScale;
        // Hover speed scales with √(gravity scale) and 1/√(density ratio). Example: a ratio of 0.8
        // raises it by about 11.8%.
        double omega = p.hoverOmega * Math.sqrt(scale) / Math.sqrt(rhoRatio);
        double current = OperatingPoints.hoverCurrent(p, scale);
        OperatingPoints.loadedMotor(p, omega, current, power.soc, 0,
                power.transientVoltage(), tuning.batterySag, hoverPoint);
        // Hover duty to FC output, then through the inverse throttle curve to a stick.
        double output = fc.outputForDuty(hoverPoint.duty, hoverPoint.busVoltage);
        hoverStick = ThrottleCurve.inverse(fc.pid(), SimMath.clamp01(output));
    }

    private void updateSleep() {
        RigidBody b = body;
        if (sleeping) return;
        // A disarmed, grounded, slow body falls asleep after SLEEP_SUBSTEPS.
        boolean calm = !arming.armed && groundedFrames > 0 && tuning.sleepEnabled
                && b.vx * b.vx + b.vy * b.vy + b.vz * b.vz
                < SLEEP_SPEED * SLEEP_SPEED
                && b.wbx * b.wbx + b.wby * b.wby + b.wbz * b.wbz
                < SLEEP_RATE * SLEEP_RATE;
        // Any non-calm substep restarts the count, so sleep needs 1000 consecutive calm substeps
        // (0.5 s).
        if (calm) {
            sleepCounter++;
            if (sleepCounter >= SLEEP_SUBSTEPS) {
                sleeping = true;
                b.vx = b.vy = b.vz = 0;
                b.lx = b.ly = b.lz = 0;
                b.updateRates();
            }
        } else {
            sleepCounter = 0;
        }
    }

    // --- fault guard ------------------------------------------------------
    private void handleFault() {
        // Roll back to the frame-start snapshot, then scrub any remaining
        // non-finite state and reset the derived layers.
        restorePhysical(rollback);
        RigidBody b = body;
        b.vx = b.vy = b.vz = 0;
        b.lx = b.ly = b.lz = 0;
        // If the frame-start position itself was non-finite, fall back to the last visual
        // position, then the origin.
        if (!Double.isFinite(b.px + b.py + b.pz)) {
            b.px = SimMath.finiteOr(visX, 0);
            b.py = SimMath.finiteOr(visY, 0);
            b.pz = SimMath.finiteOr(visZ, 0);
        }
        if (!Double.isFinite(b.qw + b.qx + b.qy + b.qz)) b.setUpright(0);
        b.updateDerived();
        for (int i = 0; i < 4; i++) {
            if (!Double.isFinite(power.omega[i])) power.omega[i] = 0;
            if (!Double.isFinite(thermal.motorTemp[i] + thermal.escTemp[i])) {
                thermal.motorTemp[i] = env.ambientTempC;
                thermal.escTemp[i] = env.ambientTempC;
            }
            // Resistance is re-derived from the restored temperatures.
            power.resistance[i] = tuning.thermalEffects
                    ? thermal.motorResistance(params, i) + params.escResistance
                    : params.phaseResistance;
        }
        if (!Double.isFinite(power.lastBusVoltage + power.soc + power.mAhUsed
                + power.transientVoltage() + power.heatCurrent)) {
            power.setStateOfCharge(Math.max(0.0, SimMath.finiteOr(power.soc, 1.0)));
        }
        if (!Double.isFinite(power.packSoc + power.packMah + power.packCurrent
                + power.extraPower)) {
            double pack = Math.max(0.0, SimMath.finiteOr(power.packSoc, power.soc));
            power.packSoc = pack;
            power.packMah = (1.0 - pack) * params.capacityMah;
            power.packCurrent = 0;
            power.extraPower = 0;
            power.fullLoad = 0;
        }
        // Wash, wake, gusts, filters and external loads start over after a fault.
        clearTransientState();
        cellFilter.reset(power.busVoltage / params.cells);
        faults++;
        // Fault window: the first fault more than 1 s after the window start opens a new window.
        // The fourth fault inside one window levels the airframe and stops the rotors.
        if (time - faultWindowStart > 1.0) {
            faultWindowStart = time;
            faultsInWindow = 0;
        }
        faultsInWindow++;
        emit(SimEventType.SIM_FAULT, 0, -1);
        // SIM_FAULT is emitted before DISARMED.
        disarm(DisarmReason.SIM_FAULT);
        clearDuties();
        if (faultsInWindow > MAX_FAULTS_PER_SECOND) {
            // Repeated faults: level the airframe, keeping a finite heading,
            // and stop the rotors.
            double heading = b.headingRad();
            b.setUpright(Double.isFinite(heading) ? heading : 0);
            power.stopRotors();
            faultsInWindow = 0;
        }
        fc.reset(gyroModel.raw, power.busVoltage, appliedRoll, appliedPitch, appliedYaw,
                appliedThrottle);
        updateHoverEstimate();
        // Stops the remaining substeps of this frame; finishFrame still runs.
        frameAborted = true;
    }

    // --- frame finalization -----------------------------------------------
    private void finishFrame(int substeps, StepResult out) {
        RigidBody b = body;
        // The leftover accumulator time, normally under one substep (0.5 ms).
        double tau = accumulatorNanos * 1e-9;
        // Extrapolate the visual pose over the leftover accumulator time
        double visX = b.px + b.vx * tau;
        double visY = b.py + b.vy * tau;
        double visZ = b.pz + b.vz * tau;
        // A sleeping or locked body is drawn exactly where it is.
        if (sleeping || poseLocked) {
            visX = b.px;
            visY = b.py;
            visZ = b.pz;
        }
        if (out != null) {
            // Reported motion is relative to the previous frame's visual position.
            out.dx = visX - this.visX;
            out.dy = visY - this.visY;
            out.dz = visZ - this.visZ;
            double rate = SimMath.hypot3(b.wwx, b.wwy, b.wwz);
            double theta = rate * tau;
            double qw = b.qw;
            double qx = b.qx;
            double qy = b.qy;
            double qz = b.qz;
            // Left-multiplies the world-frame rotation rate·tau onto the attitude, matching the
            // positional extrapolation over the same leftover time.
            if (theta > 1.0e-12 && !sleeping) {
                double s = SimMath.sin(0.5 * theta) / rate;
                double dw = SimMath.cos(0.5 * theta);
                double dx = s * b.wwx;
                double dy = s * b.wwy;
                double dz = s * b.wwz;
                qw = dw * b.qw - dx * b.qx - dy * b.qy - dz * b.qz;
                qx = dw * b.qx + dx * b.qw + dy * b.qz - dz * b.qy;
                qy = dw * b.qy - dx * b.qz + dy * b.qw + dz * b.qx;
                qz = dw * b.qz + dx * b.qy - dy * b.qx + dz * b.qw;
            }
            // The quaternion is passed in x, y, z, w order.
            out.orientation.set(qx, qy, qz, qw);
            out.substeps = substeps;
            out.armed = arming.armed;
            out.sleeping = sleeping;
        }
        this.visX = visX;
        this.visY = visY;
        this.visZ = visZ;
        fillTelemetry(substeps);
    }

    // --- collision bridge -------------------------------------------------
    /**
     * Applies the host's move result: corrects the position by the blocked
     * part of the move and resolves contacts on blocked axes and oblique
     * surfaces. A non-finite report counts as a fault.
     */
    public void afterMove(MoveReport report) {
        if (report == null) {
            return;
        }
        double cx = report.actualX - report.requestedX;
        double cy = report.actualY - report.requestedY;
        double cz = report.actualZ - report.requestedZ;
        // A non-finite report is counted as a fault but does not roll back. The body is left
        // unmoved.
        if (!Double.isFinite(report.requestedX) || !Double.isFinite(report.requestedY)
                || !Double.isFinite(report.requestedZ) || !Double.isFinite(cx)
                || !Double.isFinite(cy) || !Double.isFinite(cz)) {
            faults++;
            telemetry.faults = faults;
            return;
        }

        // Position correction before the contact resolve.
        RigidBody b = body;
        AirframeSpec p = params;
        // The visual position moves by the same correction, so the next frame's reported delta
        // does not repeat it.
        b.px += cx;
        b.py += cy;
        b.pz += cz;
        visX += cx;
        visY += cy;
        visZ += cz;

        // Grip is limited to 0..4, and 1 replaces non-finite values.
        double grip = SimMath.sanitize(report.surfaceGrip, 0, 4, 1);
        boolean supportKnown = !Double.isNaN(report.supportGap);
        // Height of the feet above the plane.
        double lift = planeValid ? Math.max(0, visY + p.hitboxFootOffset - planeY) : 0;
        // Unsupported when the host's support gap exceeds the feet's height above the plane plus
        // SUPPORT_TOLERANCE. Example: a gap of 0.05 with a lift of 0.01 is unsupported.
        boolean unsupported = supportKnown && report.supportGap > lift + SUPPORT_TOLERANCE;
        // -1 means use the airframe's restitution; surface values above 1 are capped at 1.
        double restitution = Double.isNaN(report.surfaceRestitution)
                || report.surfaceRestitution < 0
                        ? -1.0
                        : Math.min(report.surfaceRestitution, 1.0);
        boolean hitGround = false;
        boolean boxGround = false;
        double groundImpact = 0;
        // Captured before this report changes groundedFrames, so LANDED sees the prior state.
        boolean wasGrounded = groundedFrames > 0;

        double ax = axisSpeed(report.hitX, report.requestedX, report.impactVelocityX,
                b.vx);
        double ay = axisSpeed(report.hitY, report.requestedY, report.impactVelocityY,
                b.vy);
        double az = axisSpeed(report.hitZ, report.requestedZ, report.impactVelocityZ,
                b.vz);

        // --- axis resolve: one resolve per blocked axis, fastest first -------
        int touched = 0;
        // Each pass resolves the fastest remaining blocked axis and marks it -1. Ties go to x,
        // then y, then z.
        for (int pass = 0; pass < 3; pass++) {
            int axis = -1;
            double best = -1.0;
            if (ax > best) {
                best = ax;
                axis = 0;
            }
            if (ay > best) {
                best = ay;
                axis = 1;
            }
            if (az > best) {
                best = az;
                axis = 2;
            }
            if (axis < 0 || best < 0) break;   // no blocked axis remains

            double requested;
            double impact;
            if (axis == 0) {
                ax = -1.0;
                requested = report.requestedX;
                impact = report.impactVelocityX;
            } else if (axis == 1) {
                ay = -1.0;
                requested = report.requestedY;
                impact = report.impactVelocityY;
            } else {
                az = -1.0;
                requested = report.requestedZ;
                impact = report.impactVelocityZ;
            }
            // The normal opposes the requested motion. A downward request (requested y < 0) gives
            // +y, a floor.
            double sign = -Math.signum(requested);
            double nx = axis == 0 ? sign : 0;
            double ny = axis == 1 ? sign : 0;
            double nz = axis == 2 ? sign : 0;

            // On a continuing contact along the same signed axis, the approach
            // speed is the frame-start normal speed.
            double approach = Double.POSITIVE_INFINITY;
            // A contact on the same signed axis within CONTACT_MEMORY_FRAMES is treated as
            // continuing. Its approach is the frame-start normal speed, which keeps a resting
            // contact from rating as a new impact every frame. New contacts keep an infinite
            // approach.
            if (contactFrames[axis] > 0 && contactSign[axis] == sign) {
                double startNormal = axis == 0 ? frameStartVx
                        : axis == 1 ? frameStartVy : frameStartVz;
                approach = Math.max(0, -sign * startNormal);
            }
            touched |= 1 << axis;
            contactSign[axis] = sign;

            // Turtle-armed on the ground: only stop the sinking.
            if (ny > 0 && turtleArmed()) {
                if (b.vy < 0) b.vy = 0;
                hitGround = true;
                continue;
            }

            double saved = 0.0;
            // The host's impact velocity temporarily replaces the body velocity on this axis. It
            // is put back when nothing resolved, so an unresolved contact leaves the body's
            // velocity as it was.
            boolean useImpact = Double.isFinite(impact);
            if (useImpact) {
                if (axis == 0) {
                    saved = b.vx;
                    b.vx = impact;
                } else if (axis == 1) {
                    saved = b.vy;
                    b.vy = impact;
                } else {
                    saved = b.vz;
                    b.vz = impact;
                }
            }
            if (ny > 0) {
                // Floor below: ground solve at the feet.
                boolean pushed = groundImpulse(p, b, visY + p.hitboxFootOffset, grip,
                        restitution);
                if (useImpact && !pushed) b.vy = saved;
                hitGround = true;
                boxGround = true;
                // The surface's grip and bounce are remembered for the substeps' ground solves.
                groundGrip = grip;
                groundBounce = restitution;
                continue;
            }
            collision.resolve(p, b, power, tuning, spinSign, nx, ny, nz, grip, restitution,
                    approach);
            if (useImpact && !collision.resolved) {
                if (axis == 0) b.vx = saved;
                else if (axis == 1) b.vy = saved;
                else b.vz = saved;
            }
            if (!collision.resolved) continue;
            // Rated on the lesser of the solver's speed and the continuing-contact approach.
            classifyImpact(Math.min(collision.impactSpeed, approach), nx, ny, nz);
            // Contacts with an impulse above 0.05 × mass wake the body.
            if (Math.abs(collision.normalImpulse) > 0.05 * p.massKg) wakeUp();
        }

        // Per-axis contact memory: set to CONTACT_MEMORY_FRAMES on touch, otherwise it decays by
        // one each frame.
        for (int a = 0; a < 3; a++) {
            if ((touched & (1 << a)) != 0) contactFrames[a] = CONTACT_MEMORY_FRAMES;
            else if (contactFrames[a] > 0) contactFrames[a]--;
        }

        // --- oblique surface contact ----------------------------------------
        if (report.obliqueContact()) {
            double length = Math.sqrt(report.contactNormalX * report.contactNormalX
                    + report.contactNormalY * report.contactNormalY
                    + report.contactNormalZ * report.contactNormalZ);
            if (length > 1e-06) {
                double nx = report.contactNormalX / length;
                double ny = report.contactNormalY / length;
                double nz = report.contactNormalZ / length;
                double approach = Double.POSITIVE_INFINITY;
                // A dot product above 0.95 with the remembered normal counts as the same surface.
                if (obliqueFrames > 0
                        && nx * obliqueX + ny * obliqueY + nz * obliqueZ
                                > OBLIQUE_SAME_CONTACT) {
                    approach = Math.max(0,
                            -(nx * frameStartVx + ny * frameStartVy + nz * frameStartVz));
                }
                obliqueFrames = CONTACT_MEMORY_FRAMES;
                obliqueX = nx;
                obliqueY = ny;
                obliqueZ = nz;
                collision.resolve(p, b, power, tuning, spinSign, nx, ny, nz, grip,
                        restitution, approach);
                // A normal with y above 0.7 (about 45° from vertical) counts as ground.
                if (ny > OBLIQUE_GROUND) {
                    hitGround = true;
                    groundImpact = Math.max(groundImpact, collision.impactSpeed);
                }
                if (collision.resolved) {
                    classifyImpact(Math.min(collision.impactSpeed, approach), nx, ny, nz);
                    if (Math.abs(collision.normalImpulse) > 0.05 * p.massKg) wakeUp();
                }
            }
        } else if (obliqueFrames > 0) {
            obliqueFrames--;
        }

        // --- ground-solver contacts of this frame ---------------------------------
        if (frameContacts != 0 || frameStruck != 0) {
            // The ground solver's contacts of the whole frame are rated once, against an upward
            // normal.
            classify(frameApproach, frameTangential, hullMask(frameContacts),
                    frameStruck, frameStruckRpm, 0, 1, 0);
            if (frameImpulse > 0.05 * p.massKg) wakeUp();
        }
        // The ground solver touched a valid plane this frame and no box floor was hit.
        if (frameTouch && planeValid && !boxGround) {
            if (unsupported) {
                leaveGround(b);
            } else {
                hitGround = true;
                groundImpact = Math.max(groundImpact, frameApproach);
                // The resting height is only captured on the first grounded frame and then held.
                if (groundedFrames == 0) groundHeight = planeY;
            }
        }
        if (boxGround) groundImpact = Math.max(groundImpact, frameApproach);
        clearFrameContacts();

        if (hitGround) {
            groundedFrames = CONTACT_MEMORY_FRAMES;
            if (boxGround) groundHeight = visY + p.hitboxFootOffset;
            groundGrip = grip;
            groundBounce = restitution;
            // LANDED fires only on the transition to grounded, below 1.5 m/s, and with less than
            // 30° of tilt. Its value is the negated impact speed.
            if (!wasGrounded && groundImpact < 1.5 && b.tiltRad() * 57.29577951308232 < 30) {
                emit(SimEventType.LANDED, -groundImpact, -1);
            }
        } else if (!sleeping && groundedFrames > 0) {
            // Still resting at the ground height keeps the body grounded
            // unless the host reports no support.
            boolean resting = Math.abs(visY + p.hitboxFootOffset - groundHeight)
                    < RESTING_TOLERANCE && b.vy <= 1e-06;
            // Resting at the ground height refreshes the grounded memory. If the host reports no
            // support, the body leaves the ground instead.
            if (resting && !unsupported) {
                groundedFrames = CONTACT_MEMORY_FRAMES;
            } else if (resting) {
                leaveGround(b);
            } else {
                // Otherwise the grounded memory decays, and TAKEOFF fires when it reaches zero.
                groundedFrames--;
                if (groundedFrames == 0) {
                    emit(SimEventType.TAKEOFF, b.vy, -1);
                }
            }
        }

        if (sleeping) {
            // A sleeping body wakes when its support goes away.
            double clearance = env.solidDistance + ground.lowest(p, b);
            // A sleeping body wakes when the host reports no support. Without support data, it
            // wakes once clearance exceeds WAKE_THRESHOLD.
            if (unsupported) {
                wakeUp();
                leaveGround(b);
            } else if (!supportKnown && clearance > WAKE_THRESHOLD) {
                wakeUp();
            }
        }
        fillTelemetry(telemetry.substeps);
    }

    /** Ends ground contact and emits a takeoff. */
    private void leaveGround(RigidBody b) {
        if (groundedFrames > 0) {
            groundedFrames = 0;
            emit(SimEventType.TAKEOFF, b.vy, -1);
        }
    }

    /** Approach speed along one blocked axis, or -1 when the axis was not blocked. */
    private double axisSpeed(boolean hit, double requested, double impact, double velocity) {
        // An axis the host blocked without a requested move is ignored.
        if (!hit || requested == 0) return -1.0;
        return Math.abs(Double.isFinite(impact) ? impact : velocity);
    }

    /** Unpacks the collision solver's struck props and hull contacts, then classifies. */
    private void classifyImpact(double v, double nx, double ny, double nz) {
        CollisionSolver c = collision;
        int struck = 0;
        for (int i = 0; i < 4; i++) if (c.struck[i]) struck |= 1 << i;
        int contacts = 0;
        for (int k = 0; k < 12; k++) {
            if (c.hull.inContact[k]) contacts |= 1 << k;
        }
        classify(v, c.tangentialSpeed, contacts, struck, c.struckRpm, nx, ny, nz);
    }

    /** Records the impact and emits prop-strike, crash, hard-impact or bump events. */
    private void classify(double v, double tangential, int contacts, int struck,
                          double[] struckRpm, double nx, double ny, double nz) {
        double vcr = params.impactTolerance * tuning.crashSpeedScale;
        recordImpact(v, tangential, contacts, struck, struckRpm, nx, ny, nz);
        for (int i = 0; i < 4; i++) {
            if ((struck & (1 << i)) != 0) {
                propStrikeCount++;
                emit(SimEventType.PROP_STRIKE, struckRpm[i], i);
            }
        }
        if (v >= IMPACT_RECORD_SPEED) lastImpactSpeed = v;
        // A fast enough slide also counts as a crash.
        boolean crash = v >= vcr || (tangential >= 1.5 * vcr && v >= 0.5);
        if (crash || v >= IMPACT_RECORD_SPEED) ++impactCount;
        if (crash) {
            crashCount++;
            // A crash raises lastImpactSpeed even below IMPACT_RECORD_SPEED.
            lastImpactSpeed = Math.max(lastImpactSpeed, v);
            emit(SimEventType.CRASH, v, -1);
            if (arming.armed && tuning.crashDisarm) {
                disarm(DisarmReason.CRASH);
            }
        } else if (v >= 0.5 * vcr) {
            emit(SimEventType.HARD_IMPACT, v, -1);
        } else if (v >= IMPACT_RECORD_SPEED) {
            emit(SimEventType.BUMP, v, -1);
        }
    }

    /** Appends one impact to the impact log when fast enough or a prop was struck. */
    private void recordImpact(double v, double tangential, int contacts, int struck,
                              double[] struckRpm, double nx, double ny, double nz) {
        // Highest struck-prop speed relative to hover speed.
        double spin = 0;
        for (int i = 0; i < 4; i++) {
            if ((struck & (1 << i)) != 0) {
                spin = Math.max(spin, struckRpm[i] * 2 * Math.PI / 60.0
                        / params.hoverOmega);
            }
        }
        if (v < IMPACT_RECORD_SPEED && struck == 0) return;
        RigidBody b = body;
        // World-frame normal into the body frame.
        double bx = b.r00 * nx + b.r10 * ny + b.r20 * nz;
        double by = b.r01 * nx + b.r11 * ny + b.r21 * nz;
        double bz = b.r02 * nx + b.r12 * ny + b.r22 * nz;
        impacts.add(v, tangential, bx, by, bz, contacts, struck, spin);
    }

    // --- teleport ------------------------------------------------------------
    /**
     * Moves the body without it counting as travel: the wake field and the
     * navigation frame shift along. Optionally zeroes the velocities.
     */
    public void teleport(double x, double y, double z, boolean keepVelocity) {
        if (!Double.isFinite(x + y + z)) return;
        RigidBody b = body;
        double dx = x - b.px;
        double dy = y - b.py;
        double dz = z - b.pz;
        wake.shift(dx, dy, dz);
        nav.shift(dx, dy, dz);
        b.px = x;
        b.py = y;
        b.pz = z;
        if (!keepVelocity) {
            b.vx = b.vy = b.vz = 0;
            b.lx = b.ly = b.lz = 0;
            b.updateRates();
        }
        visX = x;
        visY = y;
        visZ = z;
        frameStartY = y;
        groundedFrames = 0;
        clearContacts();
        wakeUp();
    }

    /** Sets the horizontal velocity; non-finite values are ignored. */
    public void setHorizontalVelocity(double vx, double vz) {
        if (!Double.isFinite(vx) || !Double.isFinite(vz)) return;
        RigidBody b = body;
        b.vx = vx;
        b.vz = vz;
        wakeUp();
    }

    public double breakThrough(double nx, double ny, double nz, double absorbedJoules) {
        return breakThrough(nx, ny, nz, absorbedJoules, BreakContact.NONE);
    }

    /**
     * Breaking through an obstacle with normal {@code (nx, ny, nz)} that
     * absorbs {@code absorbedJoules}: removes the lost approach speed, rates
     * the impact and returns the total speed lost.
     */
    public double breakThrough(double nx, double ny, double nz, double absorbedJoules,
                               BreakContact contact) {
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (!Double.isFinite(length) || length < 1e-06
                || !Double.isFinite(absorbedJoules) || absorbedJoules <= 0) return 0;
        double ux = nx / length;
        double uy = ny / length;
        double uz = nz / length;
        RigidBody b = body;
        // Positive when the body moves into the obstacle. Moving away, or a non-positive mass,
        // breaks nothing.
        double approach = -(ux * b.vx + uy * b.vy + uz * b.vz);
        if (!(approach > 0) || !(params.massKg > 0)) return 0;
        double lost = approach - BreakImpulse.residual(params.massKg, approach,
                absorbedJoules);
        BreakSolver solver = breakSolver;
        solver.solve(params, b, power, tuning, spinSign, params.massKg,
                ux, uy, uz, approach - lost, lost, contact == null ? BreakContact.NONE : contact);
        double total = lost + solver.lostShards;
        // The normal points back toward the body, so adding along it removes approach speed,
        // shards' share included.
        b.vx += ux * total;
        b.vy += uy * total;
        b.vz += uz * total;
        wakeUp();
        boolean crash = classifyBreak(lost, ux, uy, uz);
        breakCount++;
        lastBreak = new BreakReport(breakCount, approach, lost, solver.lostShards,
                solver.plug, solver.area, solver.share,
                solver.rateX, solver.rateY, solver.rateZ,
                solver.contacts, solver.struck, crash);
        return total;
    }

    public int breakCount() {
        return breakCount;
    }

    /** Newest break-through report, or null if none happened yet. */
    public BreakReport lastBreak() {
        return lastBreak;
    }

    /** Prop strikes, the impact log row, graded events and crash handling for a break-through. */
    private boolean classifyBreak(double v, double nx, double ny, double nz) {
        BreakSolver solver = breakSolver;
        for (int i = 0; i < 4; i++) {
            if ((solver.struck & (1 << i)) != 0) {
                propStrikeCount++;
                emit(SimEventType.PROP_STRIKE, solver.struckRpm[i], i);
            }
        }
        // Break-throughs record no tangential speed and so never crash by sliding.
        if (v >= IMPACT_RECORD_SPEED || solver.struck != 0) {
            RigidBody b = body;
            double bx = b.r00 * nx + b.r10 * ny + b.r20 * nz;
            double by = b.r01 * nx + b.r11 * ny + b.r21 * nz;
            double bz = b.r02 * nx + b.r12 * ny + b.r22 * nz;
            impacts.add(v, 0, bx, by, bz, solver.contacts, solver.struck, solver.spin);
        }
        double vcr = params.impactTolerance * tuning.crashSpeedScale;
        boolean crash = v >= vcr;
        if (v >= IMPACT_RECORD_SPEED) lastImpactSpeed = v;
        if (crash || v >= IMPACT_RECORD_SPEED) ++impactCount;
        if (crash) {
            crashCount++;
            emit(SimEventType.CRASH, v, -1);
            if (arming.armed && tuning.crashDisarm) disarm(DisarmReason.CRASH);
        } else if (v >= 0.5 * vcr) {
            emit(SimEventType.HARD_IMPACT, v, -1);
        } else if (v >= IMPACT_RECORD_SPEED) {
            emit(SimEventType.BUMP, v, -1);
        }
        return crash;
    }

    // --- observation ------------------------------------------------------
    /** Nanoseconds left in the accumulator for the next frame. */
    public long pendingNanos() {
        return accumulatorNanos;
    }

    public Telemetry telemetry() {
        return telemetry;
    }

    public EventQueue events() {
        return events;
    }

    public ImpactLog impacts() {
        return impacts;
    }

    /** Copies the physical and battery state into {@code dst}. */
    public void copyStateTo(SimSnapshot dst) {
        // Holds the body, rotor, thermal, battery, rng and contact state only. FC, filters, nav,
        // duties, wash and wake are not in the snapshot.
        RigidBody b = body;
        dst.px = b.px;
        dst.py = b.py;
        dst.pz = b.pz;
        dst.vx = b.vx;
        dst.vy = b.vy;
        dst.vz = b.vz;
        dst.qw = b.qw;
        dst.qx = b.qx;
        dst.qy = b.qy;
        dst.qz = b.qz;
        dst.lx = b.lx;
        dst.ly = b.ly;
        dst.lz = b.lz;
        for (int i = 0; i < 4; i++) {
            dst.rotorOmega[i] = power.omega[i];
            dst.motorTempC[i] = thermal.motorTemp[i];
            dst.escTempC[i] = thermal.escTemp[i];
        }
        dst.soc = power.soc;
        dst.mAhUsed = power.mAhUsed;
        dst.polarizationVoltage = power.polarization;
        dst.fastPolarizationVoltage = power.fastPolarization;
        dst.lastBatteryCurrent = power.lastBatteryCurrent;
        dst.batteryHeatCurrent = power.heatCurrent;
        dst.lastBusVoltage = power.lastBusVoltage;
        dst.packSoc = power.packSoc;
        dst.packMahUsed = power.packMah;
        dst.armed = arming.armed;
        dst.sleeping = sleeping;
        dst.groundedFrames = groundedFrames;
        dst.rngState = rng.state();
        dst.accumulatorNanos = accumulatorNanos;
    }

    /**
     * Replaces non-finite or out-of-range snapshot values with safe ones.
     * Returns whether anything was repaired.
     */
    private boolean repairSnapshot(SimSnapshot s) {
        RigidBody b = body;
        boolean repaired = false;
        if (!Double.isFinite(s.px) || !Double.isFinite(s.py) || !Double.isFinite(s.pz)) {
            s.px = SimMath.finiteOr(b.px, 0); s.py = SimMath.finiteOr(b.py, 0); s.pz = SimMath.finiteOr(b.pz, 0); repaired = true;
        }
        if (!Double.isFinite(s.vx + s.vy + s.vz)) { s.vx = s.vy = s.vz = 0; repaired = true; }
        if (!Double.isFinite(s.lx + s.ly + s.lz)) { s.lx = s.ly = s.lz = 0; repaired = true; }
        double qn = s.qw * s.qw + s.qx * s.qx + s.qy * s.qy + s.qz * s.qz;
        if (!Double.isFinite(qn) || qn < 1.0e-12) {
            s.qw = b.qw; s.qx = b.qx; s.qy = b.qy; s.qz = b.qz;
            repaired = true;
        }
        for (int i = 0; i < 4; i++) {
            if (!Double.isFinite(s.rotorOmega[i])) { s.rotorOmega[i] = 0; repaired = true; }
            if (!Double.isFinite(s.motorTempC[i])) { s.motorTempC[i] = env.ambientTempC; repaired = true; }
            if (!Double.isFinite(s.escTempC[i])) { s.escTempC[i] = env.ambientTempC; repaired = true; }
        }
        if (!Double.isFinite(s.soc)) { s.soc = power.soc; repaired = true; }
        // Clamping alone does not count as a repair.
        s.soc = SimMath.clamp(s.soc, -0.1, 1.0);
        if (!Double.isFinite(s.mAhUsed)) { s.mAhUsed = (1.0 - s.soc) * params.capacityMah; repaired = true; }
        if (!Double.isFinite(s.polarizationVoltage + s.fastPolarizationVoltage
                + s.lastBatteryCurrent + s.batteryHeatCurrent)) {
            s.polarizationVoltage = s.fastPolarizationVoltage = 0;
            s.lastBatteryCurrent = s.batteryHeatCurrent = 0;
            repaired = true;
        }
        if (!(s.lastBusVoltage > 0) || !Double.isFinite(s.lastBusVoltage)) {
            s.lastBusVoltage = OperatingPoints.emf(params, s.soc);
            repaired = true;
        }
        if (!Double.isFinite(s.packSoc)) { s.packSoc = s.soc; repaired = true; }
        s.packSoc = SimMath.clamp(s.packSoc, -0.1, 1.0);
        if (!Double.isFinite(s.packMahUsed)) {
            s.packMahUsed = (1.0 - s.packSoc) * params.capacityMah;
            repaired = true;
        }
        // Grounded frames are clamped to 0..CONTACT_MEMORY_FRAMES without counting as a repair.
        s.groundedFrames = Math.max(0, Math.min(s.groundedFrames, CONTACT_MEMORY_FRAMES));
        return repaired;
    }

    /**
     * Overwrites the state from a snapshot. The snapshot is copied and
     * repaired first and is never written to; a repair counts as a fault.
     * Crossing from armed to disarmed disarms.
     */
    public void copyStateFrom(SimSnapshot src) {
        if (src == null) return;
        // Repairs are made on the private copy, so the caller's snapshot is never written.
        src.copyTo(incoming);
        if (repairSnapshot(incoming)) faults++;
        double beforeX = body.px;
        double beforeY = body.py;
        double beforeZ = body.pz;
        restorePhysical(incoming);
        // Keep the navigation frame anchored to the body through the jump.
        nav.shift(body.px - beforeX, body.py - beforeY, body.pz - beforeZ);
        // The accumulator is held below one substep, so a restore never schedules extra substeps.
        accumulatorNanos = Math.max(0, Math.min(src.accumulatorNanos,
                SUBSTEP_NANOS - 1));
        boolean wantArmed = src.armed;
        if (arming.armed && !wantArmed) disarm(DisarmReason.FORCED);
        // The armed flag is set directly. Arming this way emits no ARMED event and runs none of
        // arm()'s checks.
        arming.armed = wantArmed;
        // The gyro is re-measured from the restored rates before the FC reset.
        gyroModel.measure(body.wbx, body.wby, body.wbz);
        fc.reset(gyroModel.raw, power.busVoltage, appliedRoll, appliedPitch, appliedYaw,
                appliedThrottle);
        if (!wantArmed) clearDuties();
        double tau = accumulatorNanos * 1e-9;
        visX = body.px + body.vx * tau;
        visY = body.py + body.vy * tau;
        visZ = body.pz + body.vz * tau;
        frameStartY = body.py;
        ground.forget();
        if (groundedFrames > 0) {
            // The rest height is the lesser of the foot offset and the current lowest hull point.
            groundHeight = visY + Math.min(params.hitboxFootOffset,
                    ground.lowest(params, body));
        }
        updateHoverEstimate();
        fillTelemetry(0);
    }

    private void restorePhysical(SimSnapshot src) {
        RigidBody b = body;
        b.px = src.px;
        b.py = src.py;
        b.pz = src.pz;
        b.vx = src.vx;
        b.vy = src.vy;
        b.vz = src.vz;
        b.qw = src.qw;
        b.qx = src.qx;
        b.qy = src.qy;
        b.qz = src.qz;
        b.lx = src.lx;
        b.ly = src.ly;
        b.lz = src.lz;
        double norm = Math.sqrt(b.qw * b.qw + b.qx * b.qx + b.qy * b.qy + b.qz * b.qz);
        // Renormalised unless degenerate; a degenerate quaternion is kept for the caller to
        // repair.
        if (norm > 1.0e-9 && Double.isFinite(norm)) {
            b.qw /= norm;
            b.qx /= norm;
            b.qy /= norm;
            b.qz /= norm;
        }
        b.updateDerived();
        for (int i = 0; i < 4; i++) {
            // Restored rotor speeds are clamped to ±omegaMax.
            power.omega[i] = SimMath.clamp(src.rotorOmega[i], -params.omegaMax,
                    params.omegaMax);
            thermal.motorTemp[i] = src.motorTempC[i];
            thermal.escTemp[i] = src.escTempC[i];
        }
        power.soc = src.soc;
        power.mAhUsed = src.mAhUsed;
        power.polarization = src.polarizationVoltage;
        power.fastPolarization = src.fastPolarizationVoltage;
        power.lastBatteryCurrent = src.lastBatteryCurrent;
        power.heatCurrent = src.batteryHeatCurrent;
        power.lastBusVoltage = src.lastBusVoltage;
        // The bus voltage restarts at the saved last bus voltage.
        power.busVoltage = src.lastBusVoltage;
        power.packSoc = src.packSoc;
        power.packMah = src.packMahUsed;
        sleeping = src.sleeping;
        groundedFrames = src.groundedFrames;
        rng.setState(src.rngState);
    }

    /** Offset from the body origin to the current lowest hull point. */
    public double lowestPointOffset() {
        return ground.lowest(params, body);
    }

    /** Writes the body position into {@code dst}. */
    public void getPosition(Vector3d dst) {
        dst.set(body.px, body.py, body.pz);
    }

    /** Writes the body velocity into {@code dst}. */
    public void getVelocity(Vector3d dst) {
        dst.set(body.vx, body.vy, body.vz);
    }

    /** Writes the body orientation into {@code dst}. */
    public void getAttitude(Quaterniond dst) {
        dst.set(body.qx, body.qy, body.qz, body.qw);
    }

    /** Test hook: freezes the pose and zeroes velocities while set. */
    void setPoseLocked(boolean locked) {
        this.poseLocked = locked;
    }

    /** Test hook: supplies all four motor duties directly until cleared. */
    void setDutyOverride(double d0, double d1, double d2, double d3) {
        overrideDuty[0] = d0;
        overrideDuty[1] = d1;
        overrideDuty[2] = d2;
        overrideDuty[3] = d3;
        dutyOverrideActive = true;
    }

    void clearDutyOverride() {
        dutyOverrideActive = false;
    }

    /** Test hook: one NaN velocity on the next substep. */
    void injectFaultNextSubstep() {
        injectFault = true;
    }

    /** Test hook: one NaN rotor thrust on the next substep. */
    void injectThrustFaultNextSubstep() {
        injectThrustFault = true;
    }

    /** Specific force of the last substep along world axis {@code axis} (0..2). */
    double specificForceWorld(int axis) {
        RigidBody b = body;
        double x = specificX;
        double y = specificY;
        double z = specificZ;
        switch (axis) {
            case 0:
                return b.r00 * x + b.r01 * y + b.r02 * z;
            case 1:
                return b.r10 * x + b.r11 * y + b.r12 * z;
            default:
                return b.r20 * x + b.r21 * y + b.r22 * z;
        }
    }

    private void fillTelemetry(int substeps) {
        Telemetry t = telemetry;
        RigidBody b = body;
        AirframeSpec p = params;
        PowerSystem pw = power;

        t.time = time;
        t.substeps = substeps;
        t.armBlockers = arming.blockers;
        t.failsafeStage = arming.failsafeStage;
        t.faults = faults;
        t.crashCount = crashCount;
        t.impactCount = impactCount;
        t.propStrikeCount = propStrikeCount;
        t.armed = arming.armed;
        t.airmodeActive = arming.armed && fc.pid().airmode && fc.airmodeLatched;
        t.grounded = groundedFrames > 0;
        t.sleeping = sleeping;
        t.motorSaturated = arming.armed && fc.mixer.saturated;
        t.inGroundEffect = maxGroundFactor > 1.02;
        // The mode the FC actually runs: failsafe substitutes Angle, and 3D is
        // off during failsafe and holds.
        t.mode = arming.failsafeStage == 1 ? StabMode.ANGLE : input.mode;
        // 3D is off during a failsafe landing and any hold.
        t.mode3d = input.mode3d && arming.failsafeStage != 1
                && nav.mode == HoldMode.OFF;
        t.turtle = arming.armed && arming.turtle;
        t.waterproof = waterproof;
        t.submerged = bodyWet;
        t.lastDisarmReason = arming.lastDisarmReason;
        t.batteryState = batteryState;

        double sumThrust = 0;
        double maxVrs = 0;
        boolean derating = false;
        for (int i = 0; i < 4; i++) {
            t.motorRpm[i] = pw.omega[i] * 60.0 / (2 * Math.PI);
            t.motorOutput[i] = arming.armed ? fc.motorOutput[i] : 0.0;
            t.motorDuty[i] = dutyCur[i];
            t.motorCurrentA[i] = pw.current[i];
            t.motorThrustN[i] = thrust[i];
            t.motorTempC[i] = thermal.motorTemp[i];
            t.escTempC[i] = thermal.escTemp[i];
            t.motorPowerLimit[i] = thermal.limit[i];
            derating |= thermal.derating[i];
            sumThrust += thrust[i];
            maxVrs = Math.max(maxVrs, wash.vrs[i]);
        }
        t.motorDerating = derating;
        t.escBurned = escBurned;
        t.totalCurrentA = pw.batteryCurrent;
        t.packVoltage = pw.busVoltage;
        t.cellVoltage = pw.busVoltage / p.cells;
        t.cellVoltageResting = CellCurve.ocv(p.chemistry,
                PowerSystem.restingSoc(pw.soc, tuning.batterySag));
        t.mAhUsed = pw.mAhUsed;
        t.chargeFraction = Math.max(0.0, pw.soc);
        t.powerW = pw.busVoltage * pw.batteryCurrent;

        double packVolts = pw.packVoltage(tuning.batterySag);
        t.batteryCurrentA = pw.packCurrent;
        t.batteryVoltage = packVolts;
        t.batteryCellVoltage = packVolts / p.cells;
        t.batteryCellResting = CellCurve.ocv(p.chemistry,
                PowerSystem.restingSoc(pw.packSoc, tuning.batterySag));
        t.batteryMahUsed = pw.packMah;
        t.batteryCharge = Math.max(0.0, pw.packSoc);
        t.batteryPowerW = packVolts * pw.packCurrent;

        t.propWash = washFilter.value();
        t.propWashVrs = maxVrs;
        t.propWashWake = wakeWeight;
        t.groundEffectFactor = maxGroundFactor;
        t.totalThrustN = sumThrust;
        t.thrustToWeight = sumThrust / (p.massKg * SimTuning.referenceGravity(gravity));
        t.gLoad = gLoadFilter.value() / 9.81;
        t.gLoadTotal = SimMath.hypot3(specificX, specificY, specificZ)
                / 9.81;
        t.gLoadMax = gLoadMax;
        t.speed = SimMath.hypot3(b.vx, b.vy, b.vz);
        t.airspeed = SimMath.hypot3(b.vx - windX, b.vy - windY, b.vz - windZ);
        t.verticalSpeed = b.vy;
        t.heightAboveGround = env.groundDistance - (b.py - frameStartY)
                + p.hitboxFootOffset;
        // StrictMath gives bit-identical results on every platform.
        t.rollDeg = StrictMath.asin(SimMath.clamp(b.r10, -1, 1))
                * 57.29577951308232;
        t.pitchDeg = StrictMath.asin(SimMath.clamp(-b.r12, -1, 1))
                * 57.29577951308232;
        t.headingDeg = b.headingRad() * 57.29577951308232;
        t.tiltDeg = b.tiltRad() * 57.29577951308232;
        for (int a = 0; a < 3; a++) {
            AxisPidController c = fc.axes[a];
            t.gyroDps[a] = fc.gyro[a];
            t.setpointDps[a] = fc.setpoint[a];
            t.pTerm[a] = c.pOut * 1000.0;
            t.iTerm[a] = c.iTerm * 1000.0;
            t.dTerm[a] = c.dOut * 1000.0;
            t.fTerm[a] = c.fOut * 1000.0;
        }
        t.throttleOut = arming.armed ? fc.signedThrottleOut() : 0.0;
        t.hoverThrottleStick = hoverStick;
        t.attitudeErrorDeg = fc.attitude.errorDeg;
        t.lastImpactSpeed = lastImpactSpeed;

        // Wear vibration scaled by the square of mean rotor speed relative to hover
        double ratio = p.hoverOmega > 0
                ? 0.25 * (Math.abs(pw.omega[0]) + Math.abs(pw.omega[1])
                        + Math.abs(pw.omega[2]) + Math.abs(pw.omega[3])) / p.hoverOmega
                : 0.0;
        // Example: wearVibration 0.5 at 1.2× hover speed gives 0.72, capped at 4.
        t.vibration = Math.min(4.0, wearVibration * ratio * ratio);

        NavHold n = nav;
        t.holdMode = n.mode;
        t.holdRequested = n.requested;
        t.posHoldDenied = n.posDenied;
        t.posHoldReady = n.positionUsable(config.hold);
        t.gpsSatellites = n.gps.satellites;
        t.gpsFix = n.gps.fix;
        t.gpsHdop = n.gps.hdop;
        t.altitudeEstimate = n.zEst;
        t.baroAltitude = n.baro.altitude;
        t.holdTargetAltitude = n.mode == HoldMode.OFF ? n.zEst : n.targetAlt;
        t.holdPositionError = n.mode == HoldMode.POSHOLD
                ? Math.hypot(n.targetX - b.px, n.targetZ - b.pz) : 0.0;
        t.gpsPositionError = n.horizValid
                ? Math.hypot(n.xEst - b.px, n.zhEst - b.pz) : 0.0;
        t.headingErrorDeg = n.headingErrorRad * 57.29577951308232;

        t.assistLabel = assist == null ? null : assistLabel;
        t.externalPushes = loads.pushes();
    }
}
