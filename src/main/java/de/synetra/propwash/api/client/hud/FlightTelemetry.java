package de.synetra.propwash.api.client.hud;

import java.util.Optional;

/**
 * All telemetry data needed by the HUD, filled in by the client.
 *
 * @param armed          {@code true} if the drone is armed.
 * @param mode           flight-mode name.
 * @param assistLabel    optional short label of the active assist module, or empty if none.
 * @param x              world X coordinate of the drone.
 * @param y              world Y coordinate of the drone.
 * @param z              world Z coordinate of the drone.
 * @param speed          total speed.
 * @param verticalSpeed  vertical speed.
 * @param headingDeg     compass heading in degrees.
 * @param pitchDeg       pitch in degrees.
 * @param rollDeg        roll in degrees.
 * @param throttle       throttle.
 * @param batteryVoltage total battery voltage in volts.
 * @param cellVoltage    voltage per cell in volts.
 * @param batteryCharge  battery charge.
 * @param hasHome        {@code true} if a home position has been set.
 * @param homeX          X coordinate of the home position (only meaningful if {@code hasHome}).
 * @param homeY          Y coordinate of the home position.
 * @param homeZ          Z coordinate of the home position.
 * @param gpsFix         {@code true} if the GPS fix is acquired.
 * @param satellites     number of GPS satellites.
 * @param linkQuality    link quality.
 * @param videoSignal    video signal strength.
 * @param flightSeconds  flight time in seconds.
 * @param stickRoll      roll stick.
 * @param stickPitch     pitch stick.
 * @param stickYaw       yaw stick.
 * @param stickThrottle  throttle stick.
 */
public record FlightTelemetry(
        boolean armed,
        String mode,
        Optional<String> assistLabel,
        double x, double y, double z,
        double speed,
        double verticalSpeed,
        double headingDeg,
        double pitchDeg,
        double rollDeg,
        double throttle,
        double batteryVoltage,
        double cellVoltage,
        double batteryCharge,
        boolean hasHome,
        double homeX, double homeY, double homeZ,
        boolean gpsFix,
        int satellites,
        double linkQuality,
        double videoSignal,
        double flightSeconds,
        double stickRoll,
        double stickPitch,
        double stickYaw,
        double stickThrottle
) {

    /**
     * Horizontal distance to the home position in blocks. {@link Double#NaN} without home.
     */
    public double homeDistance() {
        // Ignores Y, so hovering straight above home gives 0; an offset of dx=3, dz=4 gives 5.
        return hasHome ? Math.hypot(homeX - x, homeZ - z) : Double.NaN;
    }

    /**
     * Height above the home position in blocks. {@link Double#NaN} without home.
     */
    public double homeHeight() {
        // Positive above home, negative below; e.g. y=70 and homeY=64 give 6.
        return hasHome ? (y - homeY) : Double.NaN;
    }

    /**
     * Compass bearing from the drone to the home position in degrees (0 = north).
     * {@link Double#NaN} without home.
     */
    public double homeBearingDeg() {
        if (!hasHome) {
            return Double.NaN;
        }
        // North is -Z, so the Z difference is negated: home due north gives 0, due east (+X) gives
        // 90, due south gives 180.
        double bearing = Math.toDegrees(Math.atan2(homeX - x, -(homeZ - z)));
        // atan2 yields -180..180; negatives are shifted into 0..360, so due west (-90) becomes
        // 270.
        return bearing < 0 ? bearing + 360.0 : bearing;
    }
}
