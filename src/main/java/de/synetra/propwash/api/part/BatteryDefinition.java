/*
 * Describes a battery pack and validates cell count, capacity, per-cell resistance, C rating and
 * connector length in the compact constructor. It offers a continuous-current limit derived from C
 * rating and capacity. The builder marks the required numbers with -1, rejects any that are still
 * unset in build(), and leaves the real range checks to the constructor.
 */
package de.synetra.propwash.api.part;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Akku (LiPo/LiHV/Li-Ion).
 *
 * @param id                Schlüssel
 * @param basics            Grunddaten des Teils
 * @param cells             Zellzahl S (1–12)
 * @param capacityMah       Kapazität in mAh (50–50000)
 * @param cellResistanceOhm Innenwiderstand je Zelle in Ohm (0–1)
 * @param cRating           C-Rate 1–300: Dauer-Stromgrenze = C × Kapazität
 * @param chemistry         Schlüssel der Zellchemie
 * @param packSize          Paketmaße; leer = unvermessen
 * @param connector         Stecker-Bezeichnung (z. B. "xt60"), höchstens 16
 *                          Zeichen; leer = unbekannt
 */
public record BatteryDefinition(
        Identifier id,
        PartBasics basics,
        int cells,
        int capacityMah,
        double cellResistanceOhm,
        int cRating,
        Identifier chemistry,
        Optional<PackSize> packSize,
        String connector) implements PartDefinition {

    /**
     * Upper bound used by the cell-count check in the constructor.
     */
    public static final int MAX_CELLS = 12;

    /** Schlüssel der LiPo-Chemie; Default des Builders. */
    public static final Identifier LIPO = Identifier.fromNamespaceAndPath("propwash", "lipo");

    /** Schlüssel der LiHV-Chemie. */
    public static final Identifier LIHV = Identifier.fromNamespaceAndPath("propwash", "lihv");

    /** Schlüssel der Li-Ion-Chemie. */
    public static final Identifier LION = Identifier.fromNamespaceAndPath("propwash", "lion");

    /**
     * Null packSize becomes empty and a null connector becomes "", so the accessors never return
     * null for these fields.
     */
    public BatteryDefinition {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(basics, "basics");
        Objects.requireNonNull(chemistry, "chemistry");
        packSize = Objects.requireNonNullElse(packSize, Optional.<PackSize>empty());
        connector = Objects.requireNonNullElse(connector, "");
        if (cells < 1 || cells > MAX_CELLS) {
            throw new IllegalArgumentException(id + ": Zellzahl muss zwischen 1 und " + MAX_CELLS + " liegen: " + cells);
        }
        if (capacityMah < 50 || capacityMah > 50000) {
            throw new IllegalArgumentException(id + ": Kapazität muss zwischen 50 und 50000 mAh liegen: " + capacityMah);
        }
        // Resistance must be strictly between 0 and 1 ohm, so exactly 0 is rejected. Negated so
        // that NaN also fails.
        if (!(cellResistanceOhm > 0.0 && cellResistanceOhm < 1.0)) {
            throw new IllegalArgumentException(id + ": Innenwiderstand je Zelle ungültig: " + cellResistanceOhm);
        }
        if (cRating < 1 || cRating > 300) {
            throw new IllegalArgumentException(id + ": C-Rate muss zwischen 1 und 300 liegen: " + cRating);
        }
        // Checked after the null replacement, so connector is never null here.
        if (connector.length() > 16) {
            throw new IllegalArgumentException(id + ": Stecker-Bezeichnung zu lang");
        }
    }

    @Override
    public PartKind kind() {
        return PartKind.BATTERY;
    }

    /** Maximaler Dauer-Entladestrom in Ampere (C-Rate × Kapazität). */
    public double maxContinuousCurrent() {
        // Multiplies in int and then divides as double. For example, 100 × 1500 mAh / 1000.0 =
        // 150.0 A. The largest allowed product, 300 × 50000 = 15,000,000, fits in an int.
        return this.cRating * this.capacityMah / 1000.0;
    }

    /** Builder – die Pflichtfelder sind nicht vorbelegt. */
    public static Builder builder(final Identifier id) {
        return new Builder(id);
    }

    public static final class Builder {
        private final Identifier id;
        private PartBasics basics;
        /**
         * -1 marks "not set" for the required numbers; build() detects these with a < 0 test.
         */
        private int cells = -1;
        private int capacityMah = -1;
        private double cellResistanceOhm = -1.0;
        private int cRating = -1;
        /**
         * Chemistry defaults to the LiPo key, so callers only set it for other chemistries.
         */
        private Identifier chemistry = LIPO;
        private Optional<PackSize> packSize = Optional.empty();
        private String connector = "";

        private Builder(final Identifier id) {
            this.id = Objects.requireNonNull(id, "id");
        }

        public Builder basics(final PartBasics value) { this.basics = value; return this; }
        public Builder mass(final double grams) { this.basics = PartBasics.withMass(this.basics, grams); return this; }
        public Builder cells(final int value) { this.cells = value; return this; }
        public Builder capacity(final int mah) { this.capacityMah = mah; return this; }
        public Builder cellResistance(final double ohm) { this.cellResistanceOhm = ohm; return this; }
        public Builder cRating(final int value) { this.cRating = value; return this; }
        public Builder chemistry(final Identifier value) { this.chemistry = value; return this; }
        public Builder packSize(final PackSize value) { this.packSize = Optional.of(value); return this; }
        public Builder connector(final String value) { this.connector = value; return this; }

        public BatteryDefinition build() {
            // Catches only unset or negative values. A value of 0 passes here and is then rejected
            // by the constructor's range checks.
            if (this.basics == null || this.cells < 0 || this.capacityMah < 0
                    || this.cellResistanceOhm < 0 || this.cRating < 0) {
                throw new IllegalArgumentException(this.id + ": Masse, Zellzahl, Kapazität, Innenwiderstand"
                        + " und C-Rate sind Pflicht");
            }
            return new BatteryDefinition(this.id, this.basics, this.cells, this.capacityMah,
                    this.cellResistanceOhm, this.cRating, this.chemistry, this.packSize, this.connector);
        }
    }
}
