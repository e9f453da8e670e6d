package de.synetra.propwash.api.part;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * Motor-Kategorie mit KV-Wert, Statorgröße, elektrischen Grenzwerten und Thermalwerten.
 *
 * <p>Ohne explizite Statormaße werden sie aus dem Bezeichnungscode abgeleitet (zwei Ziffern Ø,
 * restliche Ziffern Höhe, etwa „2207" → 22 × 7 mm); nicht lesbare Codes ergeben 22 × 7 mm.
 *
 * @param id Bezeichner.
 * @param basics Gemeinsame Basisdaten.
 * @param statorLabel Bezeichnungscode (1–16 Zeichen).
 * @param statorDiameterMm Statordurchmesser in mm (3–120).
 * @param statorHeightMm Stapelhöhe in mm (0,5–60).
 * @param kv Umdrehungen pro Minute und Volt (50–100000).
 * @param mount Motorhalterungs-Kennung.
 * @param maxCurrentAmps Dauerstromgrenze (0–500 A).
 * @param resistanceOhm Wicklungswiderstand (0–10 Ω).
 * @param minCells Mindestzellzahl (≥ 1).
 * @param maxCells Höchstzellzahl (≤ 16, ≥ minCells).
 * @param propMount Propeller-Halterungs-Kennung.
 * @param thermal Temperatur- und Verschleißmodell.
 */
public record MotorDefinition(
        Identifier id,
        PartBasics basics,
        String statorLabel,
        double statorDiameterMm,
        double statorHeightMm,
        int kv,
        Identifier mount,
        double maxCurrentAmps,
        double resistanceOhm,
        int minCells,
        int maxCells,
        Identifier propMount,
        MotorThermal thermal
) implements PartDefinition {

    /**
     * Defaults are filled in before validation. A null propMount becomes the universal prop mount
     * and a null thermal becomes MotorThermal.DEFAULT. id, basics and mount must not be null.
     */
    public MotorDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(basics, "basics");
        Objects.requireNonNull(mount, "mount");
        propMount = Objects.requireNonNullElse(propMount, Mounts.PROP_UNIVERSAL);
        thermal = Objects.requireNonNullElse(thermal, MotorThermal.DEFAULT);
        // The label is required even when explicit stator sizes are given. A blank label or one
        // longer than 16 characters is rejected.
        if (statorLabel == null || statorLabel.isBlank() || statorLabel.length() > 16) {
            throw new IllegalArgumentException(id + ": Stator-Bezeichnung fehlt oder ist zu lang");
        }
        // The checks are written in negated form so that NaN, which fails every comparison, is
        // rejected as well.
        if (!(statorDiameterMm >= 3 && statorDiameterMm <= 120
                && statorHeightMm >= 0.5 && statorHeightMm <= 60)) {
            throw new IllegalArgumentException(
                    id + ": Statormaße ungültig: " + statorDiameterMm + " × " + statorHeightMm + " mm");
        }
        if (kv < 50 || kv > 100_000) {
            throw new IllegalArgumentException(id + ": KV muss zwischen 50 und 100000 liegen: " + kv);
        }
        // Current and resistance must be strictly positive. Resistance must also stay strictly
        // below 10.
        if (!(maxCurrentAmps > 0 && maxCurrentAmps <= 500)) {
            throw new IllegalArgumentException(id + ": Höchststrom ungültig: " + maxCurrentAmps);
        }
        if (!(resistanceOhm > 0 && resistanceOhm < 10)) {
            throw new IllegalArgumentException(id + ": Wicklungswiderstand ungültig: " + resistanceOhm);
        }
        // The cell range is inclusive, e.g. 4–6. A minCells equal to maxCells allows exactly one
        // cell count.
        if (minCells < 1 || maxCells < minCells || maxCells > 16) {
            throw new IllegalArgumentException(
                    id + ": Zellbereich ungültig: " + minCells + "–" + maxCells);
        }
    }

    /** {@inheritDoc} */
    @Override
    public PartKind kind() {
        return PartKind.MOTOR;
    }

    /** Leitet Ø und Stapelhöhe aus dem Bezeichnungscode ab | Fallback 22/7. */
    public static double[] parseStatorLabel(String label) {
        // A label shorter than three characters cannot hold a two-digit diameter plus a height, so
        // it falls back to 22 × 7.
        if (label == null || label.length() < 3) {
            return new double[]{22, 7};
        }
        try {
            // The first two characters are the diameter and the rest is the height. "2207" gives
            // 22 and 7, "1404" gives 14 and 4, and "22075" gives 22 and 75.
            double diameter = Double.parseDouble(label.substring(0, 2));
            double height = Double.parseDouble(label.substring(2));
            // parseDouble also accepts "NaN" and "Infinity", so both values are checked here. The
            // result still goes through the constructor's range checks.
            if (diameter > 0 && height > 0 && Double.isFinite(diameter) && Double.isFinite(height)) {
                return new double[]{diameter, height};
            }
        } catch (NumberFormatException ignored) {
            // unbekanntes Nummerierungsformat | Standard 22/7
        }
        return new double[]{22, 7};
    }

    /** Startet einen neuen Builder für {@code id}. */
    public static Builder builder(Identifier id) {
        return new Builder(id);
    }

    /** Builder für {@link MotorDefinition}. */
    public static final class Builder {
        private final Identifier id;
        private PartBasics basics;
        private String statorLabel;
        /**
         * -1 marks an unset field, and build() treats any negative value as missing.
         */
        private double statorDiameterMm = -1;
        private double statorHeightMm = -1;
        private int kv = -1;
        private Identifier mount;
        private double maxCurrentAmps = -1;
        private double resistanceOhm = -1;
        private int minCells = -1;
        private int maxCells = -1;
        private Identifier propMount = Mounts.PROP_UNIVERSAL;
        private MotorThermal thermal = MotorThermal.DEFAULT;

        private Builder(Identifier id) {
            this.id = Objects.requireNonNull(id, "id");
        }

        /** Setzt die Basisdaten. */
        public Builder basics(PartBasics value) {
            this.basics = value;
            return this;
        }

        /** Shortcut für {@link #basics} mit bloßer Masse. */
        public Builder mass(double grams) {
            // This keeps the other basics fields if basics were set earlier. Calling basics()
            // afterwards replaces the mass again.
            this.basics = PartBasics.withMass(basics, grams);
            return this;
        }

        /** Setzt den Bezeichnungscode | daraus werden fehlende Maße abgeleitet. */
        public Builder stator(String label) {
            this.statorLabel = label;
            return this;
        }

        /** Überschreibt die abgeleiteten Statormaße manuell. */
        public Builder statorSize(double diameterMm, double heightMm) {
            this.statorDiameterMm = diameterMm;
            this.statorHeightMm = heightMm;
            return this;
        }

        /** Setzt den KV-Wert. */
        public Builder kv(int value) {
            this.kv = value;
            return this;
        }

        /** Setzt die Motorhalterung. */
        public Builder mount(Identifier value) {
            this.mount = value;
            return this;
        }

        /** Setzt den Dauerstrom-Grenzwert. */
        public Builder maxCurrent(double amps) {
            this.maxCurrentAmps = amps;
            return this;
        }

        /** Setzt den Wicklungswiderstand. */
        public Builder resistance(double ohm) {
            this.resistanceOhm = ohm;
            return this;
        }

        /** Setzt den erlaubten Zellbereich. */
        public Builder cells(int min, int max) {
            this.minCells = min;
            this.maxCells = max;
            return this;
        }

        /** Setzt die Propeller-Halterung. */
        public Builder propMount(Identifier value) {
            this.propMount = value;
            return this;
        }

        /** Setzt das Temperaturmodell. */
        public Builder thermal(MotorThermal value) {
            this.thermal = value;
            return this;
        }

        /** Baut die Definition | invariantenprüfend. */
        public MotorDefinition build() {
            // This only rejects unset (null or negative) fields. Range limits are left to the
            // record constructor.
            if (basics == null || statorLabel == null || kv < 0 || mount == null
                    || maxCurrentAmps < 0 || resistanceOhm < 0 || minCells < 0) {
                throw new IllegalArgumentException(
                        id + ": Masse, Stator, KV, Halterung, Höchststrom, Widerstand und Zellbereich sind Pflicht");
            }
            double d = statorDiameterMm;
            double h = statorHeightMm;
            // A negative size means no explicit size was given, so both values are taken from the
            // label. Explicit sizes always win over the label.
            if (d < 0 || h < 0) {
                double[] parsed = parseStatorLabel(statorLabel);
                d = parsed[0];
                h = parsed[1];
            }
            return new MotorDefinition(id, basics, statorLabel, d, h, kv, mount, maxCurrentAmps,
                    resistanceOhm, minCells, maxCells, propMount, thermal);
        }
    }
}
