package de.synetra.propwash.parts;

import java.util.ArrayList;
import java.util.List;

/**
 * Sammelt die Fehler und Warnungen beim Lesen einer Bauteil-Datei. Jede Meldung trägt den Pfad
 * des Feldes; die Zeilen für Logs und Ausnahmen nennen zusätzlich die Quelle.
 */
public final class PartDataProblems {
    private final String source;
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();

    public PartDataProblems(String source) {
        this.source = source;
    }

    /** Meldet einen Fehler am Feld {@code path} (leer für die ganze Datei). */
    public void error(String path, String message) {
        errors.add(entry(path, message));
    }

    /** Meldet eine Warnung am Feld {@code path} (leer für die ganze Datei). */
    public void warning(String path, String message) {
        warnings.add(entry(path, message));
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    /** Die Fehler ohne Quelle, etwa {@code "motor.kv: Pflichtfeld fehlt"}. */
    public List<String> errors() {
        return List.copyOf(errors);
    }

    /** Die Fehler mit Quelle, eine Zeile je Fehler. */
    public List<String> errorLines() {
        return lines(errors);
    }

    /** Die Warnungen mit Quelle, eine Zeile je Warnung. */
    public List<String> warningLines() {
        return lines(warnings);
    }

    private static String entry(String path, String message) {
        return path.isEmpty() ? message : path + ": " + message;
    }

    private List<String> lines(List<String> entries) {
        return entries.stream().map(e -> source + " – " + e).toList();
    }
}
