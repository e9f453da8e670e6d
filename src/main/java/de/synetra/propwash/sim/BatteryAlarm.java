package de.synetra.propwash.sim;

/**
 * Low-battery warning logic with hysteresis: activates after the compensated cell voltage stays below
 * the warning threshold for a number of physics steps, and resets only after it stays +100mV above that
 * threshold for as long. Once the resting cell voltage is within the hysteresis band the warning latches
 * and no longer resets.
 */
final class BatteryAlarm {

    /**
     * Recovery needs the compensated voltage more than this far above the threshold. With a 3.5 V
     * threshold, that means above 3.6 V.
     */
    static final double HYSTERESIS_V = 0.1;

    private long below;
    private long above;
    private boolean active;
    private boolean latched;

    /**
     * Update with the current compensated and resting per-cell voltages.
     *
     * @return true exactly on the rising edge (a new warning)
     */
    boolean update(double cell, double restingCell, double threshold, long delaySteps) {
        if (cell < threshold) {
            below++;
            above = 0;
        } else {
            below = 0;
            // Any step inside the band zeroes the recovery count, so a reset needs delaySteps
            // consecutive steps above it.
            above = cell > threshold + HYSTERESIS_V ? above + 1 : 0;
        }
        if (!active) {
            // A delaySteps of zero or less fires on the very first update, whatever the voltage.
            if (below >= delaySteps) {
                active = true;
                above = 0;
                // Latching is decided at activation from the resting voltage. With a 3.5 V
                // threshold, resting 3.58 V latches and 3.65 V does not.
                latched = restingCell <= threshold + HYSTERESIS_V;
                return true;
            }
        } else {
            if (!latched && restingCell <= threshold + HYSTERESIS_V) {
                latched = true;
            }
            // A latched warning stays active until reset().
            if (!latched && above >= delaySteps) {
                active = false;
                below = 0;
                above = 0;
            }
        }
        return false;
    }

    boolean active() {
        return active;
    }

    boolean latched() {
        return latched;
    }

    void reset() {
        below = 0;
        above = 0;
        active = false;
        latched = false;
    }
}
