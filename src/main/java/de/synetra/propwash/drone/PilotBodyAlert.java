package de.synetra.propwash.drone;

/**
 * Tracks the pilot's own body while flying: hits taken, critical health and air.
 *
 * <p>A hit is a drop in the <b>total</b> of health and absorption between updates. The first
 * update after {@link #reset} only takes a snapshot and never counts as a hit.
 *
 * <p>Pure (values and timestamps in, verdicts out), so it is testable on its own.
 */
public final class PilotBodyAlert {

    /** How long the hit flash lasts. */
    public static final long FLASH_NANOS = 700_000_000L;

    /** How long the hit notice stays up. */
    public static final long NOTICE_NANOS = 3_000_000_000L;

    /** The notice's fade-out tail at the end of {@link #NOTICE_NANOS}. */
    public static final long NOTICE_FADE_NANOS = 500_000_000L;

    /** Drops below this are not counted as hits. */
    public static final float MIN_HIT = 0.01F;

    /** Critical health, as a share of max health. */
    public static final float CRITICAL_SHARE = 0.3F;

    /** The flash brightness range a hit's peak is clamped to. */
    public static final float FLASH_MIN = 0.35F;
    public static final float FLASH_MAX = 0.85F;

    /** Flash brightness added per share of max health lost. */
    public static final float FLASH_PER_SHARE = 2.0F;

    private boolean known;
    private float lastTotal;
    /**
     * 20 and 300 are the defaults until the first update supplies real values.
     */
    private float maxHealth = 20.0F;
    private float health;
    private int air;
    private int maxAir = 300;

    /** Whether a hit has been seen, and when the last one landed. */
    private boolean hitSeen;
    private long hitAt;

    /** Peak brightness of the current flash, set when a hit lands. A flash still running when
     *  the next hit lands keeps whichever is brighter. */
    private float hitPeak;

    /** Number of hits counted. */
    private int hits;

    public enum Notice { NONE, HIT, CRITICAL, AIR }

    /** Forgets the snapshot and the current flash: the next update is a fresh first sight. */
    public void reset() {
        known = false;
        // The hit counter and hitAt are kept; hitSeen false hides the old hit from flash and
        // notice.
        hitSeen = false;
        hitPeak = 0.0F;
    }

    /**
     * Feeds in the body's current state; returns whether this update was a new hit.
     *
     * @param pilotHealth     the pilot's health
     * @param pilotAbsorption the pilot's absorption; added to health to detect hits
     * @param pilotMaxHealth  the pilot's max health; the critical threshold is a share of it
     *                        (20 if not positive)
     * @param pilotAir        the pilot's air
     * @param pilotMaxAir     the full air supply (300 if not positive)
     */
    public boolean update(float pilotHealth, float pilotAbsorption, float pilotMaxHealth,
                          int pilotAir, int pilotMaxAir, long now) {
        // Negative inputs count as 0 before summing.
        float total = Math.max(0.0F, pilotHealth) + Math.max(0.0F, pilotAbsorption);
        health = Math.max(0.0F, pilotHealth);
        maxHealth = pilotMaxHealth > 0.0F ? pilotMaxHealth : 20.0F;
        air = pilotAir;
        maxAir = pilotMaxAir > 0 ? pilotMaxAir : 300;
        if (!known) {
            known = true; // first sight is a snapshot, not a hit
            lastTotal = total;
            return false;
        }
        // Example: 20 health plus 4 absorption falling to 18 total is a drop of 6, counted as one
        // hit.
        float delta = lastTotal - total; // heals and equal updates are not hits
        lastTotal = total;
        if (delta < MIN_HIT) {
            return false;
        }
        float share = delta / maxHealth;
        // Example: a drop of 6 out of 20 is a share of 0.3, so 0.35 + 0.6 = 0.95 is clamped to
        // 0.85. A drop of 2 gives 0.55.
        float peak = Math.clamp(FLASH_MIN + FLASH_PER_SHARE * share, FLASH_MIN, FLASH_MAX);
        // Never dim a flash in progress.
        hitPeak = Math.max(peak, flash(now));
        // Restarts both the flash and the HIT notice.
        hitAt = now;
        hitSeen = true;
        hits++;
        return true;
    }

    /** Number of hits counted. */
    public int hits() {
        return hits;
    }

    /** Flash brightness at {@code now}: the hit's peak at the moment of the hit, falling off
     *  quadratically to 0 over {@link #FLASH_NANOS}; 0 otherwise. */
    public float flash(long now) {
        if (!hitSeen) {
            return 0.0F;
        }
        long since = now - hitAt;
        // A clock that went backwards shows no flash.
        if (since < 0 || since >= FLASH_NANOS) {
            return 0.0F;
        }
        float t = 1.0F - since / (float) FLASH_NANOS;
        // Example: 350 ms after the hit, t = 0.5, so the flash is a quarter of the peak.
        return hitPeak * t * t;
    }

    /**
     * The notice to show at {@code now}, most urgent first: CRITICAL, then AIR while air is
     * below full, then HIT for {@link #NOTICE_NANOS} after a hit, otherwise NONE.
     */
    public Notice notice(long now) {
        // Nothing is shown before the first update.
        if (!known) {
            return Notice.NONE;
        }
        if (critical()) {
            return Notice.CRITICAL;
        }
        // Critical health takes precedence over low air.
        if (air < maxAir) {
            return Notice.AIR;
        }
        // A negative elapsed time shows no HIT notice.
        if (hitSeen && now - hitAt >= 0 && now - hitAt < NOTICE_NANOS) {
            return Notice.HIT;
        }
        return Notice.NONE;
    }

    /** The notice's alpha at {@code now}: a HIT notice is opaque, then fades over the last
     *  {@link #NOTICE_FADE_NANOS}; other notices are opaque, NONE is transparent. */
    public float noticeAlpha(long now) {
        Notice stood = notice(now);
        if (stood == Notice.HIT) {
            // Example: 2.75 s after the hit, 0.25 s is left of the 0.5 s fade, so alpha is 0.5.
            // Before 2.5 s it is opaque.
            long left = NOTICE_NANOS - (now - hitAt);
            return left >= NOTICE_FADE_NANOS ? 1.0F
                    : Math.max(0.0F, left / (float) NOTICE_FADE_NANOS);
        }
        return stood == Notice.NONE ? 0.0F : 1.0F;
    }

    /** Is the pilot alive with health at or below {@link #CRITICAL_SHARE} of max health? */
    public boolean critical() {
        // health > 0 keeps a dead body from reading as critical.
        return known && health > 0.0F && health <= maxHealth * CRITICAL_SHARE;
    }

    /** Health alone, without absorption, as a share of max health in [0, 1]. */
    public float healthShare() {
        return Math.clamp(health / maxHealth, 0.0F, 1.0F);
    }

    /** Air as a percentage of full, in [0, 100]. */
    public int airPercent() {
        // Example: 150 of 300 air gives 50. Negative air counts as 0.
        return Math.clamp(Math.round(100.0F * Math.max(0, air) / maxAir), 0, 100);
    }

    public boolean known() {
        return known;
    }
}
