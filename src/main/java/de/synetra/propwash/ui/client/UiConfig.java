package de.synetra.propwash.ui.client;

import de.synetra.propwash.config.JsonConfig;
import de.synetra.propwash.ui.SpeedUnit;
import de.synetra.propwash.ui.TuneKeys;
import de.synetra.propwash.ui.TuneParam;

import java.util.Map;
import java.util.TreeMap;

/**
 * UI-Einstellungen (Konfiguration "ui").
 */
public final class UiConfig {
    /**
     * Registers the "ui" config; validate runs on every loaded instance, so fields read through
     * get() are already repaired.
     */
    public static final JsonConfig<UiConfig> CONFIG =
            JsonConfig.create("ui", UiConfig.class, UiConfig::new, UiConfig::validate);

    public static UiConfig get() {
        return CONFIG.get();
    }

    public SpeedUnit speedUnit = SpeedUnit.KMH;
    /** true = neue Drohnen bekommen das gespeicherte Standard-Tune. */
    public boolean applyTemplateToNewDrones = true;
    /** Zuletzt gewählter Tab. */
    public String lastTab = "overview";
    /**
     * Globale Standard-Werte der Tune-Parameter (TuneKeys-Schlüssel → Wert).
     */
    public Map<String, Float> defaultTune = new TreeMap<>();

    /** Aktuelle Geschwindigkeitseinheit der Anzeige. */
    public static SpeedUnit speedUnit() {
        return CONFIG.get().speedUnit;
    }

    /**
     * Repairs a loaded config in place: a null unit or tab falls back to the field default, so
     * readers never see null there.
     */
    private static void validate(UiConfig c) {
        if (c.speedUnit == null) c.speedUnit = SpeedUnit.KMH;
        if (c.lastTab == null) c.lastTab = "overview";
        // Nur bekannte Parameter mit endlichen Werten, bereinigt und auf 256 Einträge begrenzt
        TreeMap<String, Float> clean = new TreeMap<>();
        // A null map ends up as an empty one. Once the limit is reached, further entries are
        // dropped in the source map's iteration order.
        if (c.defaultTune != null) c.defaultTune.forEach((k, v) -> {
            TuneParam p = k == null ? null : TuneKeys.param(k);
            if (p != null && v != null && Float.isFinite(v) && clean.size() < 256)
                clean.put(k, (float) p.sanitize(v));
        });
        // The filtered map is passed on, not assigned directly, so templateSafe gets the final say
        // over the stored template.
        c.defaultTune = TuneModel.templateSafe(clean);
    }
}
