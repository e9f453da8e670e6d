package de.synetra.propwash.sim;

/**
 * Motor and ESC temperatures as first-order lags: each temperature moves toward
 * T∞ = ambient + P/g with time constant C/g. Motor heat is the copper loss I²·R,
 * with R rising with winding temperature, plus the idle loss kT·i₀·ω; motor cooling
 * grows with omega. ESC heat is I²·R of the ESC, cooled in proportion to stack mass
 * and relative rotor speed.
 */
final class Thermal {
    /** Heat capacities in J/K. */
    static final double MOTOR_HEAT_CAPACITY = 0.5;
    static final double ESC_HEAT_CAPACITY = 0.3;

    static final double OVERHEAT_C = 150.0;
    static final double HYSTERESIS_C = 10.0;
    static final double COPPER_TEMPCO = 0.00393;

    // Motor cooling conductance, W/K: g = 0.075 + 1.5e-4·ω.
    static final double MOTOR_CONDUCTANCE_BASE = 0.075;
    static final double MOTOR_CONDUCTANCE_PER_OMEGA = 0.00015;

    static final double MIN_POWER_LIMIT = 0.2;
    static final double WEAR_EVENT_STEP = 0.002;

    final double[] motorTemp = new double[4];
    final double[] escTemp = new double[4];
    final boolean[] overheated = new boolean[4];
    final boolean[] derating = new boolean[4];
    final double[] limit = {1, 1, 1, 1};
    /** Accumulated heat wear per motor. */
    final double[] wear = new double[4];

    /**
     * Starts both temperatures at ambient and clears every flag, limit and wear value.
     */
    void reset(double ambient) {
        for (int i = 0; i < 4; i++) {
            motorTemp[i] = ambient;
            escTemp[i] = ambient;
            overheated[i] = false;
            derating[i] = false;
            limit[i] = 1.0;
            wear[i] = 0.0;
        }
    }

    /**
     * Integrate both temperatures over one frame at the current omega and current
     * draws. With {@code effects} off the motor resistance stays at its nominal value.
     */
    void advance(AirframeSpec p, PowerSystem power, double ambient, double dt, boolean effects) {
        // The stack mass is floored at 0.5 g so that ESC capacity and conductance stay positive.
        // escC is per ESC; an 18 g stack gives 0.3·18/4 = 1.35 J/K.
        double stackGrams = Math.max(p.stackMassKg * 1000.0, 0.5);
        double motorC = p.motorHeatCapacity;
        double escC = ESC_HEAT_CAPACITY * stackGrams / 4.0;

        for (int i = 0; i < 4; i++) {
            double w = Math.abs(power.omega[i]);
            double current = power.current[i];
            // With effects on, the resistance uses the temperature left by the previous frame.
            double motorR = effects ? motorResistance(p, i) : p.motorResistance;
            double pm = current * current * motorR + p.kt * p.idleCurrent * w;
            double gm = (p.motorCoolingBase + p.motorCoolingPerOmega * w) * p.motorCoolingScale;
            double infM = ambient + pm / gm;
            // This is the exact first-order solution, not an Euler step, so T moves toward T∞ and
            // never overshoots however large dt is. It is then held within -40..250 °C. gm must be
            // positive, or infM divides by zero.
            motorTemp[i] = SimMath.clamp(infM + (motorTemp[i] - infM) * StrictMath.exp(-dt * gm / motorC), -40.0, 250.0);

            double pe = current * current * p.escResistance;
            // An 18 g stack gives 0.02 W/K at rest and 0.04 W/K at hover omega.
            double ge = 0.02 * (stackGrams / 18.0) * (1.0 + w / p.hoverOmega);
            double infE = ambient + pe / ge;
            escTemp[i] = SimMath.clamp(infE + (escTemp[i] - infE) * StrictMath.exp(-dt * ge / escC), -40.0, 250.0);
        }
    }

    /** Winding resistance at the motor's current temperature, relative to 25 °C. */
    double motorResistance(AirframeSpec p, int i) {
        // Linear copper coefficient; at 125 °C the resistance is 1.393 times nominal.
        return p.motorResistance * (1.0 + COPPER_TEMPCO * (motorTemp[i] - 25.0));
    }

    /** Position of a temperature in the derate band: 0 at derate start, 1 at maximum. */
    static double excess(AirframeSpec p, double temperature) {
        // Example: start 100 °C, max 150 °C, 125 °C gives 0.5. Below the start the result is
        // negative.
        return (temperature - p.motorDerateStartC) / (p.motorMaxTempC - p.motorDerateStartC);
    }

    /** Power limit in 0.2..1 by temperature alone, the derating steady state. */
    static double powerLimit(AirframeSpec p, double temperature) {
        double x = excess(p, temperature);
        // The negated test also catches NaN, which returns full power.
        if (!(x > 0)) {
            return 1;
        }
        // x = 0.5 gives 0.6. From x = 1 upward the result stays at 0.2.
        return 1.0 - 0.8 * Math.min(1.0, x);
    }

    /** Wear accumulation rate per second at a temperature: zero below derate start,
     * rising quadratically to the peak rate at maximum temperature. */
    static double wearRate(AirframeSpec p, double temperature) {
        double x = excess(p, temperature);
        if (!(x > 0)) {
            return 0.0;
        }
        double c = Math.min(1.0, x);
        // x = 0.5 gives a quarter of the peak rate.
        return p.motorHeatWearPerSecond * c * c;
    }

    /**
     * Temperatures, overheated flags and wear are left untouched.
     */
    void clearLimits() {
        for (int i = 0; i < 4; i++) {
            limit[i] = 1.0;
            derating[i] = false;
        }
    }
}
