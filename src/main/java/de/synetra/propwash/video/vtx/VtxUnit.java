package de.synetra.propwash.video.vtx;

/**
 * One transmitter and everything it does in the air.
 *
 * The unit is told rather than asked: {@link #update} receives the frame's time
 * step, whether the quad is armed, the air speed at the antenna, the ambient
 * temperature and the rated margin, and steps the thermal model with the draw
 * of the effective reading.
 */
public final class VtxUnit {

    /** Seconds a ceiling step has to be pending before it is taken. */
    public static final double PROTECT_STEP_S = 4.0;

    private final VtxTable table;
    private final VtxHeat heat;
    private final VtxAuto auto = new VtxAuto();

    private boolean autoMode;
    private int selected;
    private VtxPowerSettings.LowPower lowPower = VtxPowerSettings.LowPower.OFF;
    private boolean everArmed;
    private boolean lowPowerActive;
    private boolean limitsOn = true;

    private int wanted;
    private int effective;
    private int cap;
    private double protectTimer;

    public VtxUnit(VtxTable table, double ambientC) {
        this.table = table;
        heat = VtxHeat.of(table, ambientC);
        selected = table.ratedIndex();
        wanted = selected;
        effective = selected;
        cap = table.maxIndex();
    }

    public VtxTable table() {
        return table;
    }

    /** Applies the player's selection. Switching auto on seeds it at the reading currently flying. */
    public void configure(VtxPowerSettings.Selection selection, VtxPowerSettings.LowPower mode) {
        boolean wasAuto = autoMode;
        autoMode = selection.auto() && table.supportsAuto();
        selected = table.clamp(selection.index());
        lowPower = mode == null ? VtxPowerSettings.LowPower.OFF : mode;
        if (autoMode && !wasAuto) {
            // Seeding at the flying reading keeps the output from jumping when auto is switched
            // on.
            auto.reset(effective);
        }
    }

    /**
     * Advances the unit by one frame and returns the reading that is now flying.
     *
     * @param airSpeed      air speed at the antenna
     * @param ratedMarginDb receiver margin handed to the auto mode
     * @param thermalLimits master switch; off means the requested reading flies
     */
    public int update(double dt,
                      boolean armed,
                      double airSpeed,
                      double ambientC,
                      double ratedMarginDb,
                      boolean thermalLimits) {
        // A non-finite or non-positive time step becomes zero, so a bad frame neither heats the
        // unit nor advances the protect timer.
        double step = Double.isFinite(dt) && dt > 0 ? dt : 0;
        if (armed) {
            // Nothing here clears this, so UNTIL_ARMED stops holding low power after the first arm
            // for the rest of the unit's life.
            everArmed = true;
        }
        limitsOn = thermalLimits;

        int target = autoMode ? auto.update(step, ratedMarginDb, table) : selected;

        boolean shutOff = lowPower == VtxPowerSettings.LowPower.DISARMED
            || (lowPower == VtxPowerSettings.LowPower.UNTIL_ARMED && !everArmed);
        // Requiring target > 0 keeps the flag false when the request already sits at the lowest
        // reading.
        lowPowerActive = !armed && shutOff && target > 0;
        int want = lowPowerActive ? 0 : target;
        wanted = want;

        // With limits off the ceiling is ignored here, and protect then resets it to the table
        // maximum.
        effective = thermalLimits ? Math.min(want, cap) : want;

        // Heat follows the reading actually flying, so a lowered ceiling is what cools the unit.
        heat.step(step, table.heatW(effective), airSpeed, ambientC);
        // Runs after the heat step, so a ceiling change takes effect from the next frame.
        protect(step, thermalLimits);
        return effective;
    }

    /**
     * At 85 °C or more pulls the ceiling one step below the flying reading, then
     * lowers it a step every {@link #PROTECT_STEP_S} while it still limits the
     * request. At 75 °C or less raises it a step at a time, or fully once it no
     * longer limits the request.
     */
    private void protect(double dt, boolean thermalLimits) {
        if (!thermalLimits) {
            cap = table.maxIndex();
            protectTimer = 0;
            return;
        }
        double t = heat.tempC();
        if (t >= 85.0) {
            // The ceiling is not limiting yet, so the first trip cuts it below the flying reading,
            // e.g. flying 3 gives a ceiling of 2. The timer restarts so the next step waits a full
            // interval.
            if (cap >= wanted) {
                if (effective > 0) {
                    cap = effective - 1;
                }
                protectTimer = 0;
            } else if ((protectTimer += dt) >= PROTECT_STEP_S && cap > 0) {
                cap--;
                protectTimer = 0;
            }
        } else if (t <= 75.0 && cap < table.maxIndex()) {
            // Once the ceiling no longer limits the request it is released in one go, not step by
            // step.
            if (cap >= wanted) {
                cap = table.maxIndex();
                protectTimer = 0;
            } else if ((protectTimer += dt) >= PROTECT_STEP_S) {
                cap++;
                protectTimer = 0;
            }
        } else {
            protectTimer = 0;
        }
    }

    /** Sets the transmitter temperature directly. */
    public void setTemperature(double tempC) {
        heat.set(tempC);
    }

    public boolean auto() {
        return autoMode;
    }

    public int selectedIndex() {
        return selected;
    }

    public int effectiveIndex() {
        return effective;
    }

    public int effectiveMw() {
        return table.levelMw(effective);
    }

    public double gainDb() {
        return table.gainDb(effective);
    }

    public double reachFactor() {
        return table.reachFactor(effective);
    }

    public double extraW() {
        return table.extraW(effective);
    }

    public double supplyW() {
        return table.supplyW(effective);
    }

    public double tempC() {
        return heat.tempC();
    }

    /** True while low power holds the disarmed unit at the lowest reading. */
    public boolean lowPowerActive() {
        return lowPowerActive;
    }

    /** The heat ceiling holds the transmitter under the reading requested. */
    public boolean throttled() {
        // Only the ceiling can hold effective below wanted, and only while limits are on.
        return limitsOn && effective < wanted;
    }

    /** Limits are on and the transmitter is at 80 °C or more. */
    public boolean hot() {
        return limitsOn && heat.tempC() >= 80.0;
    }

    public VtxPowerSettings.LowPower lowPower() {
        return lowPower;
    }
}
