package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The lobby of one course: pilots join within a wait window and start together as a
 * {@link Heat}.
 *
 * <p>Pure value logic, no Minecraft types. Every instant is an injected
 * {@link System#nanoTime()} value so the policy is testable deterministically.
 */
public final class RaceLobby {

    /** How long the lobby waits once the first pilot joins. */
    public static final long WAIT_NANOS = 10_000_000_000L;

    /** Minimum time after opening before the lobby may start early because every pilot at the
     *  start is a member. */
    public static final long SOLO_GRACE_NANOS = 500_000_000L;

    /** Bounds for the countdown length, in seconds. */
    public static final int MIN_COUNTDOWN_SECONDS = 3;
    public static final int MAX_COUNTDOWN_SECONDS = 10;

    /** Lobby capacity. */
    public static final int MAX_MEMBERS = 16;

    /** A heat counts as done after this long, even with pilots still out. */
    public static final long HEAT_TIMEOUT_NANOS = 15L * 60_000_000_000L;

    private final int course;
    /** pilot -> name, in join order. */
    private final Map<UUID, String> members = new LinkedHashMap<>();
    private long openedAt;
    /**
     * These are set only by the join that opens the lobby and keep stale values while it is empty.
     */
    private long deadline;
    private int countdownSeconds = MIN_COUNTDOWN_SECONDS;

    public RaceLobby(int course) {
        this.course = course;
    }

    public int course() {
        return course;
    }

    public boolean isEmpty() {
        return members.isEmpty();
    }

    public List<UUID> members() {
        return List.copyOf(members.keySet());
    }

    /** Member names in join order. */
    public List<String> names() {
        return List.copyOf(members.values());
    }

    public boolean contains(UUID player) {
        return members.containsKey(player);
    }

    public int countdownSeconds() {
        return countdownSeconds;
    }

    public long remainingNanos(long now) {
        return Math.max(0L, deadline - now);
    }

    /** Adds a pilot; the first one opens the lobby and sets its deadline and countdown. False
     *  when the lobby is full. */
    public boolean join(UUID player, String name, int countdownSeconds, long now) {
        if (members.containsKey(player)) {
            // Joining twice succeeds without changing the stored name, the deadline or the
            // countdown.
            return true;
        }
        if (members.size() >= MAX_MEMBERS) {
            return false;
        }
        // Only the opening join sets the timers and the countdown, so countdown requests from
        // later pilots are ignored.
        if (members.isEmpty()) {
            openedAt = now;
            deadline = now + WAIT_NANOS;
            this.countdownSeconds = Math.clamp(
                    countdownSeconds, MIN_COUNTDOWN_SECONDS, MAX_COUNTDOWN_SECONDS);
        }
        members.put(player, name);
        return true;
    }

    /** Removes a pilot; true if it was a member. */
    public boolean leave(UUID player) {
        return members.remove(player) != null;
    }

    /** True at the deadline, or earlier once the grace period has passed and every pilot at the
     *  start is a member. */
    public boolean shouldStart(Collection<UUID> pilotsAtStart, long now) {
        if (members.isEmpty()) {
            return false;
        }
        // Instants are compared by difference because System.nanoTime values may wrap. The grace
        // check below works the same way.
        if (now - deadline >= 0) {
            return true;
        }
        if (now - openedAt < SOLO_GRACE_NANOS) {
            return false;
        }
        // An empty collection also passes, so once the grace period is over the lobby starts
        // unless someone at the start has not joined.
        for (UUID pilot : pilotsAtStart) {
            if (!members.containsKey(pilot)) {
                return false;
            }
        }
        return true;
    }

    /** Moves all members into a new heat and empties the lobby. */
    public Heat start(long now) {
        // The heat takes its own copy of the pilots in join order. Clearing the lobby lets the
        // next join reopen it with fresh timers.
        Heat heat = new Heat(course, new ArrayList<>(members.keySet()), now);
        members.clear();
        return heat;
    }

    /**
     * One running heat: pilots {@link #finish} or are {@link #drop}ped; {@link #done} answers
     * once every pilot is resolved or the heat timed out.
     */
    public static final class Heat {

        private final int course;
        private final List<UUID> pilots;
        private final List<UUID> finished = new ArrayList<>();
        private final List<UUID> dropped = new ArrayList<>();
        private final long startedAt;

        Heat(int course, List<UUID> pilots, long startedAt) {
            this.course = course;
            this.pilots = List.copyOf(pilots);
            this.startedAt = startedAt;
        }

        public int course() {
            return course;
        }

        public List<UUID> pilots() {
            return pilots;
        }

        public boolean multiplayer() {
            return pilots.size() > 1;
        }

        /** Records a finish and returns the pilot's place, or -1 if the pilot is not in the heat
         *  or already resolved. */
        public int finish(UUID pilot) {
            if (!pilots.contains(pilot) || finished.contains(pilot) || dropped.contains(pilot)) {
                return -1;
            }
            finished.add(pilot);
            // Places are 1-based, in finish order.
            return finished.size();
        }

        /** True once every pilot has finished or dropped, or the heat timed out. */
        public boolean done(long now) {
            // A heat with no pilots is done at once. The timeout counts only once strictly more
            // than 15 minutes have passed.
            return finished.size() + dropped.size() >= pilots.size()
                    || now - startedAt > HEAT_TIMEOUT_NANOS;
        }

        /** Removes a pilot from the outstanding set. Idempotent; finished and dropped pilots stay
         *  resolved. */
        public void drop(UUID pilot) {
            // Dropping a pilot who already finished does nothing, so the finish and the place
            // given for it stand.
            if (!pilots.contains(pilot) || finished.contains(pilot) || dropped.contains(pilot)) {
                return;
            }
            dropped.add(pilot);
        }
    }
}
