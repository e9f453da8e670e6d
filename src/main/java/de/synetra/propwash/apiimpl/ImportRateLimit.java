package de.synetra.propwash.apiimpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Gleitende Ratenbegrenzung für Import-Anfragen pro Spieler: höchstens {@code limit} Anfragen
 * in einem Fenster von {@code window} Ticks.
 */
public final class ImportRateLimit {

    /** Standardzahl erlaubter Anfragen pro Fenster. */
    public static final int REQUESTS_PER_WINDOW = 2;
    /** Standardfenster in Ticks (20 Ticks = 1 Sekunde). */
    public static final long WINDOW_TICKS = 20L;

    /** Ab dieser Zahl verfolgter Spieler werden abgelaufene Einträge entfernt. */
    private static final int PRUNE_THRESHOLD = 64;

    private final int limit;
    private final long window;
    /** Zeitpunkte der letzten Anfragen je Spieler. */
    private final Map<UUID, long[]> recent = new HashMap<>();

    public ImportRateLimit() {
        this(REQUESTS_PER_WINDOW, WINDOW_TICKS);
    }

    public ImportRateLimit(int limit, long windowTicks) {
        // A limit or window below 1 is rejected here.
        if (limit < 1 || windowTicks < 1) {
            throw new IllegalArgumentException("Ratenbegrenzung braucht mindestens eine Anfrage und einen Tick");
        }
        this.limit = limit;
        this.window = windowTicks;
    }

    /**
     * Ob der Spieler jetzt eine Anfrage stellen darf; wenn ja, wird sie gezählt.
     *
     * @param tick aktueller Server-Tick
     */
    public synchronized boolean tryAcquire(UUID player, long tick) {
        // Pruning happens only above the threshold, so small servers never pay for the scan.
        if (recent.size() > PRUNE_THRESHOLD) {
            prune(tick);
        }
        // Each player has one slot per allowed request, holding the tick of that admission.
        long[] times = recent.computeIfAbsent(player, p -> newSlots(limit));
        // Der älteste Platz entscheidet und wird bei Erfolg überschrieben
        int oldest = 0;
        for (int i = 1; i < times.length; i++) {
            if (times[i] < times[oldest]) {
                oldest = i;
            }
        }
        // With limit 2 and window 20, requests at ticks 0 and 5 pass. At tick 10 the oldest slot
        // is 0 and 10 − 0 < 20, so it is refused. Tick 20 passes and overwrites 0.
        if (tick - times[oldest] < window) {
            return false;
        }
        times[oldest] = tick;
        return true;
    }

    /** Vergisst die Anfragen des Spielers. */
    public synchronized void forget(UUID player) {
        recent.remove(player);
    }

    /** Zahl der verfolgten Spieler. */
    public synchronized int tracked() {
        return recent.size();
    }

    private void prune(long tick) {
        recent.values().removeIf(times -> {
            long newest = Long.MIN_VALUE;
            for (long t : times) {
                newest = Math.max(newest, t);
            }
            // An entry is dropped only when even its newest request has left the window, so no
            // slot could still refuse.
            return tick - newest >= window;
        });
    }

    /** Leere Plätze liegen weit genug zurück, dass die ersten Anfragen sofort erlaubt sind. */
    private static long[] newSlots(int limit) {
        long[] slots = new long[limit];
        // This uses half of MIN_VALUE so that tick − slot cannot overflow for non-negative ticks.
        // With MIN_VALUE itself, any positive tick would wrap negative and refuse the first
        // request.
        Arrays.fill(slots, Long.MIN_VALUE / 2);
        return slots;
    }
}
