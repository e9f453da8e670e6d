/*
 * Reads the JSON files that ship with the mod for built-in parts and cell chemistries. Both
 * loaders follow the same path: the resource name is built from ROOT, the file is read as UTF-8
 * text, PartJson parses and decodes it, and findings are collected in one PartDataProblems. If any
 * step yields nothing, a PartDataException carries the collected error lines. Otherwise the
 * warnings are logged and the decoded value is returned under the identifier from
 * Constants.id(path).
 */
package de.synetra.propwash.build;

import com.google.gson.JsonObject;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.part.CellChemistry;
import de.synetra.propwash.api.part.PartDefinition;
import de.synetra.propwash.api.part.PartKind;
import de.synetra.propwash.parts.PartDataException;
import de.synetra.propwash.parts.PartDataProblems;
import de.synetra.propwash.parts.PartJson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.Identifier;

/**
 * Lädt die mitgelieferten Spielwerte aus
 * {@code data/propwash/propwash_parts/}: gleiches Format wie ein Datenpaket, mit
 * Kennungen aus {@link Constants#id(String)}.
 */
public final class BuiltinParts {
  /** Wurzel im Mod-Archiv. */
  public static final String ROOT = "data/propwash/propwash_parts/";

  private BuiltinParts() { }

  /**
   * For example, folder chemistry and path lipo give
   * data/propwash/propwash_parts/chemistry/lipo.json.
   */
  public static String resource(String folder, String path) {
    return ROOT + folder + "/" + path + ".json";
  }

  static <D extends PartDefinition> D load(PartKind kind, String path, Class<D> type) {
    Identifier id = Constants.id(path);
    String resource = resource(PartJson.folder(kind), path);
    PartDataProblems problems = new PartDataProblems(resource);
    JsonObject json = PartJson.parse(read(resource), problems);
    PartDefinition definition = json == null ? null : PartJson.decode(kind, id, json, problems);
    // A decoded definition of a different kind also counts as a failure, which guarantees that the
    // cast below succeeds.
    if (definition == null || !type.isInstance(definition)) {
      throw new PartDataException("Eingebautes Bauteil " + id + " ist fehlerhaft", problems.errorLines());
    }
    // Warnings are logged only on success; on failure only the error lines travel with the
    // exception.
    warn(problems);
    return type.cast(definition);
  }

  static CellChemistry chemistry(String path) {
    Identifier id = Constants.id(path);
    String resource = resource("chemistry", path);
    PartDataProblems problems = new PartDataProblems(resource);
    JsonObject json = PartJson.parse(read(resource), problems);
    CellChemistry chemistry = json == null ? null : PartJson.decodeChemistry(id, json, problems);
    if (chemistry == null) {
      throw new PartDataException("Eingebaute Zellchemie " + id + " ist fehlerhaft", problems.errorLines());
    }
    warn(problems);
    return chemistry;
  }

  private static void warn(PartDataProblems problems) {
    for (String warning : problems.warningLines()) {
      Constants.LOG.warn("Propwash-Bauteildaten: {}", warning);
    }
  }

  private static String read(String resource) {
    // With the leading slash, the class resolves the name from the classpath root; the class
    // loader fallback takes the name without a slash and may itself be null.
    InputStream in = BuiltinParts.class.getResourceAsStream("/" + resource);
    if (in == null) {
      ClassLoader loader = BuiltinParts.class.getClassLoader();
      in = loader == null ? null : loader.getResourceAsStream(resource);
    }
    if (in == null) {
      throw new IllegalStateException(
          "Eingebaute Bauteil-Datei fehlt: " + resource + " (Mod-Datei unvollständig)");
    }
    // The try block closes the stream on every path and turns a read failure into an
    // IllegalStateException naming the resource.
    try (InputStream stream = in) {
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException("Eingebaute Bauteil-Datei nicht lesbar: " + resource, e);
    }
  }
}
