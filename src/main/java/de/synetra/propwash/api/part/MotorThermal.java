package de.synetra.propwash.api.part;

import java.util.Objects;
import java.util.OptionalDouble;

/**
 * Temperatur- und Verschleißmodell eines Motors.
 *
 * <p>Oberhalb von {@link #derateStartC} wird gedrosselt, bis zur {@link #maxTempC} sammelt sich
 * Hitzeverschleiß an. Leere Optionals bedeuten, dass der Koeffizient nicht explizit gesetzt ist.
 *
 * @param heatCapacityJPerK Effektive Wärmekapazität in J/K (0–100000); leer = nicht gesetzt.
 * @param coolingWPerK Konstante Luftkühlung in W/K (0–100); leer = nicht gesetzt.
 * @param coolingWPerKPerRadS Drehzahlabhängiger Kühlterm in W/K pro rad/s (0–1); leer = nicht gesetzt.
 * @param derateStartC Drosselbeginn in °C (≥ 40).
 * @param maxTempC Maximale Arbeitstemperatur in °C (> {@code derateStartC}, ≤ 300).
 * @param wearPerSecondAtMax Verschleißrate an der Grenze (0–1 pro Sekunde).
 */
public record MotorThermal(
        OptionalDouble heatCapacityJPerK,
        OptionalDouble coolingWPerK,
        OptionalDouble coolingWPerKPerRadS,
        double derateStartC,
        double maxTempC,
        double wearPerSecondAtMax
) {
    /// Standardwerte für den Einbau ohne explizite Thermaldaten
    public static final MotorThermal DEFAULT = new MotorThermal(
            OptionalDouble.empty(), OptionalDouble.empty(), OptionalDouble.empty(),
            130.0, 150.0, 0.002);

    /**
     * Each coefficient passes through positive(), so null becomes empty and a present value must
     * lie in (0, max].
     */
    public MotorThermal {
        heatCapacityJPerK = positive(heatCapacityJPerK, 100_000, "Wärmekapazität");
        coolingWPerK = positive(coolingWPerK, 100, "Kühlung");
        coolingWPerKPerRadS = positive(coolingWPerKPerRadS, 1, "drehzahlabhängige Kühlung");
        // Derating must begin strictly below the maximum, so equal limits are rejected. The
        // defaults of 130 °C and 150 °C leave a 20 K band. The negated form also rejects NaN.
        if (!(derateStartC >= 40 && derateStartC < maxTempC && maxTempC <= 300)) {
            throw new IllegalArgumentException("Temperaturgrenzen ungültig: Drosselung ab "
                    + derateStartC + " °C, Maximum " + maxTempC + " °C");
        }
        if (!(wearPerSecondAtMax >= 0 && wearPerSecondAtMax <= 1)) {
            throw new IllegalArgumentException(
                    "Hitzeverschleiß muss zwischen 0 und 1 pro Sekunde liegen: " + wearPerSecondAtMax);
        }
    }

    /** Nur die Grenztemperaturen | Koeffizienten bleiben leer, Verschleiß wie Standard. */
    public static MotorThermal limits(double derateStartC, double maxTempC) {
        // The wear rate is taken from DEFAULT, i.e. 0.002 per second.
        return new MotorThermal(OptionalDouble.empty(), OptionalDouble.empty(),
                OptionalDouble.empty(), derateStartC, maxTempC, DEFAULT.wearPerSecondAtMax);
    }

    /** Startet einen neuen Builder ab den Defaults. */
    public static Builder builder() {
        return new Builder();
    }

    /** Builder für {@link MotorThermal}. */
    public static final class Builder {
        /**
         * The builder starts from DEFAULT's values: empty coefficients, 130/150 °C and wear 0.002.
         */
        private OptionalDouble heatCapacityJPerK = OptionalDouble.empty();
        private OptionalDouble coolingWPerK = OptionalDouble.empty();
        private OptionalDouble coolingWPerKPerRadS = OptionalDouble.empty();
        private double derateStartC = DEFAULT.derateStartC;
        private double maxTempC = DEFAULT.maxTempC;
        private double wearPerSecondAtMax = DEFAULT.wearPerSecondAtMax;

        private Builder() {
        }

        /** Setzt die effektive Wärmekapazität in J/K. */
        public Builder heatCapacity(double joulePerKelvin) {
            this.heatCapacityJPerK = OptionalDouble.of(joulePerKelvin);
            return this;
        }

        /** Setzt die konstante Luftkühlung in W/K. */
        public Builder cooling(double wattPerKelvin) {
            this.coolingWPerK = OptionalDouble.of(wattPerKelvin);
            return this;
        }

        /** Setzt den drehzahlabhängigen Kühlterm in W/K pro rad/s. */
        public Builder coolingPerRadS(double wattPerKelvinPerRadS) {
            this.coolingWPerKPerRadS = OptionalDouble.of(wattPerKelvinPerRadS);
            return this;
        }

        /** Setzt Drosselbeginn und Maximaltemperatur. */
        public Builder limits(double derateStartC, double maxTempC) {
            this.derateStartC = derateStartC;
            this.maxTempC = maxTempC;
            return this;
        }

        /** Setzt die Verschleißrate an der Temperaturgrenze. */
        public Builder wearAtMax(double perSecond) {
            this.wearPerSecondAtMax = perSecond;
            return this;
        }

        /** Baut das Modell | invariantenprüfend. */
        public MotorThermal build() {
            // All checks run only here in the constructor, so the setters may be called in any
            // order.
            return new MotorThermal(heatCapacityJPerK, coolingWPerK, coolingWPerKPerRadS,
                    derateStartC, maxTempC, wearPerSecondAtMax);
        }
    }

    private static OptionalDouble positive(OptionalDouble value, double max, String name) {
        OptionalDouble v = Objects.requireNonNullElse(value, OptionalDouble.empty());
        // Written negated so that NaN fails both tests. Zero is rejected, and the upper bound is
        // inclusive.
        if (v.isPresent() && (!(v.getAsDouble() > 0) || !(v.getAsDouble() <= max))) {
            throw new IllegalArgumentException(name + " muss größer als 0 und höchstens "
                    + max + " sein: " + v.getAsDouble());
        }
        return v;
    }
}
