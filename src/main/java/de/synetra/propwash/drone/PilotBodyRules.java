package de.synetra.propwash.drone;

/**
 * Rules for the pilot's own body while flying a drone: what to do after the body dies, when
 * to leave after a death, whether damage is shielded, and whether piloting may start.
 *
 * <p>Pure (status in, verdict out), so each rule is testable on its own.
 */
public final class PilotBodyRules {

    /** Chunk radius kept loaded around the pilot's body. */
    public static final int LOADED_RADIUS = 1;

    /** Ticks after a recorded death during which the verdict waits. */
    public static final int DEATH_GRACE_TICKS = 20;

    /** Marker for "no death recorded" in {@link #afterDeath}. */
    public static final long NOT_DEAD = Long.MIN_VALUE;

    /** Consecutive frames the body must read dead before leaving. */
    public static final int DOWN_FRAMES = 3;

    /** Time the body may read dead before leaving regardless of the frame count. */
    public static final long DOWN_MAX_NANOS = 400_000_000L;

    private PilotBodyRules() {
    }

    /** What to do about the pilot's body after a possible death. */
    public enum AfterDeath {
        /** No death recorded and the body is alive: keep piloting. */
        KEEP,
        /** The body is dead, with no death recorded or within the grace window: wait. */
        WAIT,
        /** The body is alive again after a recorded death, or the grace ran out: release. */
        RELEASE
    }

    /**
     * The verdict for the pilot's body.
     *
     * @param deathAlive  is the body currently alive
     * @param deathTime   game time of the recorded death, or {@link #NOT_DEAD}
     * @param gameTime    now, for the grace window
     */
    public static AfterDeath afterDeath(boolean deathAlive, long deathTime, long gameTime) {
        // A body that reads dead with no recorded death waits rather than releasing.
        if (deathTime == NOT_DEAD) {
            return deathAlive ? AfterDeath.KEEP : AfterDeath.WAIT;
        }
        // A body alive again after a recorded death releases at once, without waiting out the
        // grace.
        if (deathAlive) {
            return AfterDeath.RELEASE;
        }
        // Example: with a death at tick 100, the verdict is WAIT for ticks 100 to 119 and RELEASE
        // from tick 120. A game time before the death also releases.
        return gameTime - deathTime < DEATH_GRACE_TICKS && gameTime >= deathTime
                ? AfterDeath.WAIT
                : AfterDeath.RELEASE;
    }

    /** Leave after a death once the body has read dead for {@link #DOWN_FRAMES} frames, or for
     *  at least {@link #DOWN_MAX_NANOS}, or when the elapsed time is negative. */
    public static boolean leaveAfterDeath(int consecutiveDownFrames, long downSinceNanos) {
        // A negative elapsed time, from a clock that went backwards, leaves at once rather than
        // waiting.
        return consecutiveDownFrames >= DOWN_FRAMES
                || downSinceNanos >= DOWN_MAX_NANOS
                || downSinceNanos < 0L;
    }

    /** Is a hit on the pilot's body blocked? Only with the rule on, while piloting, and for
     *  damage that does not bypass invulnerability. */
    public static boolean shields(boolean onlyWhilePiloting, boolean seatedFlying,
                                  boolean bypassesInvulnerability) {
        // All three conditions must hold; damage that bypasses invulnerability always gets
        // through.
        return onlyWhilePiloting && seatedFlying && !bypassesInvulnerability;
    }

    /** May piloting start? Not while the player is fall flying. */
    public static boolean mayStart(boolean fallFlying) {
        return !fallFlying;
    }
}
