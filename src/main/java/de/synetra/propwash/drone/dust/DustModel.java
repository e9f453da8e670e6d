package de.synetra.propwash.drone.dust;

/**
 * The physics of rotor wash on loose ground, as pure numbers: where the jet hits, how hard, and how
 * many particles that justifies. No world access and no client classes.
 */
public final class DustModel {

    /**
     * Density of the air moved, kg/m³
     */
    public static final double AIR_DENSITY = 1.225;

    /**
     * Jet speed at which loose ground starts moving, m/s. Below this a drone raises no dust.
     */
    public static final double PICKUP_SPEED = 3.0;
    /**
     * Excess above {@link #PICKUP_SPEED} at which a material gives everything it has, m/s.
     */
    public static final double FULL_EXCESS_SPEED = 20.0;

    /**
     * Jet decay length, in jet diameters.
     */
    public static final double JET_DECAY_DIAMETERS = 2.0;
    /**
     * Shortest pickup reach once the jet exceeds {@link #PICKUP_SPEED}, m.
     */
    public static final double MIN_REACH = 0.3;
    /**
     * Longest pickup reach, m.
     */
    public static final double MAX_REACH = 2.0;

    /**
     * Jet diameter at which {@link #sizeFactor} is one, m.
     */
    public static final double REFERENCE_JET_DIAMETER = 0.25;
    public static final double MIN_SIZE_FACTOR = 0.5;
    public static final double MAX_SIZE_FACTOR = 2.0;

    /**
     * Dust events per second for a reference-size jet at full strength on loose ground, at full intensity and detail.
     */
    public static final double BASE_RATE = 142.0;

    /**
     * Exponent of {@code rate ∝ intensity^k}.
     */
    public static final double AMOUNT_EXPONENT = 1.5;

    /**
     * Below this verticality the jet is treated as not reaching the ground: {@link #alongJet} is infinite and
     * {@link #probeDepth} zero.
     */
    public static final double MIN_VERTICALITY = 0.2;

    /**
     * Dustiness of a water surface, which throws spray rather than dust.
     */
    public static final double SPRAY_FACTOR = 0.6;

    /**
     * Most particles one emitter releases per call.
     */
    public static final int MAX_PER_TICK = 8;
    /**
     * Upper bound on live dust particles, whatever the detail cap.
     */
    public static final int ENGINE_LIMIT = 97;

    public static final double CAMERA_RANGE = 32.0;

    /**
     * Intensity bounds and default; intensity is a dimensionless fraction.
     */
    public static final float MIN_INTENSITY = 0.1F;

    public static final float MAX_INTENSITY = 1.0F;
    public static final float DEFAULT_INTENSITY = 0.4F;

    /**
     * Fraction of a particle's life spent fading in.
     */
    public static final double FADE_IN = 0.15;

    /**
     * Fraction of a particle's life before fading out begins.
     */
    public static final double FADE_OUT_START = 0.4;

    /**
     * Dust colour used when no block colour is given.
     */
    public static final int NEUTRAL_COLOR = 0xB8B2A8;

    /**
     * Tint mixed into covered ground's dust.
     */
    public static final int SOIL_COLOR = 0x866A4C;

    /**
     * Water spray colour.
     */
    public static final int SPRAY_COLOR = 0xE4EEF8;

    /**
     * Fraction of covered-ground dust replaced by a soil tint.
     */
    private static final double SOIL_TINT = 0.3;

    /**
     * Fraction each channel is pulled toward luma.
     */
    private static final double DESATURATION = 0.1;

    private DustModel() {
    }

    /**
     * What is under the jet, as far as raising dust is concerned.
     */
    public enum Surface {
        /**
         * Nothing beneath the rotors.
         */
        NONE,
        /**
         * Solid ground; the {@link Material} sets how much dust it gives.
         */
        SOLID,
        /**
         * A water surface, which throws the jet off as spray rather than dust.
         */
        WATER
    }

    /**
     * How readily the solid ground under the jet gives up dust.
     */
    public enum Material {
        /**
         * Loose sediment.
         */
        LOOSE(1.0),
        /**
         * Topsoil.
         */
        SOIL(0.8),
        /**
         * Ground under a covering layer.
         */
        COVERED(0.55),
        /**
         * Hard natural ground with little loose sediment.
         */
        HARD(0.3),
        /**
         * Smooth man-made ground.
         */
        SLICK(0.15);

        /**
         * Multiplier on the dust rate for this material.
         */
        public final double dustiness;

        Material(double dustiness) {
            this.dustiness = dustiness;
        }
    }

    /**
     * Particle detail setting: scales the dust rate and caps live particles.
     */
    public enum Detail {
        /**
         * MINIMAL zeroes both the rate and the cap, so it emits nothing.
         */
        ALL(1.0, 64),
        DECREASED(0.4, 24),
        MINIMAL(0.0, 0);

        public final double rateFactor;
        /**
         * Cap on live particles.
         */
        public final int cap;

        Detail(double rateFactor, int cap) {
            this.rateFactor = rateFactor;
            this.cap = cap;
        }
    }

    /**
     * One drone's wash on the ground. A wash with no strength carries zero ground speed and rate.
     */
    public record Wash(double reach, double distance, double strength, double groundSpeed, double ratePerSecond) {

        /**
         * No wash at all.
         */
        public static final Wash NONE = new Wash(0, Double.POSITIVE_INFINITY, 0, 0, 0);

        /**
         * {@code true} when it raises dust at a positive rate.
         */
        public boolean active() {
            // A NaN rate counts as inactive.
            return ratePerSecond > 0;
        }
    }

    /**
     * Diameter of one round jet with the combined disc area of all rotors.
     */
    public static double jetDiameter(double discAreaPerRotor, int rotors) {
        // A non-positive or NaN area, or no rotors, gives no jet.
        if (!(discAreaPerRotor > 0) || rotors <= 0) return 0;
        // Four rotors of 0.0127 m² each give sqrt(4 × 0.0507 / π) ≈ 0.254 m, about the reference
        // diameter.
        return Math.sqrt(4 * rotors * discAreaPerRotor / Math.PI);
    }

    /**
     * Jet velocity from ideal rotor momentum theory: the far-wake speed, twice the induced velocity at the disc.
     */
    public static double jetSpeed(double thrustNewtons, double jetDiameter) {
        // No thrust or no diameter gives zero, rather than NaN from the square root.
        if (!(thrustNewtons > 0) || !(jetDiameter > 0)) return 0;
        double area = Math.PI * jetDiameter * jetDiameter / 4;
        // For example, 10 N through 0.254 m: 10 / (2 × 1.225 × 0.0507) ≈ 80.5, root 8.97, doubled
        // ≈ 17.9 m/s.
        return 2 * Math.sqrt(thrustNewtons / (2 * AIR_DENSITY * area));
    }

    /**
     * Along-jet distance out to which the ground is still moving, m.
     */
    public static double reach(double jetSpeed, double jetDiameter) {
        // At or below pickup speed the reach is zero, and strength is then zero too.
        if (!(jetSpeed > PICKUP_SPEED) || !(jetDiameter > 0)) return 0;
        // Grows with the square root of the speed margin over pickup.
        double raw = 2 * jetDiameter * Math.sqrt(jetSpeed / PICKUP_SPEED - 1);
        // For example, 17.9 m/s and 0.254 m give 2 × 0.254 × sqrt(4.97) ≈ 1.13 m, inside the
        // clamp.
        return Math.clamp(raw, MIN_REACH, MAX_REACH);
    }

    /**
     * Distance along the tilted jet to the ground below, or infinite when the jet is too close to horizontal.
     */
    public static double alongJet(double height, double verticality) {
        // The positive form also sends NaN verticality to infinity, and an infinite distance then
        // zeroes strength and ground speed.
        if (!(verticality >= MIN_VERTICALITY) || Double.isNaN(height)) return Double.POSITIVE_INFINITY;
        // Verticality above one is capped, so the distance is never shorter than the height. A
        // negative height counts as touching.
        return Math.max(0, height) / Math.min(1, verticality);
    }

    /**
     * Jet speed left at {@code distance} along the jet, m/s.
     */
    public static double groundSpeed(double jetSpeed, double jetDiameter, double distance) {
        if (!(jetSpeed > 0) || !(jetDiameter > 0) || !Double.isFinite(distance)) return 0;
        // At two diameters out the speed halves. For example, 0.5 m from a 0.254 m jet gives
        // relative ≈ 0.98, so 17.9 / 1.97 ≈ 9.1 m/s.
        double relative = Math.max(0, distance) / (2 * jetDiameter);
        return jetSpeed / (1 + relative * relative);
    }

    /**
     * Normalised pickup strength in [0, 1], falling off quadratically toward the reach. Zero at and beyond the reach
     * outright, so the wash has a hard edge.
     */
    public static double strength(double distance, double reach, double jetSpeed) {
        // The negated comparisons also reject a NaN or infinite distance.
        if (!(reach > 0) || !(distance < reach)) return 0;
        // 17.9 m/s gives (17.9 - 3) / 20 ≈ 0.745; the full factor needs 23 m/s.
        double excess = Math.clamp((jetSpeed - PICKUP_SPEED) / FULL_EXCESS_SPEED, 0, 1);
        double closeness = 1 - Math.max(0, distance) / reach;
        // At 0.5 m out of a 1.13 m reach, closeness ≈ 0.558, so strength ≈ 0.745 × 0.311 ≈ 0.232.
        return excess * closeness * closeness;
    }

    /**
     * Rate multiplier for jet size, relative to {@link #REFERENCE_JET_DIAMETER} and clamped.
     */
    public static double sizeFactor(double jetDiameter) {
        if (!(jetDiameter > 0)) return 0;
        // Limits the effect to between half and double, reached at jets of 0.125 m and 0.5 m.
        return Math.clamp(jetDiameter / REFERENCE_JET_DIAMETER, MIN_SIZE_FACTOR, MAX_SIZE_FACTOR);
    }

    /**
     * Dust events per second beneath one jet.
     *
     * @param surface  what is under the rotors
     * @param material how mobile that ground is, for solid ground
     */
    public static double rate(double strength, double jetDiameter, Surface surface, Material material,
                              double intensity, Detail detail) {
        // Strength is also capped at one below.
        if (!(strength > 0) || detail == null) return 0;
        // Continuing the example on loose ground at default intensity and full detail: 142 × 1.016
        // × 0.232 × 1 × 0.253 × 1 ≈ 8.5 per second.
        return BASE_RATE * sizeFactor(jetDiameter) * Math.min(1, strength)
                * surfaceFactor(surface, material) * amount(intensity) * detail.rateFactor;
    }

    /**
     * Clamps intensity to its bounds; a non-finite value falls back to the default.
     */
    public static double clampIntensity(double intensity) {
        // NaN and infinities take the default rather than a bound.
        if (!Double.isFinite(intensity)) return DEFAULT_INTENSITY;

        return Math.clamp(intensity, MIN_INTENSITY, MAX_INTENSITY);
    }

    /**
     * Rate multiplier for intensity: the clamped intensity raised to {@link #AMOUNT_EXPONENT}.
     */
    public static double amount(double intensity) {
        // The default 0.4 gives 0.4^1.5 ≈ 0.253; the minimum 0.1 gives ≈ 0.032.
        return Math.pow(clampIntensity(intensity), AMOUNT_EXPONENT);
    }

    /**
     * Particle size multiplier for intensity, one at the default.
     */
    public static float visualScale(double intensity) {
        // Ranges from 0.85 at minimum intensity to 1.3 at maximum.
        return (float) (1.0 + 0.5 * (clampIntensity(intensity) - DEFAULT_INTENSITY));
    }

    /**
     * How much a material gives to the wash, before the strength and detail factors the caller multiplies on.
     */
    public static double surfaceFactor(Surface surface, Material material) {
        // Null is treated like NONE.
        if (surface == null || surface == Surface.NONE) return 0;
        if (surface == Surface.WATER) return SPRAY_FACTOR;
        // Solid ground with no material given falls back to HARD.
        return material == null ? Material.HARD.dustiness : material.dustiness;
    }

    /**
     * Vertical depth below the rotors that the wash reaches.
     */
    public static double probeDepth(double reach, double verticality) {
        // A tilted jet reaches less far straight down: reach 1.13 at verticality 0.5 probes 0.565
        // m.
        if (!(reach > 0) || !(verticality >= MIN_VERTICALITY)) return 0;
        return reach * Math.min(1, verticality);
    }

    /**
     * Evaluates the wash one drone projects onto the ground below it.
     *
     * @param height        rotor disc to ground, m
     * @param verticality   how upright the jet is
     * @param thrustNewtons total thrust
     * @param jetDiameter   {@link #jetDiameter} of the current rotor disc area
     * @param surface       what is under the rotors
     * @param material      how mobile that ground is
     * @param intensity     dust intensity
     * @param detail        the client's performance setting
     */
    public static Wash evaluate(double height, double verticality, double thrustNewtons, double jetDiameter,
                                Surface surface, Material material, double intensity, Detail detail) {
        double speed = jetSpeed(thrustNewtons, jetDiameter);
        double reach = reach(speed, jetDiameter);
        double distance = alongJet(height, verticality);
        double strength = strength(distance, reach, speed);
        // A wash with no strength still reports its reach and distance, with zero speed and rate.
        if (!(strength > 0)) return new Wash(reach, distance, 0, 0, 0);
        return new Wash(reach, distance, strength, groundSpeed(speed, jetDiameter, distance),
                rate(strength, jetDiameter, surface, material, intensity, detail));
    }

    /**
     * The share of {@code requested} particles allowed in, given how many are already alive, within the detail cap
     * and {@link #ENGINE_LIMIT}.
     */
    public static int allowed(int requested, int live, Detail detail) {
        if (!(requested > 0) || detail == null) return 0;
        // Takes whichever of the detail cap and ENGINE_LIMIT is lower; ALL gives 64.
        int cap = Math.min(detail.cap, ENGINE_LIMIT);
        // For example, 8 requested with 60 live under ALL allows 4. At or above the cap, none are
        // allowed.
        return Math.max(0, Math.min(requested, cap - Math.max(0, live)));
    }

    /**
     * How far from a drone's projection point a grain may start, m; grows with jet diameter and distance.
     */
    public static double spawnRadius(double jetDiameter, double distance) {
        double d = Math.max(0, jetDiameter);
        // An infinite distance adds nothing, rather than pinning the radius at its maximum.
        double along = Double.isFinite(distance) ? Math.max(0, distance) : 0;
        // A 0.254 m jet at 0.5 m gives 0.127 + 0.125 ≈ 0.25 m.
        return Math.clamp(0.5 * d + 0.25 * along, 0.1, 0.9);
    }

    /**
     * Outward launch speed for a spawned grain, m/s, rising with ground speed and deliberately small.
     */
    public static double radialSpeed(double groundSpeed) {
        double speed = Double.isFinite(groundSpeed) ? Math.max(0, groundSpeed) : 0;
        // 9.1 m/s gives about 0.084; the 0.12 ceiling is reached at about 14.3 m/s.
        return Math.clamp(0.02 + speed * 0.007, 0.02, 0.12);
    }

    /**
     * Alpha of a particle at {@code ageFraction} of its life: a quick fade in, then out. {@code peak} is the caller's
     * maximum opacity.
     */
    public static float alpha(double ageFraction, float peak) {
        // Zero at birth, at death and for a NaN age.
        if (!(ageFraction > 0) || ageFraction >= 1) return 0;
        double in = Math.min(1, ageFraction / FADE_IN);
        // For example, age 0.1 is two-thirds faded in, and age 0.7 is halfway out (1 - 0.3 / 0.6).
        double out = ageFraction <= FADE_OUT_START
                ? 1
                : 1 - (ageFraction - FADE_OUT_START) / (1 - FADE_OUT_START);
        return (float) (Math.max(0, peak) * in * out);
    }

    /**
     * Size multiplier for a particle at {@code ageFraction} of its life, growing from 0.7 to 1.5.
     */
    public static float growth(double ageFraction) {
        // A non-finite age counts as newborn.
        double t = Double.isFinite(ageFraction) ? Math.clamp(ageFraction, 0, 1) : 0;
        return (float) (0.7 + 0.8 * t);
    }

    /**
     * The sprite a grain sits on at {@code ageFraction} of its life: it counts down from its starting index toward 1,
     * never stepping outside the atlas and never reaching index 0.
     *
     * @param start       the index the particle begins on, at age zero
     * @param ageFraction fraction of its life spent
     * @param spriteCount sprites in the atlas
     */
    public static int spriteFor(int start, double ageFraction, int spriteCount) {
        // Index 0 is never returned; with fewer than two sprites, both bounds collapse to 1.
        int last = Math.max(1, spriteCount - 1);
        int first = Math.clamp(start, 1, last);
        double t = Double.isFinite(ageFraction) ? Math.clamp(ageFraction, 0, 1) : 0;
        // With 8 sprites, start 7 at half life gives 7 - (int)(0.5 × 6) = 4; at the end of life it
        // gives 1.
        return Math.max(1, first - (int) (t * (first - 1)));
    }

    /**
     * The tint a grain is emitted with: the given block colour, or {@link #NEUTRAL_COLOR} when it is black. Covered
     * ground is mixed toward {@link #SOIL_COLOR}, then every channel is slightly desaturated and lifted.
     */
    public static int color(int rgb, Material material) {
        // The top byte is masked off, and pure black takes the neutral colour.
        int base = (rgb & 0xFFFFFF) == 0 ? NEUTRAL_COLOR : rgb & 0xFFFFFF;
        if (material == Material.COVERED) base = mix(base, SOIL_COLOR, SOIL_TINT);
        int r = base >> 16 & 0xFF, g = base >> 8 & 0xFF, b = base & 0xFF;
        // Weighted brightness, with green counting most.
        double luma = 0.299 * r + 0.587 * g + 0.114 * b;
        return channel(r, luma) << 16 | channel(g, luma) << 8 | channel(b, luma);
    }

    private static int channel(int value, double luma) {
        // For example, channel 200 with luma 100 becomes 190, then is lifted to 190 + 65 × 0.04 ≈
        // 193.
        double desaturated = value + (luma - value) * DESATURATION;
        // Lift toward white by a small fixed fraction.
        double lifted = desaturated + (255 - desaturated) * 0.04;
        return (int) Math.round(Math.clamp(lifted, 0, 255));
    }

    static int mix(int a, int b, double t) {
        // t is clamped, so the result always lies between the two colours.
        double f = Math.clamp(t, 0, 1);
        int r = (int) Math.round((a >> 16 & 0xFF) + ((b >> 16 & 0xFF) - (a >> 16 & 0xFF)) * f);
        int g = (int) Math.round((a >> 8 & 0xFF) + ((b >> 8 & 0xFF) - (a >> 8 & 0xFF)) * f);
        int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * f);
        return r << 16 | g << 8 | bl;
    }
}
