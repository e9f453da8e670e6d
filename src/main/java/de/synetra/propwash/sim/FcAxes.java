/*
 * Converts body angular rates in rad/s to flight-controller roll, pitch and yaw rates in deg/s,
 * and names axis indices 0 to 2.
 */
package de.synetra.propwash.sim;

final class FcAxes {
    static final int ROLL = 0;
    static final int PITCH = 1;
    static final int YAW = 2;

    private FcAxes() {
    }

    // Body-frame angular rates (rad/s) to flight-controller axis rates (deg/s).
    static double rollDps(double bodyZ) {
        return bodyZ * 57.29577951308232;
    }

    static double pitchDps(double bodyX) {
        return bodyX * 57.29577951308232;
    }

    static double yawDps(double bodyY) {
        // Yaw has the opposite sign to body Y: +1 rad/s gives about -57.3 deg/s.
        return -bodyY * 57.29577951308232;
    }
}
