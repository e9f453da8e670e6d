package de.synetra.propwash.parts;

import java.util.List;

/**
 * Bauteil-Daten ließen sich nicht lesen oder anmelden. Die Nachricht nennt jede Fehlerzeile.
 */
public final class PartDataException extends RuntimeException {
    public PartDataException(String message, List<String> problems) {
        super(message + ":\n  " + String.join("\n  ", problems));
    }
}
