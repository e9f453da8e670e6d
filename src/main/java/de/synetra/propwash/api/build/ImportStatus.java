package de.synetra.propwash.api.build;

import java.util.Locale;

/** Ergebnis des Versuchs, eine Drohnenquelle zu übernehmen. */
public enum ImportStatus {
    /** Übernommen oder neu erzeugt. */
    APPLIED,
    /** Das gewählte Ziel enthielt bereits exakt diese Daten. */
    UNCHANGED,
    /** Die Quelle enthält mindestens ein unbekanntes Bauteil. */
    UNKNOWN_PARTS,
    /** Der Spieler besitzt mindestens ein erforderliches Bauteil nicht. */
    MISSING_PARTS,
    /** Es fehlen Farbstoffe; die Fehlmengen stehen in {@code missingDyes}. */
    MISSING_DYES,
    /** Kein passendes Ziel vorhanden. */
    NO_TARGET,
    /** Der Import ist nicht erlaubt. */
    NOT_ALLOWED,
    /** Die Quelle enthält ungültige oder unzulässige Daten. */
    INVALID,
    /** Das Ziel ist gerade beschäftigt. */
    BUSY;

    /** {@link #APPLIED} und {@link #UNCHANGED} gelten als Erfolg; Details stehen in {@link ImportResult}. */
    public boolean success() {
        // UNCHANGED also counts as success. Callers that need to know whether anything changed
        // must check APPLIED.
        return this == APPLIED || this == UNCHANGED;
    }

    public String translationKey() {
        // Example: MISSING_DYES gives propwash.api.import.missing_dyes.
        return "propwash.api.import." + this.name().toLowerCase(Locale.ROOT);
    }
}
