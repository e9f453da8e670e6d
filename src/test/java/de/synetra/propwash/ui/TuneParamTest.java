/*
 * Checks TuneParam value handling for four tune keys: snapping to the step grid, clamping to the
 * range, stepping into and out of the off value, display conversion and comparison, and enum index
 * clamping.
 */
package de.synetra.propwash.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TuneParamTest {

    @Test
    void valuesSnapClampAndStepThroughOff() {
        TuneParam maxRate = TuneKeys.param(TuneKeys.rateKey(de.synetra.propwash.sim.Axis.ROLL, "maxRateDps"));
        // 668 snaps to 670, the nearest grid point.
        assertEquals(670, maxRate.sanitize(668), 1e-9);
        // The top of the range stays reachable although it is off the step grid.
        assertEquals(1998, maxRate.sanitize(5000), 1e-9);
        // Stepping down from 10 stays at 10, so 10 is the floor of the range.
        assertEquals(10, maxRate.stepBy(10, -1), 1e-9);

        TuneParam gyro = TuneKeys.param(TuneKeys.GYRO_LPF);
        assertTrue(gyro.isOff(gyro.sanitize(-3)));
        // 7 rounds up to 20 rather than down to off, and one step down from 20 reaches 0, the off
        // value.
        assertEquals(20, gyro.sanitize(7), 1e-9);
        assertEquals(0, gyro.stepBy(20, -1), 1e-9);
        assertEquals(20, gyro.stepBy(0, 1), 1e-9);

        // Shown as percent with one decimal, stored as a fraction.
        TuneParam deadband = TuneKeys.param(TuneKeys.RC_DEADBAND);
        assertEquals("2.5", deadband.formatNumber(0.025));
        // A displayed 2.4 becomes about 0.024 stored, which sanitize snaps to 0.025.
        assertEquals(0.025, deadband.sanitize(deadband.fromDisplay(2.4)), 1e-9);
        // The float and double forms of 0.025 differ in their low bits yet count as the same
        // value.
        assertTrue(deadband.sameValue(0.025f, 0.025));
        assertFalse(deadband.sameValue(0.025, 0.03));

        TuneParam type = TuneKeys.param(TuneKeys.RATES_TYPE);
        assertEquals(TuneParam.Kind.ENUM, type.kind());
        // 99 clamps to the index of the last constant.
        assertEquals(type.constants().size() - 1, type.sanitize(99), 1e-9);
    }
}
