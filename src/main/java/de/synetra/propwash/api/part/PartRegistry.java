package de.synetra.propwash.api.part;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Registry der Flugteile — kategorie- und chemiespezifische Definitionen über Kennung abrufbar.
 */
public interface PartRegistry {

    // -- Bootstrap ------------------------------------------------------------------------

    /**
     * Registriert eine Teildefinition.
     *
     * @param definition Neue Definition.
     * @return Die registrierte Definition.
     */
    <D extends PartDefinition> D register(D definition);

    /**
     * Registriert eine Chemie.
     *
     * @param chemistry Neue Chemie.
     * @return Die registrierte Chemie.
     */
    CellChemistry registerChemistry(CellChemistry chemistry);

    /**
     * Lädt alle Bundles aus einem Wurzelverzeichnis.
     *
     * @param resourceRoot Wurzel einer Datenquelle.
     * @return Anzahl geladener Definitionen.
     */
    int loadBundled(String resourceRoot);

    // -- Abruf ----------------------------------------------------------------------------

    /**
     * Eintrag über Kennung (irgendeine Kategorie).
     *
     * @param id Bezeichner.
     * @return Definition oder leer.
     */
    Optional<PartDefinition> get(Identifier id);

    /**
     * Eintrag über Kennung und erwarteten Typ.
     *
     * @param type Erwarteter Typ.
     * @param id   Bezeichner.
     * @return Definition oder leer.
     */
    <D extends PartDefinition> Optional<D> get(Class<D> type, Identifier id);

    /** Alle Einträge. */
    List<PartDefinition> all();

    /** Alle Einträge einer Kategorie. */
    List<PartDefinition> all(PartKind kind);

    /** Chemie über Kennung. */
    Optional<CellChemistry> chemistry(Identifier id);

    /** Alle Chemien. */
    List<CellChemistry> chemistries();

    /** Ob die Kennung zum Einbau gehört. */
    boolean isBuiltin(Identifier id);

    /** Ob die Registry eingefroren ist. */
    boolean isFrozen();

    /**
     * Fingerabdruck des Inhalts.
     *
     * @return Fingerabdruck als Text.
     */
    String fingerprint();

    // -- Komfort -----------------------------------------------------------------------------

    /** Schreibt eine Teildefinition als JSON. */
    default JsonObject toJson(PartDefinition definition) {
        // The default throws UnsupportedOperationException. JSON writing works only where an
        // implementation overrides this method and the chemistry variant below.
        throw new UnsupportedOperationException("toJson");
    }

    /** Schreibt eine Chemie als JSON. */
    default JsonObject toJson(CellChemistry chemistry) {
        throw new UnsupportedOperationException("toJson");
    }

    /** Liest ein einzelnes JSON-Objekt in die typisierte Definition. */
    default PartDefinition fromJson(PartKind kind, Identifier id, JsonObject json) {
        // Reading also throws by default, so callers must expect UnsupportedOperationException
        // unless the implementation overrides it. The same holds for chemistryFromJson.
        throw new UnsupportedOperationException("fromJson");
    }

    /** Liest ein einzelnes JSON-Objekt als Chemie. */
    default CellChemistry chemistryFromJson(Identifier id, JsonObject json) {
        throw new UnsupportedOperationException("chemistryFromJson");
    }
}
