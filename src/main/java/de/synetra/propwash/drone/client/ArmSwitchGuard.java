package de.synetra.propwash.drone.client;

import de.synetra.propwash.sim.DroneSim;

import org.jspecify.annotations.Nullable;

/**
 * Erkennt eine geänderte Revision und verlangt dann von der Simulation ein Zurücksetzen des Armschalters.
 */
public final class ArmSwitchGuard {

    /**
     * Starts at 0 until sync() sets the baseline.
     */
    private int revision;

    /**
     * Records a revision without requesting an arm switch reset.
     */
    public void sync(int revision) {
        this.revision = revision;
    }

    /**
     * Returns true once per change. The new revision is stored even with no sim, so the same
     * change never triggers twice.
     */
    public boolean check(int revision, @Nullable DroneSim sim) {
        if (revision == this.revision) {
            return false;
        }
        this.revision = revision;
        if (sim != null) {
            sim.requireArmSwitchReset();
        }
        return true;
    }
}
