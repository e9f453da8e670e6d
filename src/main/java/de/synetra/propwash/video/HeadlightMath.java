package de.synetra.propwash.video;

public final class HeadlightMath {

    // Abfall 1/(1+r²) mit r = Abstand/FALLOFF_BLOCKS, zum Ende der Reichweite weich ausgeblendet.
    public static final double RANGE_BLOCKS = 24.0;
    /**
     * Example: at 7.5 blocks the base factor is 0.5. The fade starts at 16.8 blocks (0.7 of 24)
     * and reaches 0 at 24.
     */
    public static final double FALLOFF_BLOCKS = 7.5;

    // Lichtkegel: voll innerhalb, Übergang bis zum äußeren Winkel.
    public static final double CONE_INNER_DEG = 11.0;

    public static final double CONE_OUTER_DEG = 34.0;
    // Restlicht außerhalb des Kegels.
    public static final double SPILL = 0.02;
    // Exponent des Übergangs am Kegelrand.
    public static final double CONE_EDGE_POWER = 2.0;
    /**
     * Within 7 degrees the hotspot is full; it fades out toward CONE_INNER_DEG.
     */
    public static final double HOTSPOT_DEG = 7.0;
    public static final double HOTSPOT_BOOST = 1.1;
    // Warmes Grundlicht und wie stark die Lampenfarbe es einfärbt.
    public static final double WARM_RED = 1.0;
    public static final double WARM_GREEN = 0.9;
    public static final double WARM_BLUE = 0.74;
    public static final double LED_TINT = 0.35;
    public static final double WARM_EDGE = 0.0;
    public static final double WARM_CORE = 0.50;
    /** Größte Verstärkung bei voller Intensität und völliger Dunkelheit. */
    public static final double GAIN = 12.0;

    public static final double LAMBERT_WEIGHT = 0.7;

    public static final double LIFT_PER_GAIN = 0.004;
    public static final double HUE_TRUST_FROM = 0.03;
    public static final double HUE_TRUST_TO = 0.14;

    // Lichtstufen, zwischen denen die Dunkelheit von voll auf null fällt.
    public static final double DARK_LIGHT = 2.0;
    public static final double BRIGHT_LIGHT = 11.0;

    // Anteil, um den ein hohes Gamma die Dunkelheit mindert.
    public static final double GAMMA_RELIEF = 0.35;

    // Zeitkonstante der Glättung in Sekunden.
    public static final double SMOOTH_SECONDS = 0.35;

    // Kleinere Verstärkungen gelten als aus.
    public static final double MIN_GAIN = 0.02;

    // Anzahl der Überlagerungsschichten.
    public static final int OVERLAY_LAYERS = 3;

    public static final double OVERLAY_LIFT = 0.035;
	private HeadlightMath() {}

    /**
     * Dunkelheit 0..1 aus der Lichtstufe, gemindert durch das Gamma.
     */
    public static double darkness(int rawLight, double gamma) {
        // Light level 2 or less is fully dark and 11 or more not dark at all. Gamma 1 cuts
        // darkness to 0.65.
        double bright = smoothstep(DARK_LIGHT, BRIGHT_LIGHT, rawLight);
        double relief = 1.0 - GAMMA_RELIEF * clamp(gamma, 0.0, 1.0);
        return (1.0 - bright) * relief;
    }

    /** Exponentielle Annäherung an das Ziel; ein ungültiger Ausgangswert springt direkt dorthin. */
    public static double smooth(double current, double target, double dtSeconds) {
        if (!Double.isFinite(current)) return target;
        // A zero or negative time step keeps the current value.
        if (dtSeconds <= 0) return current;
        // The exponential makes the result independent of frame rate. Example: dt = 0.05 s gives
        // alpha = 1 - exp(-0.143), about 0.133.
        double alpha = 1.0 - Math.exp(-dtSeconds / SMOOTH_SECONDS);
        return current + (target - current) * alpha;
    }

    /**
     * Verstärkung aus Intensität und Dunkelheit; unter {@link #MIN_GAIN} null.
     */
    public static double gain(double intensity, double darkness) {
        // The result lies in 0..12, and a NaN input counts as 0.
        double g = GAIN * clamp(intensity, 0.0, 1.0) * clamp(darkness, 0.0, 1.0);
        return g < MIN_GAIN ? 0.0 : g;
    }

    /** Abschwächung mit der Entfernung in Blöcken; null außerhalb der Reichweite. */
    public static double attenuation(double distance) {
        // The negated test also returns 0 for NaN distances.
        if (!(distance >= 0.0) || distance >= RANGE_BLOCKS) return 0.0;
        double ratio = distance / FALLOFF_BLOCKS;
        double base = 1.0 / (1.0 + ratio * ratio);
        double cut = 1.0 - smoothstep(RANGE_BLOCKS * 0.7, RANGE_BLOCKS, distance);
        return base * cut;
    }

    /** Helligkeit im Lichtkegel über dem Kosinus des Winkels zur Achse. */
    public static double cone(double cosAngle) {
        double inner = Math.cos(Math.toRadians(CONE_INNER_DEG));
        double outer = Math.cos(Math.toRadians(CONE_OUTER_DEG));
        // The result runs from 0.02 outside 34 degrees to 1.0 inside 11 degrees, since cos 34 deg
        // (0.829) lies below cos 11 deg (0.982).
        return 0.02 + 0.98 * Math.pow(smoothstep(outer, inner, cosAngle), CONE_EDGE_POWER);
    }

    /**
     * Lichtfarbe: warmes Grundlicht, um {@link #LED_TINT} zur Lampenfarbe verschoben und auf den hellsten Kanal normiert.
     */
    public static float[] tint(float red, float green, float blue) {
        // Example: a pure blue lamp gives (0.65, 0.585, 0.831), which normalizes to about (0.78,
        // 0.70, 1.0).
        double r = 1.0 + (clamp(red, 0.0, 1.0) - 1.0) * LED_TINT;
        double g = WARM_GREEN + (clamp(green, 0.0, 1.0) - WARM_GREEN) * LED_TINT;
        double b = WARM_BLUE + (clamp(blue, 0.0, 1.0) - WARM_BLUE) * LED_TINT;
        double max = Math.max(r, Math.max(g, b));
        if (max <= 1e-6) return new float[]{1f, (float) WARM_GREEN, (float) WARM_BLUE};
        return new float[]{(float) (r / max), (float) (g / max), (float) (b / max)};
    }

    public static double hotspotBlend(double cosAngle) {
        // edge0 is cos 11 deg and edge1 cos 7 deg, so this is 0 outside 11 degrees and 1 inside 7.
        // hotspot() then ranges from 1 to 2.1 and warmth() from 0 to 0.5.
        return smoothstep(
                Math.cos(Math.toRadians(CONE_INNER_DEG)),
                Math.cos(Math.toRadians(HOTSPOT_DEG)),
                cosAngle);
    }

    public static double hotspot(double cosAngle) {
        return 1.0 + HOTSPOT_BOOST * hotspotBlend(cosAngle);
    }

    public static double warmth(double cosAngle) {
        return WARM_EDGE + WARM_CORE * hotspotBlend(cosAngle);
    }

    /**
     * Farbfaktoren je Kanal: von Weiß zum warmen Grundlicht, je nach Wärme an dieser Stelle.
     */
    public static double[] warmTint(double cosAngle) {
        double w = warmth(cosAngle);
        return new double[] {
                1.0 + (WARM_RED - 1.0) * w,
                1.0 + (WARM_GREEN - 1.0) * w,
                1.0 + (WARM_BLUE - 1.0) * w,
        };
    }

    /** Multiplikative Aufhellung; helle Pixel bekommen weniger. */
    public static double boost(double luma, double gain, double cone, double attenuation) {
        // Pixels with luma up to 0.05 get the full boost; luma 0.85 and above get none.
        double headroom = 1.0 - smoothstep(0.05, 0.85, luma);
        return 1.0 + gain * cone * attenuation * headroom;
    }

    /**
     * Additive Anhebung, die auch völlig schwarze Pixel erreicht.
     */
    public static double lift(double gain, double cone, double attenuation) {
        // At full gain, cone and attenuation this adds 0.048.
        return LIFT_PER_GAIN * gain * cone * attenuation;
    }

    /** Wie weit dem Farbton eines Pixels bei dieser Helligkeit zu trauen ist. */
    public static double hueTrust(double luma) {
        return smoothstep(HUE_TRUST_FROM, HUE_TRUST_TO, luma);
    }

    /** Radius des äußeren Kegels auf dem Schirm bei gegebenem vertikalen Blickwinkel und halber Bildhöhe. */
    public static double overlayRadius(double verticalFovDeg, double halfHeight) {
        // A missing or tiny angle falls back to 70 degrees, and the 170 cap keeps tan finite.
        // Example: 90 degrees with half height 540 gives tan(34 deg)·540, about 364 px.
        double fov = Double.isFinite(verticalFovDeg) && verticalFovDeg > 1.0 ? verticalFovDeg : 70.0;
        double half = Math.tan(Math.toRadians(Math.min(fov, 170.0) * 0.5));
        return Math.tan(Math.toRadians(CONE_OUTER_DEG)) / half * halfHeight;
    }

    /** Stärke je Überlagerungsschicht, so dass alle Schichten zusammen die Verstärkung ergeben. */
    public static double overlayLayerGain(double gain) {
        // The layers multiply, so (1 + x)³ must equal 1 + target. At full gain target = 7 and x =
        // 1; gain 6 gives x = 4.5^(1/3) - 1, about 0.65.
        double target = Math.max(0.0, gain) / GAIN * (Math.pow(2, OVERLAY_LAYERS) - 1.0);
        return clamp(
                Math.pow(1.0 + target, 1.0 / OVERLAY_LAYERS) - 1.0,
                0.0, 1.0);
    }

    public static double smoothstep(double edge0, double edge1, double x) {
        // Equal edges act as a hard step and avoid dividing by zero.
        if (edge0 == edge1) return x < edge0 ? 0.0 : 1.0;
        double t = clamp((x - edge0) / (edge1 - edge0), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    private static double clamp(double value, double min, double max) {
        // NaN and infinities map to the lower bound.
        if (!Double.isFinite(value)) return min;
        return Math.max(min, Math.min(max, value));
    }

}
