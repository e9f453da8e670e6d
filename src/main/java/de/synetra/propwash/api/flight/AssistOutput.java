/*
 * Declares the writes an assist module can make: raw stick values, the stabilization mode,
 * altitude, climb, position, velocity and heading setpoints, a speed cap, a yaw rate, a label and
 * a return-home request.
 */
package de.synetra.propwash.api.flight;

/**
 * Schreibzugriff für Assist-Module: Sticks, Betriebsart und Sollwerte.
 */
public interface AssistOutput {

/** Maximale Geschwindigkeitsvorgabe. */
double MAX_SPEED = 20.0;

/** Maximale Steigrate. */
double MAX_CLIMB = 8.0;

/** Maximale Beschriftungslänge. */
int MAX_LABEL = 8;

void sticks(double roll, double pitch, double yaw, double collective);

void mode(StabilizationMode mode);

void holdAltitude(double z);

void climb(double verticalVelocity);

void holdPosition(double x, double y);

void velocity(double vx, double vy);


void maxSpeed(double speed);

void yawRate(double degreesPerSecond);

void heading(double yaw);

void label(String label);

void requestReturnHome();
}
