package de.synetra.propwash.rescue;

import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.SimSnapshot;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/**
 * Übergabe des Drohnenzustands zwischen Entity und Simulation.
 *
 * <p>Die Lage der Simulation ist gegenüber der Entity um 180° um die Hochachse gedreht.
 */
public final class Handover {
    /**
     * A 180° turn in radians, for rotateY.
     */
    private static final float PI = (float) Math.PI;
    private Handover() {}

    /**
     * Setzt die Simulation auf Position, Lage und Geschwindigkeit der Entity. Scharfe Drohnen
     * starten mit Schwebedrehzahl.
     */
    public static void place(DroneSim sim, SimSnapshot scratch, double x, double feetY, double z,
                             Quaternionfc body, double vx, double vy, double vz, boolean armed) {
        // The sim is reset to the feet height plus the negated hitboxFootOffset.
        double com = -sim.params().hitboxFootOffset;
        // The body rotation is normalized before it is turned into the simulation frame.
        Quaternionf simQ = new Quaternionf(body).normalize().rotateY(PI);
        sim.reset(x, feetY + com, z, 0d);
        // Reset first, then overwrite selected fields in a copy and write it back, so the other
        // reset values stay.
        sim.copyStateTo(scratch);
        scratch.qw = simQ.w; scratch.qx = simQ.x; scratch.qy = simQ.y; scratch.qz = simQ.z;
        // Non-finite velocities become 0.
        scratch.vx = finite(vx); scratch.vy = finite(vy); scratch.vz = finite(vz);
        scratch.armed = armed;
        scratch.sleeping = false;
        if (armed) {
            // Hover speed scales with the square root of gravityScale, floored at 0.1. Example: a
            // scale of 0.25 gives 0.5 × hoverOmega, and a scale of 0 gives about 0.316 ×.
            double hover = sim.params().hoverOmega * Math.sqrt(Math.max(0.1d, sim.tuning().gravityScale));
            for (int i = 0; i < scratch.rotorOmega.length; i++) {
                scratch.rotorOmega[i] = hover;
            }
        }
        sim.copyStateFrom(scratch);
    }

    /** Lage der Simulation, umgerechnet in die Lage der Entity. */
    public static Quaternionf body(DroneSim sim) {
        Quaterniond q = new Quaterniond();
        sim.getAttitude(q);
        // Undoes the 180° turn from place. Turning by PI twice about the same axis gives the
        // original rotation.
        return new Quaternionf((float) q.x, (float) q.y, (float) q.z, (float) q.w)
                .normalize().rotateY(PI);
    }

    private static double finite(double v) {
        return Double.isFinite(v) ? v : 0d;
    }
}
