package de.synetra.propwash.api.flight;

/**
 * Schreibzugriff auf Kräfte und Momente des Flugkörpers.
 */
public interface ForceSink
{
    /** Maximaler Kraftbetrag. */
    double MAX_FORCE = 500;

    /** Maximaler Drehmomentbetrag. */
    double MAX_TORQUE = 50;

    /** Kraft im Körperschwerpunkt. */
    void addForce(double x, double y, double z);

    /** Kraft an einem Angriffspunkt. */
    void addForceAt(double x, double y, double z, double wx, double wy, double wz);

    /**
     * Torque about the center of mass; MAX_TORQUE names the ceiling for its magnitude.
     */
    void addTorque(double x, double y, double z);
}
