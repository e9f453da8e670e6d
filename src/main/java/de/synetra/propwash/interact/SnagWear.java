package de.synetra.propwash.interact;

import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.sim.Telemetry;

import java.util.Arrays;

/**
 * The per-packet accumulator of prop wear between the sampler and the server packet.
 * Only armed, touching samples add wear.
 */
public final class SnagWear {

    private final double[] pending = new double[4];
    private final double[] rpm = new double[4];

    /**
     * Charge the sampled exposure into each prop's pending wear, scaled by its RPM fraction.
     * Nothing is added when disarmed, not touching, or for a non-positive interval.
     */
    public void add(SnagSampler sampler, Telemetry telemetry, double omegaMax, double seconds) {
        if (!sampler.touching() || !(seconds > 0) || !telemetry.armed) return;
        // Converts rad/s to RPM; for example, 1000 rad/s is about 9549 RPM.
        double rpmMax = omegaMax * 60.0 / (2 * Math.PI);
        for (int i = 0; i < 4; i++) {
            double r = telemetry.motorRpm[i];
            // Reverse spin wears like forward spin. A non-finite reading or a non-positive maximum
            // gives that prop no wear.
            rpm[i] = rpmMax > 0 && Double.isFinite(r) ? Math.abs(r) / rpmMax : 0;
        }
        // addWear reads only rows 0..3, the prop points, so hull exposure adds no wear.
        SnagMath.addWear(sampler.exposures(), rpm, seconds, pending);
    }

    public boolean any() {
        for (double v : pending) if (v > 0) return true;
        return false;
    }

    /** The pending wear, indexed by visual prop position, and reset to zero. */
    public float[] drain() {
        float[] out = new float[4];
        for (int motor = 0; motor < 4; motor++) {
            // Maps sim motor order to visual prop position; += keeps both amounts if two motors
            // share a position.
            int position = PartWear.positionOfSimMotor(motor);
            out[position] += (float) pending[motor];
        }
        Arrays.fill(pending, 0);
        return out;
    }

    /** Drop all pending wear. */
    public void clear() {
        Arrays.fill(pending, 0);
    }

    /**
     * Apply per-position prop wear to a copy of the machine's wear: each prop loses at most
     * {@code allowance}, scaled by {@code strength}, never going below zero.
     */
    public static PartWear apply(PartWear wear, float[] propWear, float allowance, float strength) {
        if (propWear == null || !(strength > 0)) return wear;
        PartWear result = wear;
        for (int position = 0; position < Math.min(4, propWear.length); position++) {
            float amount = propWear[position];
            if (!Float.isFinite(amount) || amount <= 0) continue;
            // The allowance clips before strength scales. For example, 0.2 with allowance 0.1 and
            // strength 0.5 applies 0.05.
            float applied = Math.min(amount, allowance) * strength;
            if (applied > 0)
                result = result.withProp(position, Math.max(0, result.prop(position) - applied));
        }
        return result;
    }
}
