package de.synetra.propwash.video.vtx;

/**
 * A first-order thermal model of the transmitter module: how hot a sustained power level lets it
 * get.
 *
 * <p>Newton's law of cooling, {@code C * dT/dt = P - h(v) * (T - T_ambient)}:</p>
 * <ul>
 *   <li>{@code C} is the heat capacity, {@value #HEAT_CAPACITY_J_PER_GK} J/(g*K) times the module
 *       mass. It is an assumption.</li>
 *   <li>{@code h(v)} is the surface's heat conductance per kelvin. It consists of a still-air term
 *       and one for the passing air: {@code h = h0 * (1 + AIRFLOW_GAIN * sqrt(v))}.</li>
 * </ul>
 *
 * <p>The still-air conductance {@code h0} is calibrated so that the design heat, the waste of the
 * rated level (see {@link VtxTable#heatW}), keeps the module at {@value #DESIGN_C} °C at
 * {@value #REFERENCE_AMBIENT_C} °C ambient in still air:
 * {@code h0 = heatW / (DESIGN_C - REFERENCE_AMBIENT_C)}, but at least
 * {@link #MIN_STILL_AIR_W_PER_GK} per gram. One number for all levels, because the heat output is
 * what changes between them, not the surface.</p>
 *
 * <p>With the target {@code T* = T_ambient + P / h}, the state approaches it exponentially,
 * {@code C / h} being the time constant.</p>
 */
public final class VtxHeat
{
    /** Heat capacity C [J/(g*K)]. Assumption; see the class doc. */
    public static final double HEAT_CAPACITY_J_PER_GK = 1.0;

    /** Ambient temperature at which {@link #DESIGN_C} is reached in still air [C]. */
    public static final double REFERENCE_AMBIENT_C = 22.0;

    /** The temperature the module reaches in still air at the rated level: the design point [C]. */
    public static final double DESIGN_C = 75.0;

    /** Smallest still-air conductance [W/K per gram], an assumption. */
    public static final double MIN_STILL_AIR_W_PER_GK = 0.002;

    /**
     * The airflow term: h rises by this factor at 1 m/s over the still-air value, independent of
     * the mass. An assumption.
     */
    public static final double AIRFLOW_GAIN = 1.2;

    /** Flow a spinning prop sweeps past the module at full throttle [m/s]. */
    public static final double PROP_AIR_MS = 6.0;

    public static final double DEFAULT_AMBIENT_C = 22.0;

    /** Plausible ambient range; values beyond it are clamped. */
    public static final double MIN_AMBIENT_C = -15.0;
    public static final double MAX_AMBIENT_C = 40.0;

    /** Temperature limit and warning threshold [C]. */
    public static final double LIMIT_C = 85.0;
    public static final double WARN_C = 80.0;

    /** Steps back up only when clearly cooled down again [C]. */
    public static final double RELEASE_C = 75.0;

    private final double capacity;
    /** Still-air conductance in absolute units [W/K]. */
    private final double stillConductance;
    private double tempC;

    /**
     * @param massGrams    the module mass; a heavier module warms up slower
     * @param designHeatW  the waste heat of the rated level
     * @param ambientC     the starting temperature
     */
    public VtxHeat(double massGrams, double designHeatW, double ambientC)
    {
        // Non-finite or tiny masses fall back to MIN_MASS_G, so the capacity is never zero.
        final double mass = Double.isFinite(massGrams) ? Math.max(VtxTable.MIN_MASS_G, massGrams)
                : VtxTable.MIN_MASS_G;
        final double heat = Double.isFinite(designHeatW) ? Math.max(0, designHeatW) : 0;
        this.capacity = HEAT_CAPACITY_J_PER_GK * mass;
        // With DESIGN_C - REFERENCE_AMBIENT_C = 53 K, a 2.65 W design heat gives 0.05 W/K. A 5 g
        // module's floor of 0.01 W/K then does not apply, and still air settles at 22 + 2.65 /
        // 0.05 = 75 °C.
        this.stillConductance = Math.max(
                MIN_STILL_AIR_W_PER_GK * mass,
                heat / (DESIGN_C - REFERENCE_AMBIENT_C));
        // The start temperature goes through the ambient clamp, so it lies in -15..40 °C, or 22 °C
        // when non-finite.
        this.tempC = clampAmbient(ambientC);
    }

    /** A model of {@code table} with the rated-level calibration described above. */
    public static VtxHeat of(VtxTable table, double ambientC)
    {
        return new VtxHeat(table.massGrams(), table.heatW(table.ratedIndex()), ambientC);
    }

    /** The module temperature [C]. */
    public double tempC()
    {
        return tempC;
    }

    /** Forces the temperature; non-finite values are ignored. */
    public void set(double tempC)
    {
        if (Double.isFinite(tempC)) this.tempC = tempC;
    }

    /** The surface conductance at {@code airSpeed} [W/K]. Monotonic in the flow. */
    public double conductance(double airSpeed)
    {
        final double v = Double.isFinite(airSpeed) ? Math.max(0, airSpeed) : 0;
        // Worked example: at 1 m/s, h = 2.2 * h0. At PROP_AIR_MS it is about 3.94 * h0.
        return stillConductance * (1 + AIRFLOW_GAIN * Math.sqrt(v));
    }

    /**
     * The temperature this power level and this air flow converge to: {@code T_ambient + P / h}.
     */
    public double steadyC(double heatW, double airSpeed, double ambientC)
    {
        return clampAmbient(ambientC) + Math.max(0, heatW) / conductance(airSpeed);
    }

    /**
     * Seconds until {@link #LIMIT_C} is reached under CONSTANT conditions, starting from ambient,
     * or {@link Double#POSITIVE_INFINITY} when the steady temperature stays at or below it.
     */
    public double secondsToLimit(double heatW, double airSpeed, double ambientC)
    {
        final double ambient = clampAmbient(ambientC);
        final double h = conductance(airSpeed);
        // `rise` is how far above ambient the steady temperature lies.
        final double rise = Math.max(0, Double.isFinite(heatW) ? heatW : 0) / h;
        final double need = LIMIT_C - ambient;
        if (need <= 0) return 0;
        if (rise <= need) return Double.POSITIVE_INFINITY;
        // Solves ambient + rise * (1 - exp(-t * h / C)) = LIMIT_C for t. With C / h = 100 s, rise
        // = 100 K and need = 63 K, this gives about 99 s.
        return capacity / h * Math.log(rise / (rise - need));
    }

    /**
     * Advances the model by {@code dt} seconds under the given power and air flow and returns the
     * new temperature. The exact step of the linear ODE, not an Euler approximation, so small and
     * large steps walk the same curve.
     */
    public double step(double dt, double heatW, double airSpeed, double ambientC)
    {
        if (dt <= 0 || !Double.isFinite(dt)) return tempC;
        final double h = conductance(airSpeed);
        final double steady = clampAmbient(ambientC)
                + Math.max(0, Double.isFinite(heatW) ? heatW : 0) / h;
        // One time constant (dt = C / h) closes about 63 % of the gap to steady. Two steps of dt/2
        // give the same result.
        tempC = steady + (tempC - steady) * Math.exp(-h * dt / capacity);
        return tempC;
    }

    /**
     * The air that moves past the module at a given moment [m/s]: the drone's own speed, plus
     * the prop wash the spinning props add when armed.
     */
    public static double airSpeed(boolean armed, double droneSpeedMs, double motorOutput)
    {
        final double speed = Double.isFinite(droneSpeedMs) ? Math.max(0, droneSpeedMs) : 0;
        if (!armed) return speed;
        final double out = Double.isFinite(motorOutput) ? Math.max(0, Math.min(1, motorOutput)) : 0;
        // Output is clamped to 0..1. Prop wash grows with its square root, so half throttle adds
        // about 4.24 m/s.
        return speed + PROP_AIR_MS * Math.sqrt(out);
    }

    /**
     * Ambient temperature as a linear function of the biome temperature: biome temperature 0.8
     * gives 22 °C, 0.2 gives 10 °C. This is an interpolation, not a measurement.
     */
    public static double ambientFromBiome(float biomeTemperature)
    {
        if (!Float.isFinite(biomeTemperature)) return DEFAULT_AMBIENT_C;
        // Worked example: 0.8 maps to 22 °C and 0.2 to 10 °C. A biome value of 2.0 would map to 46
        // °C and is clamped to 40 °C.
        return clampAmbient(6.0 + 20.0 * biomeTemperature);
    }

    static double clampAmbient(double ambientC)
    {
        if (!Double.isFinite(ambientC)) return DEFAULT_AMBIENT_C;
        return Math.max(MIN_AMBIENT_C, Math.min(MAX_AMBIENT_C, ambientC));
    }
}
