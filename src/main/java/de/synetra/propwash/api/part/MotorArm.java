package de.synetra.propwash.api.part;

import java.util.List;
import java.util.Objects;

/**
 * Ein Motorarm: Position in mm und Drehrichtung des Props.
 * <p>
 * Slot-Reihenfolge: {@link #FRONT_LEFT}, {@link #FRONT_RIGHT},
 * {@link #REAR_LEFT}, {@link #REAR_RIGHT}.
 */
public record MotorArm(Vec3Mm position, Spin spin) {

    /**
     * These are list indices into PROPS_IN and into the list returned by trueX, so they must stay
     * 0 to 3 in this order.
     */
    public static final int FRONT_LEFT = 0;
    public static final int FRONT_RIGHT = 1;
    public static final int REAR_LEFT = 2;
    public static final int REAR_RIGHT = 3;
    public static final int COUNT = 4;

    /** Drehrichtungen je Slot für Props-In. */
    public static final List<Spin> PROPS_IN = List.of(
        Spin.CW, Spin.CCW, Spin.CCW, Spin.CW);

    public MotorArm {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(spin, "spin");
    }

    public static MotorArm of(double xMm, double yMm, double zMm, Spin spin) {
        return new MotorArm(new Vec3Mm(xMm, yMm, zMm), spin);
    }

    /**
     * True-X mit Armen in 45°, in Slot-Reihenfolge FL, FR, RL, RR.
     */
    public static List<MotorArm> trueX(int wheelbaseMm, double atHeightMm) {
        // The diagonal distance between FL (-s, -s) and RR (+s, +s) is 2·s·√2, which equals the
        // wheelbase. For example a wheelbase of 220 mm gives s ≈ 77.78 mm. Negative z is the front
        // and negative x the left.
        double s = wheelbaseMm / (2.0 * Math.sqrt(2.0));
        return List.of(
            of(-s, atHeightMm, -s, PROPS_IN.get(FRONT_LEFT)),
            of(+s, atHeightMm, -s, PROPS_IN.get(FRONT_RIGHT)),
            of(-s, atHeightMm, +s, PROPS_IN.get(REAR_LEFT)),
            of(+s, atHeightMm, +s, PROPS_IN.get(REAR_RIGHT)));
    }

    public enum Spin {
        CW("cw"), CCW("ccw");

        private final String key;

        Spin(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }
}
