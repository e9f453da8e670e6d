package de.synetra.propwash.api.flight;

/**
 * Nur lesbarer Flugkörperzustand.
 */
public interface FlightState
{
    /** Anzahl der Aktionen für {@link #action(int)}. */
    int ACTIONS = 4;

    double time();

    double massKg();

    double gravity();

    double x();

    double y();

    double z();

    double vx();

    double vy();

    double vz();

    /** Geschätzte Lage, wie sie der Stabilisierung vorliegt. */
    double estimatedX();

    double estimatedY();

    double estimatedZ();

    double estimatedVx();

    double estimatedVy();

    double estimatedVz();

    boolean positionValid();

    boolean gpsFix();

    int satellites();

    // --- Lagewinkel in Grad. ---

    double headingDeg();

    double pitchDeg();

    double rollDeg();

    /** Drehrate je Achse (°/s). */
    double rollRateDps();

    double pitchRateDps();

    double yawRateDps();

    // --- Richtungen der lokalen Achsen. ---

    double forwardX();

    double forwardY();

    double forwardZ();

    double upX();

    double upY();

    double upZ();

    double rightX();

    double rightY();

    double rightZ();

    double heightAboveGround();

    boolean armed();

    boolean grounded();

    boolean failsafe();

    double hoverThrottle();

    double batteryCharge();

    /** Rohsticks des Piloten. */
    double stickRoll();

    double stickPitch();

    double stickYaw();

    double stickThrottle();

    /** Vom Piloten gewählte Betriebsart. */
    StabilizationMode pilotMode();

    /**
     * ACTIONS gives the number of actions, four, that id selects among.
     */
    boolean action(int id);

    /**
     * Distance measured along the given local sensor axis, as listed in SensorDirection.
     */
    double obstacleDistance(SensorDirection direction);
}
