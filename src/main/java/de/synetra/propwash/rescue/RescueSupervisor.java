package de.synetra.propwash.rescue;

import org.jspecify.annotations.Nullable;

/**
 * Pure per-drone autonomy state machine: start/abort decisions, failsafe
 * arbitration and home latching, fed one world snapshot per update. No
 * level or block access — everything it needs arrives in {@link Frame}.
 *
 * <p><b>Trigger</b> (what {@link #start()} returns): rising edge of the
 * rescue switch ({@link Trigger#SWITCH}), a key toggle while no rescue is
 * active ({@link Trigger#KEY}), or the first update the link is lost while
 * the drone is armed and airborne ({@link Trigger#FAILSAFE}, only when the
 * failsafe action is to return home).
 *
 * <p><b>Abort</b> (what {@link #abort()} returns): the pilot deflecting sticks
 * past {@link RescueSettings#stickOverrideThreshold} after they were first seen
 * near neutral, a key toggle while a rescue is active, or the switch dropping
 * again. The failsafe fires once per link outage and is re-armed when the
 * link comes back — see {@link #failsafeLatched}.
 *
 * <p><b>Home latch</b> (what {@link #setHomeOnArm()}/{@link #setHomeManual()}
 * say): on arming, depends on the configured home mode — first arm, every
 * arm, never, or only when no home is set yet; manually via key or the
 * rising edge of the set-home switch.
 */
public final class RescueSupervisor {
    /** Link strength above this means "a packet really came through". */
    private static final float LINK_SEEN = 0.1F;
    /** Link strength at or below this, once a real packet was seen, means the link died. */
    private static final float LINK_LOST = 0.01F;

    public enum Trigger { KEY, SWITCH, FAILSAFE }
    public enum Abort { KEY, SWITCH, OVERRIDE }

    /** One-update world snapshot. */
    public static final class Frame {
        // -- drone --
        public boolean armed;
        public boolean grounded;
        // -- radio link --
        /** The radio is connected. */
        public boolean connected;
        /** Last reported link strength. */
        public float linkStrength;
        public boolean rescueSwitch;
        public boolean setHomeSwitch;
        // -- pilot + autonomy state --
        /** Current stick deflection, compared against the override threshold. */
        public double stickDeflection;
        public boolean keyToggle;
        public boolean keySetHome;
        public boolean rescueActive;
        /** The active autonomy is flying the drone right now. */
        public boolean rescueFlying;
        public boolean hasHome;
        // -- link --
        /** Forces the link to count as lost. */
        public boolean pilotDown;
    }

    /**
     * A disconnect only counts as link loss after the radio was seen connected at least once in
     * this session.
     */
    private boolean radioSeen;
    private boolean linkSeen;
    private boolean linkLost;
    /** Latched while the link is lost: one failsafe hit per outage, re-armed when the link comes back. */
    private boolean failsafeLatched;
    private boolean lastRescueSwitch;
    private boolean lastSetHomeSwitch;
    private boolean wasArmed;
    /** Armed at least once — decides the FIRST_ARM home latch. */
    private boolean armedOnce;
    private boolean overrideReady;
    private @Nullable Trigger start;
    private @Nullable Abort abort;
    private boolean setHomeOnArm;
    private boolean setHomeManual;
    private boolean armedNow;

    /** @param sameDrone false → the arm history starts from zero so FIRST_ARM fires again. */
    public void beginSession(boolean armed, boolean sameDrone) {
        // The arm history is cleared before endSession() so a different drone gets FIRST_ARM
        // again; endSession() itself keeps it.
        if (!sameDrone) this.armedOnce = false;
        endSession();
        // Seeding wasArmed means a drone already armed at session start never reports armedNow on
        // its first update, though it still counts as armed once.
        this.wasArmed = armed;
        this.armedOnce |= armed;
    }

    /** Session over: drop all per-update state; the arm history survives until forget(). */
    public void endSession() {
        this.radioSeen = false;
        this.linkSeen = false;
        this.linkLost = false;
        this.failsafeLatched = false;
        this.lastRescueSwitch = false;
        this.lastSetHomeSwitch = false;
        this.overrideReady = false;
        this.start = null;
        this.abort = null;
        this.setHomeOnArm = false;
        this.setHomeManual = false;
        this.armedNow = false;
    }

    /** Full reset, including the arm history. */
    public void forget() {
        endSession();
        this.wasArmed = false;
        this.armedOnce = false;
    }

    /** One world snapshot → resets and recomputes every pending-action flag. */
    public void update(Frame f, RescueSettings cfg) {
        this.start = null;
        this.abort = null;
        this.setHomeOnArm = false;
        // Rising edge only: true for the single update where armed goes from false to true.
        this.armedNow = f.armed && !this.wasArmed;
        if (this.armedNow) {
            boolean first = !this.armedOnce;
            this.armedOnce = true;
            this.setHomeOnArm = switch (cfg.homeMode) {
                // FIRST_ARM also latches on any later arm while no home is set.
                case FIRST_ARM -> first || !f.hasHome;
                case EVERY_ARM -> true;
                case PILOT -> false;
                case MANUAL -> !f.hasHome;
            };
        }
        this.wasArmed = f.armed;

        if (f.connected) this.radioSeen = true;
        if (f.linkStrength > LINK_SEEN) this.linkSeen = true;
        // Link loss, any source:
        // · forced by the pilot state,
        // · a disconnect after the radio was seen connected,
        // · the strength falling to the floor after a real packet was seen.
        this.linkLost = f.pilotDown
            || (this.radioSeen && !f.connected)
            || (this.linkSeen && f.linkStrength <= LINK_LOST);

        // Switch edges follow the pilot only while the link is usable;
        // otherwise the last known switch states are held.
        boolean up = f.connected && !this.linkLost;
        // While the link is down the held switch states produce no edges, so a switch flipped
        // during an outage acts only once the link is back.
        boolean rescueSwitch = up ? f.rescueSwitch : this.lastRescueSwitch;
        boolean homeSwitch = up ? f.setHomeSwitch : this.lastSetHomeSwitch;
        // Assigned every update, so it never stays true past the update that raised it.
        this.setHomeManual = f.keySetHome || (homeSwitch && !this.lastSetHomeSwitch);

        // Local copy so an abort earlier in this update stops the key from aborting again or
        // starting a rescue.
        boolean active = f.rescueActive;
        // A rising edge while a rescue is already active changes nothing.
        if (rescueSwitch && !this.lastRescueSwitch) {
            if (!active) this.start = Trigger.SWITCH;
        } else if (!rescueSwitch && this.lastRescueSwitch && active) {
            // A running rescue ends with the switch.
            this.abort = Abort.SWITCH;
            active = false;
        }
        this.lastRescueSwitch = rescueSwitch;
        this.lastSetHomeSwitch = homeSwitch;
        if (f.keyToggle) {
            if (active) {
                this.abort = Abort.KEY;
                active = false;
            } else if (this.start == null && this.abort == null) {
                // The key only starts a rescue when the switch did not
                // already start or abort one in this update.
                this.start = Trigger.KEY;
            }
        }

        // Failsafe: re-armed whenever the link comes back, so every
        // dropout triggers at most once.
        if (!this.linkLost) {
            this.failsafeLatched = false;
        } else if (!this.failsafeLatched && f.armed && !f.grounded) {
            this.failsafeLatched = true;
            // The latch is consumed even when the action is not RETURN_HOME or a rescue already
            // runs, so the outage cannot start one later.
            if (cfg.failsafeAction == FailsafeAction.RETURN_HOME && !active && this.start == null) {
                this.start = Trigger.FAILSAFE;
            }
        }

        // Stick override: only while the rescue is flying, enabled, on a
        // usable link, and only once the sticks were seen below half the
        // threshold.
        if (active && f.rescueFlying && cfg.stickOverride && up) {
            if (!this.overrideReady) {
                // Sticks must first sit below half the threshold: with threshold 0.4, a reading
                // under 0.2 arms the override, then a reading above 0.4 aborts.
                this.overrideReady = f.stickDeflection < 0.5 * cfg.stickOverrideThreshold;
            } else if (f.stickDeflection > cfg.stickOverrideThreshold) {
                this.abort = Abort.OVERRIDE;
            }
        }

        // Any start clears readiness, so every new rescue needs the sticks re-centred before an
        // override can abort it.
        if (this.start != null) this.overrideReady = false;
    }

    /** Rescue wanted now, and what triggered it; null when nothing starts. */
    public @Nullable Trigger start() {
        return this.start;
    }

    /**
     * Why the running rescue should stop now; null when nothing aborts.
     */
    public @Nullable Abort abort() {
        return this.abort;
    }

    /** Home should be latched because the drone was just armed. */
    public boolean setHomeOnArm() {
        return this.setHomeOnArm;
    }

    public boolean setHomeManual() {
        return this.setHomeManual;
    }

    /**
     * True only on the update the drone went from disarmed to armed.
     */
    public boolean armedNow() {
        return this.armedNow;
    }

    public boolean linkLost() {
        return this.linkLost;
    }
}
