/*
 * Holds one snapshot of simulator readouts as plain public fields that the simulation writes and
 * callers read. Defaults make a fresh instance read as disarmed, in acro mode, with an OK battery,
 * no disarm reason, hold off, full per-motor power limits and every other number at zero. The enum
 * fields start non-null so readers can switch on them before anything is written. copyTo moves a
 * whole snapshot into another instance without allocating, so a producer can fill one object and
 * hand its values to a consumer-owned one.
 */
package de.synetra.propwash.sim;

/**
 * Solver and vehicle readouts: impacts and crashes, prop strikes, per-motor and
 * electrical state, pack state, wash state, thrust, loads, speed, attitude, PID
 * terms, throttle output, attitude error, vibration and assisted-flight progress.
 */
public final class Telemetry {
    public double time;
    public int substeps;
    // Safety and outcome.
    public int armBlockers;
    public int failsafeStage;
    public int faults;
    public int crashCount;
    public int impactCount;
    public int propStrikeCount;
    public boolean armed;
    public boolean airmodeActive;
    public boolean grounded;
    public boolean sleeping;
    public boolean motorSaturated;
    public boolean inGroundEffect;
    public boolean mode3d;
    public boolean turtle;
    public boolean waterproof;
    public double submerged;
    /**
     * The three enum fields below start at fixed constants rather than null, and copyTo carries
     * them over as shared references.
     */
    public StabMode mode = StabMode.ACRO;
    public DisarmReason lastDisarmReason = DisarmReason.NONE;
    public BatteryState batteryState = BatteryState.OK;
    // Motors, ESCs, electrical system and battery.
    public final double[] motorRpm = new double[4];
    public final double[] motorOutput = new double[4];
    public final double[] motorDuty = new double[4];
    public final double[] motorCurrentA = new double[4];
    public final double[] motorThrustN = new double[4];
    /** Motor winding temperatures in °C. */
    public final double[] motorTempC = new double[4];
    public final double[] escTempC = new double[4];
    /** Per-motor power limit from temperature, 1 when cool. */
    public final double[] motorPowerLimit = {1, 1, 1, 1};
    public boolean motorDerating;
    public boolean escBurned;
    public double totalCurrentA;
    public double packVoltage;
    public double cellVoltage;
    /** Cell voltage without load. */
    public double cellVoltageResting;
    public double mAhUsed;
    public double chargeFraction;
    public double powerW;
    /** Flight-battery quantities. */
    public double batteryCurrentA;
    public double batteryVoltage;
    public double batteryCellVoltage;
    public double batteryCellResting;
    public double batteryMahUsed;
    public double batteryCharge;
    public double batteryPowerW;
    // Aerodynamic flow state.
    public double propWash;
    public double propWashVrs;
    public double propWashWake;
    public double groundEffectFactor;
    // Thrust, speed, altitude and loads.
    public double totalThrustN;
    public double thrustToWeight;
    public double gLoad;
    public double gLoadTotal;
    public double gLoadMax;
    public double speed;
    public double airspeed;
    public double verticalSpeed;
    public double heightAboveGround;
    // Attitude, rates and PID terms.
    public double rollDeg;
    public double pitchDeg;
    public double headingDeg;
    public double tiltDeg;
    public final double[] gyroDps = new double[3];
    public final double[] setpointDps = new double[3];
    public final double[] pTerm = new double[3];
    public final double[] iTerm = new double[3];
    public final double[] dTerm = new double[3];
    public final double[] fTerm = new double[3];
    public double throttleOut;
    public double hoverThrottleStick;
    /** Angle between attitude and target attitude. */
    public double attitudeErrorDeg;
    /** Speed of the last impact. */
    public double lastImpactSpeed;
    public double vibration;
    // Assisted flight: holds, GPS and navigation.
    public HoldMode holdMode = HoldMode.OFF;
    public HoldMode holdRequested = HoldMode.OFF;
    public boolean posHoldDenied;
    public boolean posHoldReady;
    public int gpsSatellites;
    public boolean gpsFix;
    /**
     * Starts at 99.9 rather than zero until a value is written.
     */
    public double gpsHdop = 99.9;
    public double altitudeEstimate;
    public double baroAltitude;
    public double holdTargetAltitude;
    public double holdPositionError;
    /** Distance between true position and GPS position. */
    public double gpsPositionError;
    public double headingErrorDeg;
    /** Label of the active assist phase. */
    public String assistLabel;
    /** External pushes counted this flight. */
    public int externalPushes;

    /** Copies every scalar and fixed-size array field into an existing sink. */
    public void copyTo(Telemetry dst) {
        // Every field is assigned, including ones that still hold their defaults, so dst ends up
        // equal to this snapshot no matter what it held before. Any field added to the class must
        // also be copied here, or dst keeps its old value for it. dst must not be null. Copying an
        // instance onto itself leaves it unchanged.
        dst.time = time;
        dst.substeps = substeps;
        dst.armBlockers = armBlockers;
        dst.failsafeStage = failsafeStage;
        dst.faults = faults;
        dst.crashCount = crashCount;
        dst.impactCount = impactCount;
        dst.propStrikeCount = propStrikeCount;
        dst.armed = armed;
        dst.airmodeActive = airmodeActive;
        dst.grounded = grounded;
        dst.sleeping = sleeping;
        dst.motorSaturated = motorSaturated;
        dst.inGroundEffect = inGroundEffect;
        dst.mode3d = mode3d;
        dst.turtle = turtle;
        dst.waterproof = waterproof;
        dst.submerged = submerged;
        // Enum values are copied by reference, which is enough because enum constants are
        // singletons.
        dst.mode = mode;
        dst.lastDisarmReason = lastDisarmReason;
        dst.batteryState = batteryState;
        // The arrays are final, so values are copied into dst's own arrays instead of replacing
        // them. Code holding references to dst's arrays sees the new values. The length of 4
        // matches the size every per-motor array is created with.
        System.arraycopy(motorRpm, 0, dst.motorRpm, 0, 4);
        System.arraycopy(motorOutput, 0, dst.motorOutput, 0, 4);
        System.arraycopy(motorDuty, 0, dst.motorDuty, 0, 4);
        System.arraycopy(motorCurrentA, 0, dst.motorCurrentA, 0, 4);
        System.arraycopy(motorThrustN, 0, dst.motorThrustN, 0, 4);
        System.arraycopy(motorTempC, 0, dst.motorTempC, 0, 4);
        System.arraycopy(escTempC, 0, dst.escTempC, 0, 4);
        // Copying motorPowerLimit overwrites dst's default of 1, so a copy reports this snapshot's
        // limits rather than the defaults.
        System.arraycopy(motorPowerLimit, 0, dst.motorPowerLimit, 0, 4);
        dst.motorDerating = motorDerating;
        dst.escBurned = escBurned;
        dst.totalCurrentA = totalCurrentA;
        dst.packVoltage = packVoltage;
        dst.cellVoltage = cellVoltage;
        dst.cellVoltageResting = cellVoltageResting;
        dst.mAhUsed = mAhUsed;
        dst.chargeFraction = chargeFraction;
        dst.powerW = powerW;
        dst.batteryCurrentA = batteryCurrentA;
        dst.batteryVoltage = batteryVoltage;
        dst.batteryCellVoltage = batteryCellVoltage;
        dst.batteryCellResting = batteryCellResting;
        dst.batteryMahUsed = batteryMahUsed;
        dst.batteryCharge = batteryCharge;
        dst.batteryPowerW = batteryPowerW;
        dst.propWash = propWash;
        dst.propWashVrs = propWashVrs;
        dst.propWashWake = propWashWake;
        dst.groundEffectFactor = groundEffectFactor;
        dst.totalThrustN = totalThrustN;
        dst.thrustToWeight = thrustToWeight;
        dst.gLoad = gLoad;
        dst.gLoadTotal = gLoadTotal;
        dst.gLoadMax = gLoadMax;
        dst.speed = speed;
        dst.airspeed = airspeed;
        dst.verticalSpeed = verticalSpeed;
        dst.heightAboveGround = heightAboveGround;
        dst.rollDeg = rollDeg;
        dst.pitchDeg = pitchDeg;
        dst.headingDeg = headingDeg;
        dst.tiltDeg = tiltDeg;
        // The per-axis arrays are created with three entries, so a fixed length of 3 copies each
        // one completely.
        System.arraycopy(gyroDps, 0, dst.gyroDps, 0, 3);
        System.arraycopy(setpointDps, 0, dst.setpointDps, 0, 3);
        System.arraycopy(pTerm, 0, dst.pTerm, 0, 3);
        System.arraycopy(iTerm, 0, dst.iTerm, 0, 3);
        System.arraycopy(dTerm, 0, dst.dTerm, 0, 3);
        System.arraycopy(fTerm, 0, dst.fTerm, 0, 3);
        dst.throttleOut = throttleOut;
        dst.hoverThrottleStick = hoverThrottleStick;
        dst.attitudeErrorDeg = attitudeErrorDeg;
        dst.lastImpactSpeed = lastImpactSpeed;
        dst.vibration = vibration;
        dst.holdMode = holdMode;
        dst.holdRequested = holdRequested;
        dst.posHoldDenied = posHoldDenied;
        dst.posHoldReady = posHoldReady;
        dst.gpsSatellites = gpsSatellites;
        dst.gpsFix = gpsFix;
        dst.gpsHdop = gpsHdop;
        dst.altitudeEstimate = altitudeEstimate;
        dst.baroAltitude = baroAltitude;
        dst.holdTargetAltitude = holdTargetAltitude;
        dst.holdPositionError = holdPositionError;
        dst.gpsPositionError = gpsPositionError;
        dst.headingErrorDeg = headingErrorDeg;
        // The label String is shared by reference. Java strings are immutable, so dst cannot
        // change through it, and a null label stays null.
        dst.assistLabel = assistLabel;
        dst.externalPushes = externalPushes;
    }
}
