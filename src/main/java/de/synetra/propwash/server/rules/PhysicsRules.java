/*
 * Reads the physics-related world rules out of a RuleValues container and holds them as typed
 * fields. It compares them against their defaults and converts them into a fresh SimTuning. The
 * factory of() reads numbers with get and switches with on, so missing or out-of-range stored
 * values fall back to each rule's default. value() maps a spec back to its field, which lets
 * changedSpecs walk SPECS generically.
 */
package de.synetra.propwash.server.rules;

import de.synetra.propwash.sim.SimTuning;

import java.util.ArrayList;
import java.util.List;

/**
 * Physikbezogene Sicht auf die serverseitigen Weltregeln. Übersetzt die Werte
 * in die Simulationsgrundlage {@link SimTuning}.
 */
public record PhysicsRules(
        int gravityPercent,
        int batteryPercent,
        int wind,
        boolean propWash,
        boolean groundEffect,
        boolean batterySag,
        boolean crashDisarm,
        boolean propStrikes,
        boolean turbulence,
        int crashTolerancePercent,
        boolean hardwareLimits
) {
    /** Alle Regeln auf ihrem Standard. */
    public static final PhysicsRules DEFAULT = of(RuleValues.DEFAULTS);

    /** Die physikbezogenen Regeln. */
    public static final List<RuleSpec> SPECS = List.of(
            WorldRuleSpecs.GRAVITY_SCALE,
            WorldRuleSpecs.PROP_WASH,
            WorldRuleSpecs.GROUND_EFFECT,
            WorldRuleSpecs.HARDWARE_LIMITS,
            WorldRuleSpecs.WIND,
            WorldRuleSpecs.TURBULENCE,
            WorldRuleSpecs.BATTERY_SCALE,
            WorldRuleSpecs.BATTERY_SAG,
            WorldRuleSpecs.CRASH_TOLERANCE,
            WorldRuleSpecs.CRASH_DISARM,
            WorldRuleSpecs.PROP_STRIKES);

    /** Baut die Physikregeln aus einem Wertecontainer. */
    public static PhysicsRules of(RuleValues values) {
        // Arguments are positional and must follow the record component order. Several neighbours
        // share a type, for example batteryPercent second and crashTolerancePercent tenth, so a
        // swap would still compile.
        return new PhysicsRules(
                values.get(WorldRuleSpecs.GRAVITY_SCALE),
                values.get(WorldRuleSpecs.BATTERY_SCALE),
                values.get(WorldRuleSpecs.WIND),
                values.on(WorldRuleSpecs.PROP_WASH),
                values.on(WorldRuleSpecs.GROUND_EFFECT),
                values.on(WorldRuleSpecs.BATTERY_SAG),
                values.on(WorldRuleSpecs.CRASH_DISARM),
                values.on(WorldRuleSpecs.PROP_STRIKES),
                values.on(WorldRuleSpecs.TURBULENCE),
                values.get(WorldRuleSpecs.CRASH_TOLERANCE),
                values.on(WorldRuleSpecs.HARDWARE_LIMITS));
    }

    /** Akku-Skala 0 bedeutet unbegrenzten Akku. */
    public boolean infiniteBattery() {
        // Only exactly 0 means unlimited. Any other percentage is a real scale.
        return batteryPercent == 0;
    }

    /** Weicht irgendeine Regel vom Standard ab? */
    public boolean modified() {
        // Record equality compares all eleven components against DEFAULT, which is built from the
        // empty RuleValues.DEFAULTS.
        return !equals(DEFAULT);
    }

    /** Aktueller Wert einer Regel (Schalter als 0/1). */
    public int value(RuleSpec spec) {
        // The comparisons use == (identity), so only the WorldRuleSpecs constants are recognised.
        // Any other spec falls through to its own defaultValue.
        if (spec == WorldRuleSpecs.GRAVITY_SCALE) return gravityPercent;
        if (spec == WorldRuleSpecs.BATTERY_SCALE) return batteryPercent;
        if (spec == WorldRuleSpecs.WIND) return wind;
        if (spec == WorldRuleSpecs.CRASH_TOLERANCE) return crashTolerancePercent;
        boolean on;
        if (spec == WorldRuleSpecs.PROP_WASH) on = propWash;
        else if (spec == WorldRuleSpecs.GROUND_EFFECT) on = groundEffect;
        else if (spec == WorldRuleSpecs.BATTERY_SAG) on = batterySag;
        else if (spec == WorldRuleSpecs.CRASH_DISARM) on = crashDisarm;
        else if (spec == WorldRuleSpecs.PROP_STRIKES) on = propStrikes;
        else if (spec == WorldRuleSpecs.TURBULENCE) on = turbulence;
        else if (spec == WorldRuleSpecs.HARDWARE_LIMITS) on = hardwareLimits;
        else return spec.defaultValue();
        // Switches come out as 0 or 1, matching the 0..1 range that BOOL specs enforce.
        return on ? 1 : 0;
    }

    /** Jede Regel, die vom Standard abweicht. */
    public List<RuleSpec> changedSpecs() {
        var out = new ArrayList<RuleSpec>();
        for (RuleSpec s : SPECS) {
            // Compares this record's field values, so only the eleven rules in SPECS can ever
            // appear in the result.
            if (value(s) != s.defaultValue()) out.add(s);
        }
        return out;
    }

    /** Abweichungen vom Standard in einem Wertecontainer. */
    public static List<RuleSpec> changed(RuleValues values) {
        var out = new ArrayList<RuleSpec>();
        for (RuleSpec s : SPECS) {
            // Reads the container directly. A stored value outside its range counts as the default
            // here, because get replaces it.
            if (values.get(s) != s.defaultValue()) out.add(s);
        }
        return out;
    }

    /** Baut die Simulationseinstellungen aus den Regelwerten. */
    public SimTuning toSimTuning() {
        SimTuning t = new SimTuning();
        t.propWash = propWash;
        t.wakeField = propWash; // Nachlauffeld hängt am Prop-Wash-Schalter
        t.groundEffect = groundEffect;
        t.batterySag = batterySag;
        t.infiniteBattery = infiniteBattery();
        // A battery value of 0 is mapped to scale 1.0 instead of 0.0. Otherwise, for example, 150
        // becomes 1.5.
        t.batteryScale = infiniteBattery() ? 1.0 : batteryPercent / 100.0;
        t.crashDisarm = crashDisarm;
        t.propStrikes = propStrikes;
        // The turbulence switch becomes a scale of exactly 0.0 or 1.0.
        t.turbulenceScale = turbulence ? 1.0 : 0.0;
        // Wind is passed as its raw integer and is not divided by 100, unlike the percentage
        // rules.
        t.windScale = wind;
        // A tolerance of 300, as the arcade preset sets, gives a crash speed scale of 3.0.
        t.crashSpeedScale = crashTolerancePercent / 100.0;
        t.thermalLimits = hardwareLimits;
        t.escOvervoltage = hardwareLimits; // ein gemeinsamer Schalter für beide Hardwaregrenzen
        t.gravityScale = gravityPercent / 100.0;
        t.sanitize();
        return t;
    }
}
