/*
 * Keeps one settings object per name in memory and mirrors it to a JSON file under the platform
 * config directory. load reads the file and may migrate it. It falls back to defaults when the
 * file is absent, empty or unparsable, validates the result and writes it back. set validates and
 * saves a new value. save writes to a temporary sibling and then moves it over the real file. read
 * holds the parse-and-migrate step apart from any file access.
 */
package de.synetra.propwash.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.Services;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Generische JSON-Konfiguration: {@code config/propwash/<name>.json},
 * feldweise über Gson. Validierung beim Laden, atomares Schreiben beim Speichern, sauberer
 * Fallback auf Standardwerte bei beschädigten Dateien — eine defekte Einstellung darf den
 * Spielstart nicht verhindern.
 *
 * <p>{@link #read(Reader, Class, Consumer)} ist die reine Kernfunktion (ohne Dateisystem) und
 * damit unter Unit-Tests nutzbar.
 */
public final class JsonConfig<T> {
    /**
     * Output is indented and unescaped, and null fields are kept, so a saved file lists every
     * field, including null ones.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .serializeNulls()
            .create();

    private final String name;
    private final Class<T> type;
    private final Supplier<T> defaults;
    private final Consumer<T> validator;
    private final @Nullable Consumer<JsonObject> migration;

    private T value;
    private boolean loaded;

    private JsonConfig(final String name, final Class<T> type, final Supplier<T> defaults,
                       final Consumer<T> validator, final @Nullable Consumer<JsonObject> migration) {
        // The name becomes part of a file path, so only lowercase letters, digits, underscore and
        // hyphen pass. For example, "drone-ui" is accepted, while "Drone UI" or "../x" throws.
        if (!name.matches("[a-z0-9_\\-]+")) {
            throw new IllegalArgumentException("Ungültiger Config-Name: " + name);
        }
        this.name = name;
        this.type = type;
        this.defaults = defaults;
        this.validator = validator;
        this.migration = migration;
        // Holds defaults until load or set runs, so get returns a usable value even before
        // loading.
        this.value = defaults.get();
    }

    public static <T> JsonConfig<T> create(final String name, final Class<T> type, final Supplier<T> defaults) {
        return new JsonConfig<>(name, type, defaults, v -> {}, null);
    }

    public static <T> JsonConfig<T> create(final String name, final Class<T> type, final Supplier<T> defaults,
                                           final Consumer<T> validator) {
        return new JsonConfig<>(name, type, defaults, validator, null);
    }

    public static <T> JsonConfig<T> create(final String name, final Class<T> type, final Supplier<T> defaults,
                                           final Consumer<T> validator, final Consumer<JsonObject> migration) {
        return new JsonConfig<>(name, type, defaults, validator, migration);
    }

    /**
     * Liest eine Konfiguration aus einem Reader — ohne Dateisystemzugriff, {@code null} bei
     * leerem Inhalt. Die Migration läuft auf dem JSON-Baum, bevor Gson ihn bindet, und darf
     * Felder frei umbauen.
     */
    public static <T> @Nullable T read(final Reader reader, final Class<T> type,
                                       final @Nullable Consumer<JsonObject> migration) {
        // Without a migration, Gson reads the stream directly. With one, the whole tree is parsed
        // first so the callback can edit it. A root that is not an object, such as an array or
        // JSON null, skips the migration.
        if (migration == null) {
            return GSON.fromJson(reader, type);
        }
        final JsonElement json = JsonParser.parseReader(reader);
        if (json.isJsonObject()) {
            migration.accept(json.getAsJsonObject());
        }
        return GSON.fromJson(json, type);
    }

    public Path path() {
        return Services.PLATFORM.getConfigDir().resolve("propwash").resolve(name + ".json");
    }

    public T get() {
        return value;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Lädt von der Platte (validiert) und schreibt das Ergebnis — inklusive Migration — zurück. */
    public T load() {
        final Path path = path();
        T loadedValue = null;
        // A missing file is not an error: the value falls back to defaults, and the save below
        // creates the file.
        if (Files.isRegularFile(path)) {
            try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                loadedValue = read(reader, type, migration);
            } catch (JsonParseException | NumberFormatException | IOException e) {
                // Gson's number adapters throw NumberFormatException unwrapped for a wrong-typed value.
                Constants.LOG.error("Config {} ist beschädigt, verwende Standardwerte: {}", path, e.toString());
                // The unreadable file is renamed to name.json.broken, replacing any earlier one,
                // so the save below does not overwrite what the user had written.
                moveBroken(path);
            }
        }
        if (loadedValue == null) {
            // Defaults also cover a parse result of null, for example from empty content.
            loadedValue = Objects.requireNonNull(defaults.get(), "defaults");
        }
        // Defaults are validated too, and this happens before value and loaded are updated.
        validator.accept(loadedValue);
        value = loadedValue;
        loaded = true;
        // Always writes back, so migrated or validator-adjusted values reach the disk and a
        // missing file is created.
        save();
        return loadedValue;
    }

    /** Beschreibt den Wert programmatisch (validiert) und persistiert ihn. */
    public void set(final T newValue) {
        // The validator runs before the value is replaced, so a validator that throws leaves both
        // the old value and the file untouched.
        validator.accept(newValue);
        value = newValue;
        save();
    }

    /** Schreibt den aktuellen Wert atomar auf die Platte. */
    public void save() {
        final Path path = path();
        try {
            Files.createDirectories(path.getParent());
            // Writing to name.json.tmp first means a crash during the write leaves the previous
            // file whole.
            final Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            try (Writer w = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
                GSON.toJson(value, type, w);
                w.write('\n');
            }
            try {
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Fallback for file systems without atomic rename, keeping the replace semantics.
                Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Failures are only logged. The in-memory value stays current even when the disk copy
            // is stale.
            Constants.LOG.error("Config {} konnte nicht gespeichert werden", path, e);
        }
    }

    private void moveBroken(final Path path) {
        try {
            Files.move(path, path.resolveSibling(path.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Constants.LOG.error("Beschädigte Config {} konnte nicht verschoben werden", path, e);
        }
    }

    @Override
    public String toString() {
        return "JsonConfig[" + name + "]";
    }
}
