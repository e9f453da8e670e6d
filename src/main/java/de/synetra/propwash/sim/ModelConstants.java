/*
 * Holds the package's fixed model parameters as static final doubles. The class has package access
 * and no instance state, so code in de.synetra.propwash.sim reads each value by name, and nothing
 * can change it at run time.
 */
package de.synetra.propwash.sim;

/** Named model constants shared by model modules. */
final class ModelConstants {
    static final double G = 9.81;
    static final double RHO0 = 1.225;

    static final double DUCT_GAIN = 1.15;
    static final double DUCT_FADE = 0.4;
    static final double ZERO_LIFT_PITCH = 0.2;

    /**
     * MOMENTUM_MIN_RATIO and MOMENTUM_MAX_RATIO form a lower and upper pair; 1E06 is one million,
     * so together they span 1.05 to 1,000,000.
     */
    static final double V0_MIN = 1.0;
    static final double MOMENTUM_MIN_RATIO = 1.05;
    static final double MOMENTUM_MAX_RATIO = 1E06;
    static final double DESCENT_GAIN = 0.5;
    static final double DESCENT_CAP = 0.6;
    static final double Q_CLIMB = 0.6;
    /**
     * Q_MIN, at 0.05, sits below both Q_CLIMB (0.6) and Q_DESCENT (0.3).
     */
    static final double Q_MIN = 0.05;
    static final double Q_DESCENT = 0.3;
    /**
     * The OPEN and DUCT constants from here on come in pairs. The DUCT value is the smaller one
     * for K_TL, TOP_AREA, FRICTION, WASH_LOSS and WASH_NOISE, but the larger one for RESTITUTION.
     */
    static final double K_TL_OPEN = 0.12;
    static final double K_TL_DUCT = 0.06;
    static final double KAPPA_H = 1.0;
    static final double H_TIP_OFFSET = 5.0;

    static final double SIDE_AREA = 1.15;
    static final double TOP_AREA_OPEN = 2.9;
    static final double TOP_AREA_DUCT = 2.5;
    static final double BLADE_DRAG_SHARE = 0.4;

    /**
     * WINDMILL_SINK_LOW (1.5) is exactly half of WINDMILL_SINK_HIGH (3.0).
     */
    static final double WINDMILL_SINK_LOW = 1.5;
    static final double WINDMILL_SINK_HIGH = 3.0;

    static final double GE_CAP = 1.3;
    static final double GE_MIN_UP = 0.5;

    static final double I0_FRACTION = 0.03;
    static final double ESC_R_BASE = 0.003;
    static final double ESC_R_PER_A = 0.15;
    static final double ESC_BURST = 1.3;
    static final double ESC_INPUT_LIMIT = 0.8;
    static final double PROP_J = 0.25;
    static final double BELL_J = 0.30;
    static final double BELL_EXTRA = 0.0025;
    static final double ROTOR_PLANE_EXTRA = 0.008;
    static final double OMEGA_MAX_FACTOR = 1.15;

    static final double MOTOR_TAU_MAX = 0.04;
    static final double WIRING_R = 0.003;
    static final double POL_FRACTION = 0.5;
    static final double POL_TAU = 5.0;
    static final double SAG_FAST_FRACTION = 0.35;
    static final double SAG_FAST_TAU = 0.5;
    static final double C_RATE_PENALTY = 0.5;
    static final double C_RATE_TAU = 2.0;
    static final double LOW_SOC_KNEE = 0.15;
    static final double LOW_SOC_EXPONENT = 1.5;
    static final double LOW_SOC_OHMIC_GAIN = 1.5;
    static final double LOW_SOC_FAST_GAIN = 6.0;
    static final double LOW_SOC_SLOW_GAIN = 4.0;
    static final double AUX_BASE_W = 0.6;
    static final double AUX_PER_GRAM_W = 0.3;

    static final double DENSITY_LIPO = 2.0;
    static final double DENSITY_LION = 2.4;
    static final double BATTERY_LENGTH = 2.2;
    static final double BATTERY_WIDTH = 1.3;

    static final double RESTITUTION_OPEN = 0.25;
    static final double RESTITUTION_DUCT = 0.4;
    /**
     * RESTITUTION_MAX (0.95) is above every other restitution constant here: 0.25 open, 0.4 duct
     * and 0.15 battery.
     */
    static final double RESTITUTION_MAX = 0.95;
    static final double RESTITUTION_BATTERY = 0.15;
    static final double FRICTION_OPEN = 0.5;
    static final double FRICTION_DUCT = 0.3;
    static final double BOUNCE_MIN = 0.4;

    static final double BROWNOUT_1S = 2.9;
    static final double BROWNOUT_MULTI = 5.5;
    /**
     * V_MAX is 150.0, the same number as ImpactSample.MAX_SPEED.
     */
    static final double V_MAX = 150.0;
    static final double OMEGA_BODY_MAX = 100.0;

    static final double WASH_LOSS_OPEN = 0.3;
    static final double WASH_LOSS_DUCT = 0.2;
    static final double WASH_NOISE_OPEN = 0.3;
    static final double WASH_NOISE_DUCT = 0.15;
    static final double WASH_SINK_WIDTH = 0.45;
    static final double WASH_CROSS_WIDTH = 0.8;
    static final double HULL_MARGIN = 0.003;
    static final double DUCT_CLEARANCE = 0.003;

    static final double IDLE_REFERENCE = 0.055;
    /**
     * SOC_MIN is negative (-0.1), so this floor lies below zero rather than at it.
     */
    static final double SOC_MIN = -0.1;

    static final double REVERSE_THRUST_STANDARD = 0.55;
    static final double REVERSE_TORQUE_BASE = 0.6;
    static final double STARTUP_OMEGA_FRACTION = 0.04;
    static final double STARTUP_TORQUE = 0.4;

    /**
     * The private constructor keeps the class from being instantiated outside itself, so its
     * members are used only statically.
     */
    private ModelConstants() {}
}
