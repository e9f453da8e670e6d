package de.synetra.propwash.race.client;

import de.synetra.propwash.race.LapTracker;

/**
 * Read-only facade over the active {@link ClientRaceTracker} so overlays and screens stay independent
 * of the tracker's internals.
 */
public final class RaceState {

    /**
     * Single shared instance, and the constructor is private.
     */
    public static final RaceState INSTANCE = new RaceState();

    private RaceState() {}

    /**
     * Looked up on every call, so each read follows whatever tracker ClientRaceTracker holds at
     * that moment.
     */
    private static LapTracker tracker() {
        return ClientRaceTracker.INSTANCE.tracker();
    }

    public boolean racing() {
        return tracker().racing();
    }

    public int lap() {
        return tracker().lap();
    }

    /** Current lap time. */
    public long currentLapNanos() {
        // Time-dependent values pass ClientRaceTracker's clock, so all of them agree with the
        // tracker's own timing.
        return tracker().currentLapNanos(ClientRaceTracker.INSTANCE.now());
    }

    public long lastLapNanos() {
        return tracker().lastLapNanos();
    }

    public long bestLapNanos() {
        return tracker().bestLapNanos();
    }

    public int nextGate() {
        return tracker().nextGate();
    }

    public int gateCount() {
        return tracker().gateCount();
    }

    /** The tracker's current split delta. */
    public long splitDeltaNanos() {
        return tracker().splitDeltaNanos();
    }

    // ---- Race lifecycle ---------------------

    /** How many laps end the race. */
    public int lapTarget() {
        return tracker().lapTarget();
    }

    /** The active round's course id. */
    public int courseId() {
        return tracker().courseId();
    }

    /** True once the tracker is in the finished phase. */
    public boolean finished() {
        // True only in FINISHED. Every other phase, including before the start, reads false.
        return tracker().phase() == LapTracker.Phase.FINISHED;
    }

    /** Elapsed race time. */
    public long raceNanos() {
        return tracker().raceNanos(ClientRaceTracker.INSTANCE.now());
    }

    /** Total race time. */
    public long totalNanos() {
        return tracker().totalNanos();
    }

    /** Time left on the pre-race countdown. */
    public long countdownRemainingNanos() {
        return tracker().countdownRemainingNanos(ClientRaceTracker.INSTANCE.now());
    }

    /** Fastest lap recorded in this session. */
    public long sessionBestLapNanos() {
        return tracker().sessionBestNanos();
    }

    /** Accumulated penalty time. */
    public long penaltyNanos() {
        return tracker().penaltyNanos();
    }

    /** Whether the tracker flagged a false start. */
    public boolean falseStarted() {
        return tracker().falseStarted();
    }

    /** The personal best lap time from the ghost data. */
    public long personalBestNanos() {
        // These two come from the ghost data, not from the lap tracker, so they can differ from
        // bestLapNanos and sessionBestLapNanos.
        return ClientRaceTracker.INSTANCE.ghosts().personalLapNanos();
    }

    /** The record ghost's lap time. */
    public long recordGhostNanos() {
        return ClientRaceTracker.INSTANCE.ghosts().recordLapNanos();
    }

    /** True when the tracker has a reference lap ({@link de.synetra.propwash.race.LapTracker#hasReference()}). */
    public boolean ghostReference() {
        return tracker().hasReference();
    }

    /** True while the pilot is a lobby member. */
    public boolean inLobby() {
        return ClientRaceTracker.INSTANCE.lobbyMember();
    }
}
