package de.synetra.propwash.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-player counters of how often each hint has been shown, bounded in the
 * number of players, hints per player, count and key length.
 */
public final class HintMemory {
    public static final int MAX_PLAYERS = 32;
    public static final int MAX_HINTS = 64;
    public static final int MAX_COUNT = 1_000_000;
    public static final int MAX_KEY_LENGTH = 64;
    public static final long PULSE_MILLIS = 1400L;

    /** Stored state. Public fields keep the stored shape obvious. */
    public static final class Seen {
        public Map<String, Map<String, Integer>> players = new LinkedHashMap<>();
    }

    private HintMemory() {
    }

    /**
     * Drops invalid keys and counts, caps counts and hints per player, and
     * keeps only the most recently added players.
     */
    public static void sanitize(Seen seen) {
        Map<String, Map<String, Integer>> clean = new LinkedHashMap<>();
        // A null map becomes empty. Players with invalid keys or null hint maps are dropped.
        if (seen.players != null) {
            for (Map.Entry<String, Map<String, Integer>> player : seen.players.entrySet()) {
                if (!validKey(player.getKey()) || player.getValue() == null) {
                    continue;
                }
                Map<String, Integer> hints = new LinkedHashMap<>();
                for (Map.Entry<String, Integer> hint : player.getValue().entrySet()) {
                    // Keeps only the first MAX_HINTS valid entries in map order, so the hints
                    // added last are the ones dropped.
                    if (validKey(hint.getKey()) && hint.getValue() != null
                            && hint.getValue() > 0 && hints.size() < MAX_HINTS) {
                        hints.put(hint.getKey(), Math.min(hint.getValue(), MAX_COUNT));
                    }
                }
                clean.put(player.getKey(), hints);
            }
        }
        List<String> order = new ArrayList<>(clean.keySet());
        // Removes the oldest entries from the front: 35 players lose the first 3.
        for (int i = 0; i < order.size() - MAX_PLAYERS; i++) {
            clean.remove(order.get(i));
        }
        seen.players = clean;
    }

    private static boolean validKey(String key) {
        return key != null && !key.isEmpty() && key.length() <= MAX_KEY_LENGTH;
    }

    public static int count(Seen seen, String player, String hint) {
        Map<String, Integer> hints = seen.players.get(player);
        Integer count = hints == null ? null : hints.get(hint);
        // Stored negative counts read as 0.
        return count == null ? 0 : Math.max(0, count);
    }

    /** True while the hint has been shown fewer than {@code times} times. */
    public static boolean fresh(Seen seen, String player, String hint, int times) {
        return count(seen, player, hint) < times;
    }

    /**
     * Counts one showing of the hint. Returns false once the hint has been
     * shown {@code times} times or when the keys are invalid.
     */
    public static boolean shown(Seen seen, String player, String hint, int times) {
        int count = count(seen, player, hint);
        // Also refuses when times is 0 or less.
        if (count >= times) {
            return false;
        }
        return put(seen, player, hint, count + 1);
    }

    /** Marks the hint as fully seen by setting its count to {@code times}. */
    public static boolean learned(Seen seen, String player, String hint, int times) {
        // A hint already at or beyond times is left unchanged.
        if (count(seen, player, hint) >= times) {
            return false;
        }
        return put(seen, player, hint, times);
    }

    /** Removes the hint's counter; true if there was one. */
    public static boolean forget(Seen seen, String player, String hint) {
        Map<String, Integer> hints = seen.players.get(player);
        // Does not move the player to the most recent position.
        return hints != null && hints.remove(hint) != null;
    }

    private static boolean put(Seen seen, String player, String hint, int count) {
        if (!validKey(player) || !validKey(hint) || count <= 0) {
            return false;
        }
        // Re-insert the player so it becomes the most recent entry.
        Map<String, Integer> hints = seen.players.remove(player);
        if (hints == null) {
            hints = new LinkedHashMap<>();
        }
        hints.put(hint, Math.min(count, MAX_COUNT));
        seen.players.put(player, hints);
        // Sanitizing after every write keeps all bounds. Beyond MAX_PLAYERS, it evicts the player
        // written longest ago.
        sanitize(seen);
        Map<String, Integer> stored = seen.players.get(player);
        return stored != null && stored.containsKey(hint);
    }

    /**
     * A cosine pulse from 0 up to 1 and back to 0 over {@link #PULSE_MILLIS}.
     */
    public static float pulse(long millis) {
        // floorMod keeps negative times in range. At 700 ms the phase is 0.5, where the pulse
        // peaks at 1.
        double phase = Math.floorMod(millis, PULSE_MILLIS) / (double) PULSE_MILLIS;
        return (float) (0.5 - 0.5 * Math.cos(phase * 2.0 * Math.PI));
    }
}
