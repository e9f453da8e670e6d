package de.synetra.propwash.ui;

import java.util.Locale;

/**
 * A speed display unit: km/h or mph, with the matching length units.
 */
public enum SpeedUnit {

    KMH(1.0, "km/h", false),
    /**
     * MPH's factor is miles per kilometer.
     */
    MPH(0.621371192, "mph", true);

    public static final double KMH_PER_METER_PER_SECOND = 3.6;

    /** Feet per meter. */
    public static final double FEET_PER_METER = 3.280839895;

    /** Feet per statute mile. */
    public static final double FEET_PER_MILE = 5280.0;

    /** Meters per kilometer. */
    public static final double METERS_PER_KILOMETER = 1000.0;

    private final double perKmh;
    private final String symbol;
    private final boolean imperial;

    SpeedUnit(double perKmh, String symbol, boolean imperial) {
        this.perKmh = perKmh;
        this.symbol = symbol;
        this.imperial = imperial;
    }

    public double fromKmh(double kmh) {
        return kmh * perKmh;
    }

    public double fromMetersPerSecond(double ms) {
        // Example: 10 m/s is 36 km/h, which is about 22.4 mph.
        return fromKmh(ms * KMH_PER_METER_PER_SECOND);
    }

    /**
     * Whether this unit family measures in feet and miles instead of meters and
     * kilometers.
     */
    public boolean imperial() {
        return imperial;
    }

    /** A meter figure in this family's length unit (feet or meters). */
    public double lengthFromMeters(double meters) {
        return imperial ? meters * FEET_PER_METER : meters;
    }

    /** A meter figure in this family's long-distance unit (miles or kilometers). */
    public double longDistanceFromMeters(double meters) {
        // Example: 1609.344 m is 5280 ft, which is 1 mile.
        return imperial ? meters * FEET_PER_METER / FEET_PER_MILE : meters / METERS_PER_KILOMETER;
    }

    public String symbol() {
        return symbol;
    }

    /** A rounded readout such as "31 km/h", "–" for a non-finite value. */
    public String format(double kmh) {
        if (!Double.isFinite(kmh)) {
            // An en dash.
            return "\u2013";
        }
        // Locale.ROOT keeps the digits independent of the default locale. Example: MPH.format(50)
        // gives "31 mph".
        return String.format(Locale.ROOT, "%.0f %s", fromKmh(kmh), symbol);
    }

    /** The chooser label. */
    public String translationKey() {
        return "propwash.ui.unit." + name().toLowerCase(Locale.ROOT);
    }
}
