package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.build.PartWear;

import java.util.Locale;

/// Die vier Schadensstufen, die beim Rendern einer Luftschraube unterschieden werden.
public enum PropDamage {

    /// Optisch unversehrt.
    NONE,
    /// Leichter Verschleiß.
    WORN,
    /// Schwerer Schaden.
    DAMAGED,
    /// Zerbrochen.
    BROKEN;

    /// Ab dieser Grenze ist die Prop optisch intakt.
    public static final float VISIBLE_BELOW = 0.9f;

    /// Unter dieser Grenze gilt der Schaden als schwer.
    public static final float HEAVY_BELOW = 0.4f;

    /// Die Stufe zu einer Zustandszahl; nicht endliche Werte gelten als unversehrt.
    public static PropDamage of(float condition) {
        // Infinite and NaN conditions count as intact. Everything from 0.9 upward is NONE, so 0.9
        // itself shows no damage.
        if (!Float.isFinite(condition) || condition >= VISIBLE_BELOW) return NONE;
        // The broken test runs before the heavy-damage split, so a broken value gives BROKEN even
        // when it is also below 0.4.
        if (PartWear.broken(condition)) return BROKEN;
        // Below 0.9, values under 0.4 give DAMAGED (e.g. 0.3), and 0.4 up to 0.9 gives WORN (e.g.
        // 0.65).
        return condition < HEAVY_BELOW ? DAMAGED : WORN;
    }

    /// Die Zustandszahl, die diese Stufe repräsentiert.
    public float representative() {
        return switch (this) {
            case NONE -> 1.0f;
            case WORN -> 0.65f;
            case DAMAGED -> 0.20f;
            case BROKEN -> 0.0f;
        };
    }

    /// Das Namenssuffix der Stufe; leer für [#NONE].
    public String suffix() {
        // Lower-cased with Locale.ROOT so the suffix does not depend on the system locale, e.g.
        // "_damaged".
        return this == NONE ? "" : "_" + name().toLowerCase(Locale.ROOT);
    }
}
