package de.synetra.propwash.api.build;

import java.util.Locale;

/**
 * Übernehmbare Ebenen einer Import-Quelle. Einzelne Ebenen erlauben etwa, in einer
 * fertigen Drohne nur das Tuning zu übernehmen, ohne Teile, Farben oder den Namen
 * auszutauschen.
 */
public enum ImportLayer {
    /** Bauteile. */
    PARTS,
    /** Lackierung. */
    PAINT,
    /** Tuning-Werte. */
    TUNE,
    /** Drohnenname. */
    NAME;

    public String translationKey() {
        // The key comes from the constant name, e.g. TUNE gives propwash.api.import.layer.tune, so
        // renaming a constant changes its key.
        return "propwash.api.import.layer." + this.name().toLowerCase(Locale.ROOT);
    }
}
