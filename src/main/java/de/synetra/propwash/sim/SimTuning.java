/*
 * Holds per-drone effect switches and model scales as public mutable fields, plus gravity helpers
 * built on gravityScale. copy produces an independent instance. sanitize repairs the numeric
 * fields in place: NaN reverts to the field's default, and other values, including infinities, are
 * clamped to that field's range.
 */
package de.synetra.propwash.sim;

/**
 * Effect switches and model scales that may vary per drone.
 */
public final class SimTuning {
    public static final double GRAVITY_MIN = 0.0;
    public static final double GRAVITY_MAX = 10.0;
    public static final double GRAVITY_REFERENCE_MIN = 0.01;
    public static final double BATTERY_SCALE_MIN = 0.01;
    public static final double BATTERY_SCALE_MAX = 10.0;

    /**
     * Scale fields are multipliers that default to 1.0; sanitize limits most of them to 0..4.
     */
    public boolean propWash = true;
    public double propWashScale = 1.0;
    public double turbulenceScale = 1.0;
    public boolean wakeField = true;
    public boolean groundEffect = true;
    public double groundEffectScale = 1.0;
    public double translationalLiftScale = 1.0;
    public double dragScale = 1.0;
    public double windScale = 1.0;

    public boolean batterySag = true;
    public boolean infiniteBattery = false;
    public double batteryScale = 1.0;

    public boolean crashDisarm = true;
    public double crashSpeedScale = 1.0;
    public double restitutionScale = 1.0;
    /** Enables contact from spinning propellers. */
    public boolean propStrikes = true;

    public boolean thermalEffects = false;
    public boolean thermalLimits = true;
    public boolean escOvervoltage = true;
    public boolean sleepEnabled = true;
    public double gyroNoiseDps = 0.20;
    public double gyroVibrationDps = 1.00;
    public double gravityScale = 1.0;
    public boolean partCompatibility = true;

    /**
     * Every field is primitive, so this field-by-field copy shares nothing with the original; a
     * field added to the class needs a line here too.
     */
    public SimTuning copy() {
        SimTuning c = new SimTuning();
        c.propWash = propWash;
        c.propWashScale = propWashScale;
        c.turbulenceScale = turbulenceScale;
        c.wakeField = wakeField;
        c.groundEffect = groundEffect;
        c.groundEffectScale = groundEffectScale;
        c.translationalLiftScale = translationalLiftScale;
        c.dragScale = dragScale;
        c.windScale = windScale;
        c.batterySag = batterySag;
        c.infiniteBattery = infiniteBattery;
        c.batteryScale = batteryScale;
        c.crashDisarm = crashDisarm;
        c.crashSpeedScale = crashSpeedScale;
        c.restitutionScale = restitutionScale;
        c.propStrikes = propStrikes;
        c.thermalEffects = thermalEffects;
        c.thermalLimits = thermalLimits;
        c.escOvervoltage = escOvervoltage;
        c.sleepEnabled = sleepEnabled;
        c.gyroNoiseDps = gyroNoiseDps;
        c.gyroVibrationDps = gyroVibrationDps;
        c.gravityScale = gravityScale;
        c.partCompatibility = partCompatibility;
        return c;
    }

    /**
     * Booleans are left alone, and each numeric field uses its declared default as the NaN
     * fallback; batteryScale NaN becomes 1, and 50 becomes 10.
     */
    public void sanitize() {
        propWashScale = SimMath.sanitize(propWashScale, 0.0, 4.0, 1.0);
        turbulenceScale = SimMath.sanitize(turbulenceScale, 0.0, 4.0, 1.0);
        groundEffectScale = SimMath.sanitize(groundEffectScale, 0.0, 4.0, 1.0);
        translationalLiftScale = SimMath.sanitize(translationalLiftScale, 0.0, 4.0, 1.0);
        dragScale = SimMath.sanitize(dragScale, 0.0, 4.0, 1.0);
        windScale = SimMath.sanitize(windScale, 0.0, 4.0, 1.0);
        // Unlike the other scales, crash speed has a floor of 0.25 rather than 0.
        crashSpeedScale = SimMath.sanitize(crashSpeedScale, 0.25, 10.0, 1.0);
        restitutionScale = SimMath.sanitize(restitutionScale, 0.0, 4.0, 1.0);
        gyroNoiseDps = SimMath.sanitize(gyroNoiseDps, 0.0, 20.0, 0.20);
        gyroVibrationDps = SimMath.sanitize(gyroVibrationDps, 0.0, 20.0, 1.0);
        gravityScale = SimMath.sanitize(gravityScale, GRAVITY_MIN, GRAVITY_MAX, 1.0);
        batteryScale = SimMath.sanitize(batteryScale,
                BATTERY_SCALE_MIN, BATTERY_SCALE_MAX, 1.0);
    }

    /** Effective gravitational acceleration. */
    public double gravity() {
        // Ranges from 0 to 98.1 after sanitize, since gravityScale is clamped to
        // GRAVITY_MIN..GRAVITY_MAX.
        return 9.81 * gravityScale;
    }

    /** Gravity with a small positive floor. */
    public static double referenceGravity(double gravity) {
        // The floor, 9.81 times GRAVITY_REFERENCE_MIN, keeps the result positive even at gravity
        // 0, which yields 0.0981, while 9.81 passes through unchanged.
        return Math.max(gravity, 0.0981);
    }
}
