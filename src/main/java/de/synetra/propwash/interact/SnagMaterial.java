/*
 * A fixed table of the materials a drone can snag in. Each material has an id, linear and
 * quadratic braking terms, a hold value, a propeller load and a propeller wear rate.
 */
package de.synetra.propwash.interact;

/**
 * Materialien, in denen sich eine Drohne verfangen kann, mit ihren Kennwerten.
 */
public enum SnagMaterial {

    //        id        linear  quadratic hold  propLoad   propWear
    WEB     ("web",    12.0,    4.0,   4.0,    1.00,   0.020),
    /**
     * Only WEB has a nonzero hold; STRING and FOLIAGE carry a hold of zero.
     */
    STRING  ("string", 3.00,    1.20,  0.0,    2.00,   0.030),
    FOLIAGE ("foliage",1.00,    0.25,  0.0,    0.30,   0.005);

    /**
     * The array is cached once, since each values() call returns a new array copy.
     */
    public static final SnagMaterial[] VALUES = values();
    public static final int COUNT = VALUES.length;

    private final String id;
    /** Linearer Bremsanteil. */
    private final double linear;
    /** Quadratischer Bremsanteil. */
    private final double quadratic;
    /** Haltekraft. */
    private final double hold;
    /** Last auf die Propeller. */
    private final double propLoad;
    /** Propellerverschleiß. */
    private final double propWear;

    /**
     * Arguments follow the column order of the table header: id, linear, quadratic, hold,
     * propLoad, propWear.
     */
    SnagMaterial(String id, double linear, double quadratic, double hold,
            double propLoad, double propWear) {
        this.id = id;
        this.linear = linear;
        this.quadratic = quadratic;
        this.hold = hold;
        this.propLoad = propLoad;
        this.propWear = propWear;
    }

    public String id() {
        return id;
    }

    public double linear() {
        return linear;
    }

    public double quadratic() {
        return quadratic;
    }

    public double hold() {
        return hold;
    }

    public double propLoad() {
        return propLoad;
    }

    public double propWear() {
        return propWear;
    }

    /** Der höchste Propellerverschleiß aller Materialien. */
    public static double maxPropWear() {
        // The scan starts at 0 and keeps the maximum over all constants; with the table above that
        // is STRING's 0.030.
        double max = 0;
        for (SnagMaterial m : VALUES) {
            max = Math.max(max, m.propWear);
        }
        return max;
    }
}
