package de.synetra.propwash.audio.client;

import de.synetra.propwash.Constants;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gezählte, gedrosselte Fehlerberichte des Audio-Moduls: jede Fehlerart
 * (Ort plus Fehlerklasse) wird genau einmal geloggt, gezählt wird jeder Fehler.
 */
public final class AudioErrors {

    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger COUNT = new AtomicInteger();

    private AudioErrors() {}

    /** Zählt den Fehler und loggt die Klasse einmal. */
    public static void report(String where, Throwable fault) {
        // The count is raised before deduplication, so suppressed repeats are still counted.
        COUNT.incrementAndGet();
        // The key is place plus exception class. The same class at another place is logged again,
        // while other messages of the same class are not.
        String key = where + ':' + fault.getClass().getName();
        if (REPORTED.add(key)) {
            Constants.LOG.warn("Propwash-Audio: Fehler in {} (weitere gleichartige werden unterdrückt)",
                    where, fault);
        }
    }

    /** Einmal-Log für Betriebszustände, die kein Fehler sind. */
    public static void note(String key, String message) {
        // The "note:" prefix keeps note keys apart from error keys in the shared set.
        if (REPORTED.add("note:" + key)) {
            Constants.LOG.info("Propwash-Audio: {}", message);
        }
    }

    /** Bisher gezählte Fehler. */
    public static int count() {
        return COUNT.get();
    }
}
