package de.synetra.propwash.race;

/** Lap-count rules shared by courses and pilots. */
public final class CourseLaps {
    /** Stored sentinel: the course follows the pilot's own last-picked default. */
    public static final int UNSET = -1;
    /** Explicit value: endless laps. */
    public static final int ENDLESS = 0;
    public static final int MAX = 99;
    /** Per-pilot default before anyone has picked one here and the course is unset. */
    public static final int FALLBACK = 3;

    private CourseLaps() {
    }

    /**
     * 0 (endless) counts as set; only negatives are unset.
     */
    public static boolean set(int laps) {
        return laps >= 0;
    }

    public static int clamp(int laps) {
        // For example, -5 becomes 0 and 120 becomes 99. Unlike stored(), a negative value turns
        // into endless, not UNSET.
        return Math.max(0, Math.min(MAX, laps));
    }

    /** Clamp for storage: negatives become {@code UNSET}, the rest is capped at {@code MAX}. */
    public static int stored(int laps) {
        return laps < 0 ? UNSET : Math.min(MAX, laps);
    }

    /** The number a run actually lives by: a course's own value wins, else the pilot's default. */
    public static int resolve(int course, int playerDefault) {
        // For example, course -1 with default 7 gives 7, and course 150 gives 99.
        return set(course) ? Math.min(MAX, course) : clamp(playerDefault);
    }

    /** Endless courses may finish at any time, finite ones once every lap is flown. */
    public static boolean finishAllowed(int total, int flown) {
        // A total of 0 or below may always finish; a total of 3 finishes once 3 laps are flown.
        return total <= 0 || flown >= Math.min(MAX, total);
    }

    public static int step(int laps, int delta) {
        // Moves by at most one whatever the size of delta, e.g. step(99, 5) = 99 and step(-1, -1)
        // = 0.
        return clamp(clamp(laps) + Integer.signum(delta));
    }
}
