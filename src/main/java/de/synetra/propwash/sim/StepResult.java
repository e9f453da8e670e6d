package de.synetra.propwash.sim;

import org.joml.Quaterniond;

/**
 * Output of one step; orientation is final, so it is overwritten, never replaced.
 */
public final class StepResult {
    public double dx;
    public double dy;
    public double dz;
    public final Quaterniond orientation = new Quaterniond();
    public int substeps;
    public boolean armed;
    /** True while the rigid body is asleep. */
    public boolean sleeping;
}
