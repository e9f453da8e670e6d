package de.synetra.propwash.api.part;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.item.Rarity;

/**
 * Gemeinsame Basisdaten, die jede Baugruppen-Kategorie trägt.
 *
 * <p>Eigene Felder einer bestimmten Kategorie liegen dagegen im Definitionsprodukt der Kategorie.
 *
 * @param massGrams Masse in Gramm | positiv, endlich und höchstens 20000 g.
 * @param stackSize Maximale Stapelgröße (0 oder 1–99); 0 = Standard.
 * @param sortOrder Sortierposition (niedriger = zuerst).
 * @param creativeListed Ob das Teil im Kreativinventar erscheint.
 * @param durability Anfangshaltbarkeit (> 0 bis 100).
 * @param recycle Rückgewinnungsausstoß bei der Demontage; leer = kein Ergebnis.
 * @param visual Visuelle Hinweise.
 * @param rarity Anzeigeseltenheit; leer = nicht gesetzt.
 */
public record PartBasics(
        double massGrams,
        int stackSize,
        int sortOrder,
        boolean creativeListed,
        double durability,
        Optional<RecycleYield> recycle,
        PartVisual visual,
        Optional<Rarity> rarity
) {
    /** Standard-Sortierposition. */
    public static final int DEFAULT_SORT_ORDER = 1000;

    public PartBasics {
        // NaN passes both comparisons, so the isFinite check is what rejects it.
        if (!Double.isFinite(massGrams) || massGrams <= 0 || massGrams > 20000) {
            throw new IllegalArgumentException(
                    "Masse muss größer als 0 und höchstens 20000 g sein: " + massGrams);
        }
        // Zero is allowed and documented as the default stack size.
        if (stackSize < 0 || stackSize > 99) {
            throw new IllegalArgumentException("Stapelgröße muss zwischen 0 (Standard) und 99 liegen: " + stackSize);
        }
        if (!Double.isFinite(durability) || durability <= 0 || durability > 100) {
            throw new IllegalArgumentException("Haltbarkeit muss größer als 0 und höchstens 100 sein: " + durability);
        }
        // Nulls are normalised after the numeric checks, so every accessor returns a non-null
        // value.
        recycle = Objects.requireNonNullElse(recycle, Optional.empty());
        visual = Objects.requireNonNullElse(visual, PartVisual.NONE);
        rarity = Objects.requireNonNullElse(rarity, Optional.empty());
    }

    /** Komfort-Konstruktor ohne Seltenheitsangabe. */
    public PartBasics(double massGrams, int stackSize, int sortOrder, boolean creativeListed,
                      double durability, Optional<RecycleYield> recycle, PartVisual visual) {
        this(massGrams, stackSize, sortOrder, creativeListed, durability, recycle, visual, Optional.empty());
    }

    /** Basisdaten mit bloßer Masse, Standardsortierung und Haltbarkeit 1. */
    public static PartBasics of(double massGrams) {
        // Stack size 0 (the default), listed in the creative inventory, durability 1.0, with no
        // recycle yield, visual or rarity.
        return new PartBasics(massGrams, 0, DEFAULT_SORT_ORDER, true, 1.0,
                Optional.empty(), PartVisual.NONE, Optional.empty());
    }

    /** Setzt die Masse auf vorhandenen Basisdaten oder erzeugt neue. */
    public static PartBasics withMass(PartBasics base, double massGrams) {
        if (base == null) {
            // Without base data this falls back to of(), so all other fields get of()'s defaults.
            return of(massGrams);
        }
        return new PartBasics(massGrams, base.stackSize, base.sortOrder, base.creativeListed,
                base.durability, base.recycle, base.visual, base.rarity);
    }

    /** Setzt die maximale Stapelgröße (0 = Standard, höchstens 99). */
    public PartBasics withStackSize(int value) {
        // Every with-method builds a new record and re-runs all checks, so withStackSize(100)
        // throws.
        return new PartBasics(massGrams, value, sortOrder, creativeListed, durability,
                recycle, visual, rarity);
    }

    /** Setzt die Sortierposition. */
    public PartBasics withSortOrder(int value) {
        return new PartBasics(massGrams, stackSize, value, creativeListed, durability,
                recycle, visual, rarity);
    }

    /** Legt fest, ob das Teil im Kreativinventar erscheint. */
    public PartBasics withCreativeListed(boolean value) {
        return new PartBasics(massGrams, stackSize, sortOrder, value, durability,
                recycle, visual, rarity);
    }

    /** Setzt die Anfangshaltbarkeit. */
    public PartBasics withDurability(double value) {
        return new PartBasics(massGrams, stackSize, sortOrder, creativeListed, value,
                recycle, visual, rarity);
    }

    /** Setzt den Rückgewinnungsausstoß. */
    public PartBasics withRecycle(RecycleYield value) {
        // Optional.of throws on null, so this method cannot clear a recycle yield.
        return new PartBasics(massGrams, stackSize, sortOrder, creativeListed, durability,
                Optional.of(value), visual, rarity);
    }

    /** Setzt die visuellen Hinweise. */
    public PartBasics withVisual(PartVisual value) {
        return new PartBasics(massGrams, stackSize, sortOrder, creativeListed, durability,
                recycle, value, rarity);
    }

    /** Setzt die Anzeigeseltenheit. */
    public PartBasics withRarity(Rarity value) {
        // A null rarity throws here instead of being normalised to empty.
        return new PartBasics(massGrams, stackSize, sortOrder, creativeListed, durability,
                recycle, visual, Optional.of(Objects.requireNonNull(value, "rarity")));
    }
}
