package de.synetra.propwash.accessory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Begrenzt Zubehör-Tastendrücke je Spieler: ein Token-Vorrat, der mit der Spielzeit nachläuft.
 */
public final class ActionGate {
    /** Vorrat vor dem ersten Drücken. */
    public static final int BURST = 8;
    /** Nachschub je Sekunde (20 Ticks). */
    public static final int PER_SECOND = 20;

    /**
     * The map is only touched inside synchronized methods.
     */
    private final Map<UUID, Bucket> buckets = new HashMap<>();

    /** Verbraucht einen Token; false, wenn keiner übrig ist. */
    public synchronized boolean allow(UUID player, long tick) {
        // A player's first press starts from a full BURST of 8 tokens.
        Bucket bucket = buckets.computeIfAbsent(player,
                id -> new Bucket(BURST, tick));
        // Spielzeit zurückgesprungen: Vorrat wieder voll.
        if (tick < bucket.tick) {
            bucket.tokens = BURST;
            bucket.tick = tick;
        }
        // PER_SECOND / 20.0 gives 1 token per tick, capped at 8. For example, after draining all
        // 8, three ticks later 3 tokens are available again.
        bucket.tokens = Math.min((double) BURST,
                bucket.tokens + (tick - bucket.tick) * (PER_SECOND / 20.0));
        bucket.tick = tick;
        // A fractional remainder below 1 is refused and not consumed.
        if (bucket.tokens < 1.0) return false;
        bucket.tokens -= 1.0;
        return true;
    }

    public synchronized void forget(UUID player) {
        buckets.remove(player);
    }

    public synchronized void clear() {
        buckets.clear();
    }

    private static final class Bucket {
        private double tokens;
        private long tick;

        private Bucket(double tokens, long tick) {
            this.tokens = tokens;
            this.tick = tick;
        }
    }
}
