/*
 * Connects an assist to the simulator in both directions. The FlightState getters read DroneSim's
 * rigid body, nav estimator, arming, power and pilot input and return them in world coordinates
 * and compass degrees. The AssistOutput setters drop non-finite arguments, clamp values into range
 * and write them into package fields that act as a mailbox for the sim. The ForceSink methods add
 * forces and torques into the sum fields. resetOutput and resetForces clear the mailbox and the
 * sums, while controlsAttitude, guidesNav and yawStick let the sim see which commands are active
 * and turn the yaw command into a stick value.
 */
package de.synetra.propwash.sim;

import de.synetra.propwash.api.flight.AssistOutput;
import de.synetra.propwash.api.flight.FlightState;
import de.synetra.propwash.api.flight.ForceSink;
import de.synetra.propwash.api.flight.SensorDirection;
import de.synetra.propwash.api.flight.StabilizationMode;

import java.util.Arrays;

/** The simulator's implementation of the three assist interfaces. */
final class AssistBridge implements FlightState, AssistOutput, ForceSink {

    /** Heading-hold gain: commanded yaw rate in deg/s per degree of heading error. */
    static final double YAW_GAIN = 2.5;
    /** Heading-hold yaw rate cap in deg/s. */
    static final double MAX_YAW_RATE = 180.0;

    // ── INPUT ────────────────────────────────────────────────────────────────
    private final DroneSim sim;

    /** Ray distance per direction (metres, NaN = clear). */
    final double[] obstacles =
            new double[SensorDirection.values().length];

    AssistBridge(DroneSim sim) {
        this.sim = sim;
        // NaN marks a direction as clear, so every sensor reads clear until an entry is written;
        // obstacleDistance returns these entries as they are.
        Arrays.fill(obstacles, Double.NaN);
    }

    // ── OUTPUT: the one-shot mailbox ────────────────────────────────────────
    boolean sticks;
    /**
     * These values only count while sticks is true; sticks() clamps roll, pitch and yaw to [-1,1]
     * and throttle to [0,1].
     */
    double roll, pitch, yaw, throttle;
    StabilizationMode mode;

    /**
     * holdAltitude and climb each clear the other's flag, so the last of the two calls wins.
     */
    boolean altitude;
    double altitudeTarget;
    boolean climb;
    double climbRate;

    /** 0 = none, 1 = hold position, 2 = velocity. */
    int horizontal;
    /**
     * targetX/targetZ are used when horizontal is 1 and the velocities when it is 2; resetOutput
     * only sets the selector back to 0 and keeps the old numbers.
     */
    double targetX, targetZ;
    double velocityX, velocityZ;
    double maxSpeed;

    /**
     * yawRate and heading exclude each other in the same way as altitude and climb.
     */
    boolean yawRate;
    double yawRateDps;
    boolean heading;
    double headingTarget;

    String label;
    /**
     * Stays set once requested, because resetOutput does not clear it.
     */
    boolean returnHome;

    /** Forces and torques applied this tick. */
    double sumFx, sumFy, sumFz, sumTx, sumTy, sumTz;

    /** Clears the commands; returnHome is left as it is. */
    void resetOutput() {
        sticks = false;
        mode = null;
        altitude = false;
        climb = false;
        horizontal = 0;
        // The speed limit falls back to 4 m/s on every reset, so a different limit has to be sent
        // again after each reset.
        maxSpeed = 4.0;
        yawRate = false;
        heading = false;
        label = null;
    }

    void resetForces() {
        sumFx = sumFy = sumFz = sumTx = sumTy = sumTz = 0.0;
    }

    /** True when the assist commands sticks, a mode, a yaw rate or a heading. */
    boolean controlsAttitude() {
        return sticks || mode != null || yawRate || heading;
    }

    /** True when the assist is guiding vertically or horizontally. */
    boolean guidesNav() {
        return altitude || climb || horizontal != 0;
    }

    /**
     * The yaw stick that drives the yaw loop at the commanded rate (heading
     * targets are converted to a rate by a proportional gain).
     */
    double yawStick(RigidBody b, RateProfile rates) {
        double commandDps;
        if (heading) {
            // For example, a target of 10° and a current heading of 350° give wrap180(-340) = 20°,
            // which commands 50 deg/s; any error of 72° or more reaches the 180 deg/s cap.
            double current = compass(b.headingRad() * 57.29577951308232);
            double headingError = wrap180(headingTarget - current);
            commandDps = SimMath.clamp(
                    YAW_GAIN * headingError,
                    -MAX_YAW_RATE,
                    MAX_YAW_RATE);
        } else {
            commandDps = yawRateDps;
        }
        // The rate is capped at the profile's maximum yaw rate and then mapped back through
        // RateCurves.stickFor to the stick deflection that produces it; the sign is put back
        // afterwards, and a zero command gives stick 0 without calling stickFor.
        double maxRate = RateCurves.maxRateDps(rates.type, rates.yaw);
        double magnitude = Math.min(Math.abs(commandDps), maxRate);
        double stick = magnitude <= 0.0 ? 0.0 : RateCurves.stickFor(rates.type, rates.yaw, magnitude);
        return SimMath.clamp(Math.signum(commandDps) * stick, -1.0, 1.0);
    }

    // ── compass convention: [0,360) ─────────────────────────────────────────

    static double compass(double simHeadingDeg) {
        // 57.29577951308232 is 180/π. Compass = 180 − sim heading: a sim heading of 0 gives 180
        // and 270 gives −90, which becomes 270. Java's % keeps the dividend's sign, hence the
        // fix-up for negatives.
        double compassDeg = (180.0 - simHeadingDeg) % 360.0;
        return compassDeg < 0.0 ? compassDeg + 360.0 : compassDeg;
    }

    static double wrap180(double degrees) {
        // Maps any angle into [-180,180]: 190 becomes −170, −190 becomes 170, and 540 stays 180.
        double d = degrees % 360.0;
        if (d > 180.0) {
            d -= 360.0;
        } else if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }

    static StabMode stabMode(StabilizationMode mode) {
        // A switch on a null enum throws NullPointerException, so callers must pass a mode;
        // pilotMode substitutes ACRO first.
        return switch (mode) {
            case ACRO -> StabMode.ACRO;
            case ANGLE -> StabMode.ANGLE;
            case HORIZON -> StabMode.HORIZON;
        };
    }

    static StabilizationMode apiMode(StabMode mode) {
        return switch (mode) {
            case ACRO -> StabilizationMode.ACRO;
            case ANGLE -> StabilizationMode.ANGLE;
            case HORIZON -> StabilizationMode.HORIZON;
        };
    }

    // ── AssistOutput ────────────────────────────────────────────────────────
    // The setters ignore calls with non-finite arguments.

    private static boolean finite(double... values) {
        // Returns true for an empty argument list; NaN and both infinities fail.
        for (double v : values) {
            if (!Double.isFinite(v)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void sticks(double roll, double pitch, double yaw, double throttle) {
        if (!finite(roll, pitch, yaw, throttle)) {
            return;
        }
        sticks = true;
        this.roll = SimMath.clamp(roll, -1.0, 1.0);
        this.pitch = SimMath.clamp(pitch, -1.0, 1.0);
        this.yaw = SimMath.clamp(yaw, -1.0, 1.0);
        this.throttle = SimMath.clamp(throttle, 0.0, 1.0);
    }

    @Override
    public void mode(StabilizationMode mode) {
        // Null is accepted and clears the mode command.
        this.mode = mode;
    }

    @Override
    public void holdAltitude(double y) {
        if (!finite(y)) {
            return;
        }
        altitude = true;
        climb = false;
        altitudeTarget = y;
    }

    @Override
    public void climb(double metresPerSecond) {
        if (!finite(metresPerSecond)) {
            return;
        }
        climb = true;
        altitude = false;
        // Climb rate is capped at ±8 m/s.
        climbRate = SimMath.clamp(metresPerSecond, -8.0, 8.0);
    }

    @Override
    public void holdPosition(double x, double z) {
        if (!finite(x, z)) {
            return;
        }
        horizontal = 1;
        targetX = x;
        targetZ = z;
    }

    @Override
    public void velocity(double vx, double vz) {
        if (!finite(vx, vz)) {
            return;
        }
        horizontal = 2;
        velocityX = vx;
        velocityZ = vz;
    }

    @Override
    public void maxSpeed(double metresPerSecond) {
        if (!finite(metresPerSecond)) {
            return;
        }
        maxSpeed = SimMath.clamp(metresPerSecond, 0.0, 20.0);
    }

    @Override
    public void yawRate(double degreesPerSecond) {
        if (!finite(degreesPerSecond)) {
            return;
        }
        yawRate = true;
        heading = false;
        // Clamped to ±1998 deg/s; yawStick caps it further at the profile's maximum rate.
        yawRateDps = SimMath.clamp(degreesPerSecond, -1998.0, 1998.0);
    }

    @Override
    public void heading(double compassDegrees) {
        if (!finite(compassDegrees)) {
            return;
        }
        heading = true;
        yawRate = false;
        // Not normalised: yawStick wraps the error, so 450 acts as 90.
        headingTarget = compassDegrees;
    }

    @Override
    public void label(String text) {
        if (text == null || text.isBlank()) {
            label = null;
        } else {
            String trimmed = text.strip();
            // Example: "  ReturnHome " is stripped to "ReturnHome" and cut to "ReturnHo"; null or
            // blank text clears the label.
            label = trimmed.length() > 8 ? trimmed.substring(0, 8) : trimmed;
        }
    }

    @Override
    public void requestReturnHome() {
        returnHome = true;
    }

    @Override
    public void addForce(double fx, double fy, double fz) {
        if (!finite(fx, fy, fz)) {
            return;
        }
        sumFx += fx;
        sumFy += fy;
        sumFz += fz;
    }

    @Override
    public void addForceAt(double fx, double fy, double fz,
                           double frameX, double frameY, double frameZ) {
        if (!finite(fx, fy, fz, frameX, frameY, frameZ)) {
            return;
        }
        // frame → world: body axis → sim-body axis (A = diag(-1,1,-1), self-inverse),
        // then sim-body → world via the body rotation R.
        RigidBody b = sim.body;
        // Example with R equal to identity: the frame offset (0,0,1) becomes world (0,0,−1), and
        // the force (1,0,0) then gives the torque r × F = (0,−1,0).
        double sx = -frameX;
        double sy = frameY;
        double sz = -frameZ;
        double wx = b.r00 * sx + b.r01 * sy + b.r02 * sz;
        double wy = b.r10 * sx + b.r11 * sy + b.r12 * sz;
        double wz = b.r20 * sx + b.r21 * sy + b.r22 * sz;
        // The force itself is added unrotated, as a world-frame vector; only the lever arm is
        // transformed.
        addForce(fx, fy, fz);
        double px = wy * fz - wz * fy;
        double py = wz * fx - wx * fz;
        double pz = wx * fy - wy * fx;
        addTorque(px, py, pz);
    }

    @Override
    public void addTorque(double tx, double ty, double tz) {
        if (!finite(tx, ty, tz)) {
            return;
        }
        sumTx += tx;
        sumTy += ty;
        sumTz += tz;
    }

    // ── FlightState (world coordinates) ─────────────────────────────────────

    @Override public double time() { return sim.simTime(); }
    @Override public double massKg() { return sim.params().massKg; }
    @Override public double gravity() { return sim.gravity(); }

    @Override public double x() { return sim.body.px; }
    @Override public double y() { return sim.body.py; }
    @Override public double z() { return sim.body.pz; }
    @Override public double vx() { return sim.body.vx; }
    @Override public double vy() { return sim.body.vy; }
    @Override public double vz() { return sim.body.vz; }

    @Override
    public double estimatedX() {
        // Horizontal estimates read NaN while nav.horizValid is false. The vertical Y values come
        // from zEst and vzEst, the horizontal Z values from zhEst and vzhEst.
        return sim.nav.horizValid ? sim.nav.xEst : Double.NaN;
    }

    @Override
    public double estimatedY() {
        return sim.nav.zEst;
    }

    @Override
    public double estimatedZ() {
        return sim.nav.horizValid ? sim.nav.zhEst : Double.NaN;
    }

    @Override
    public double estimatedVx() {
        return sim.nav.horizValid ? sim.nav.vxEst : Double.NaN;
    }

    @Override
    public double estimatedVy() {
        return sim.nav.vzEst;
    }

    @Override
    public double estimatedVz() {
        return sim.nav.horizValid ? sim.nav.vzhEst : Double.NaN;
    }

    @Override
    public boolean positionValid() {
        // Validity is decided by nav.positionUsable with the hold configuration, not by horizValid
        // alone.
        return sim.nav.positionUsable(sim.config().hold);
    }

    @Override
    public boolean gpsFix() {
        return sim.nav.gps.fix;
    }

    @Override
    public int satellites() {
        return sim.nav.gps.satellites;
    }

    @Override
    public double headingDeg() {
        return compass(sim.body.headingRad() * 57.29577951308232);
    }

    @Override
    public double pitchDeg() {
        // Pitch is the asin of the forward vector's Y component; the clamp keeps rounding past ±1
        // from producing NaN.
        return StrictMath.asin(SimMath.clamp(sim.body.r12, -1.0, 1.0)) * 57.29577951308232;
    }

    @Override
    public double rollDeg() {
        return StrictMath.asin(SimMath.clamp(sim.body.r10, -1.0, 1.0)) * 57.29577951308232;
    }

    @Override
    public double rollRateDps() {
        // Pitch and yaw rates negate the sim-body X and Y rates, while roll uses Z unchanged.
        return sim.body.wbz * 57.29577951308232; // body roll is sim-body Z
    }

    @Override
    public double pitchRateDps() {
        return -sim.body.wbx * 57.29577951308232;
    }

    @Override
    public double yawRateDps() {
        return -sim.body.wby * 57.29577951308232;
    }

    /**
     * Forward and up are R's columns 2 and 1; right is column 0 negated, which matches A =
     * diag(-1,1,-1).
     */
    @Override public double forwardX() { return sim.body.r02; }
    @Override public double forwardY() { return sim.body.r12; }
    @Override public double forwardZ() { return sim.body.r22; }
    @Override public double upX() { return sim.body.r01; }
    @Override public double upY() { return sim.body.r11; }
    @Override public double upZ() { return sim.body.r21; }
    @Override public double rightX() { return -sim.body.r00; }
    @Override public double rightY() { return -sim.body.r10; }
    @Override public double rightZ() { return -sim.body.r20; }

    @Override public double heightAboveGround() { return sim.heightAboveGroundNow(); }
    @Override
    public double obstacleDistance(SensorDirection direction) {
        // A null direction reads NaN, the same as a clear direction.
        return direction == null ? Double.NaN : obstacles[direction.ordinal()];
    }
    @Override public boolean armed() { return sim.arming.armed; }
    @Override public boolean grounded() { return sim.groundedNow(); }
    /**
     * Any nonzero failsafe stage counts as failsafe.
     */
    @Override public boolean failsafe() { return sim.arming.failsafeStage != 0; }
    @Override public double hoverThrottle() { return sim.hoverStickNow(); }
    /**
     * Negative state of charge is reported as 0.
     */
    @Override public double batteryCharge() { return Math.max(0.0, sim.power.packSoc); }

    @Override public double stickRoll() { return sim.pilotInput().roll; }
    @Override public double stickPitch() { return sim.pilotInput().pitch; }
    @Override public double stickYaw() { return sim.pilotInput().yaw; }
    @Override public double stickThrottle() { return sim.pilotInput().throttle; }

    @Override
    public StabilizationMode pilotMode() {
        StabMode m = sim.pilotInput().mode;
        // A missing pilot mode is reported as ACRO.
        return apiMode(m == null ? StabMode.ACRO : m);
    }

    @Override
    public boolean action(int number) {
        // Action n tests bit n−1 of the actions mask, so action 3 tests mask 4; numbers outside
        // 1–4 return false before any shift is made.
        return number >= 1 && number <= 4
                && (sim.pilotInput().actions & (1 << (number - 1))) != 0;
    }
}
