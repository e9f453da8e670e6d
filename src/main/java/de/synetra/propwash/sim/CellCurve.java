package de.synetra.propwash.sim;

import de.synetra.propwash.api.part.CellChemistry;
import de.synetra.propwash.build.BatteryType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Open-circuit voltage curve per chemistry: a normalised shape, interpolated
 * linearly on the shared SOC grid and rescaled between the chemistry's empty
 * and full cell voltage. Below zero SOC the voltage falls to the cutoff at
 * -5% and on to 0.8 times the cutoff at -10%.
 */
public final class CellCurve {

    /**
     * Shape lookup needs at least two grid points, in ascending order with no duplicates. Each
     * chemistry's ocvShape needs one value per grid point.
     */
    private static final double[] SOC = toArray(CellChemistry.SOC_GRID);

    /**
     * Each shape is built once per chemistry on first use. The concurrent map lets callers on
     * several threads share the cache.
     */
    private static final Map<BatteryType.Chemistry, double[]> SHAPES = new ConcurrentHashMap<>();

    private CellCurve() { }

    private static double[] toArray(List<Double> values) {
        double[] out = new double[values.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = values.get(i);
        }
        return out;
    }

    private static double[] shapeOf(BatteryType.Chemistry chemistry) {
        return SHAPES.computeIfAbsent(chemistry,
                c -> toArray(c.definition().ocvShape()));
    }

    /** Normalised shape u(SOC), interpolated linearly between the grid points. */
    public static double shape(BatteryType.Chemistry chemistry, double soc) {
        double[] u = shapeOf(chemistry);
        double s = SimMath.clamp01(soc);
        int i = 1;
        // This finds the first segment whose upper point is at least s. A clamped SOC beyond the
        // grid's ends extrapolates from the end segment.
        while (i < SOC.length - 1 && s > SOC[i]) {
            i++;
        }
        double t = (s - SOC[i - 1]) / (SOC[i] - SOC[i - 1]);
        return u[i - 1] + (u[i] - u[i - 1]) * t;
    }

    /**
     * Open-circuit voltage per cell.
     *
     * @param soc state of charge; below zero counts as over-discharge
     * @return per-cell V; NaN gives emptyCellVoltage
     */
    public static double ocv(BatteryType.Chemistry chemistry, double soc) {
        double full = chemistry.fullCellVoltage;
        double empty = chemistry.emptyCellVoltage;
        double cutoff = chemistry.cutoffCellVoltage;
        if (Double.isNaN(soc)) {
            return empty;
        }
        if (soc >= 0.0) {
            return empty + (full - empty) * shape(chemistry, soc);
        }
        // Below -10% the voltage stays at 0.8 times the cutoff.
        double s = Math.max(soc, -0.10);
        if (s >= -0.05) {
            // For example, s = -0.025 lies halfway between the empty and cutoff voltages.
            return empty + (cutoff - empty) * (s / -0.05);
        }
        // At s = -0.10 this gives exactly 0.8 times the cutoff.
        return cutoff + (0.8 * cutoff - cutoff) * ((s + 0.05) / -0.05);
    }
}
