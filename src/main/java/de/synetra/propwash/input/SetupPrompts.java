package de.synetra.propwash.input;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * Decides when the setup wizard should prompt for a controller. Policy only: no I/O, no GLFW, no
 * UI, so it can be driven by a virtual clock from tests.
 *
 * <p>The rules it keeps:
 * <ul>
 *     <li>a connected controller that wants setup waits {@value #CONNECT_DELAY_NANOS} ns before
 *         it is offered</li>
 *     <li>"later" schedules a reminder after {@value #REMIND_DELAY_NANOS} ns; once the reminders
 *         are used up the device is dismissed</li>
 *     <li>only one prompt or setup page is active at a time; waiting devices follow one after
 *         another in connection order</li>
 *     <li>a prompt opens only after the player has been safe for at least {@value #SETTLE_NANOS}
 *         ns. While in a world but not safe, a single {@link Action#NOTIFY notification} is
 *         offered instead.</li>
 * </ul>
 */
public final class SetupPrompts {
    /** Grace period between noticing a connection and prompting for it. */
    public static final long CONNECT_DELAY_NANOS = 1_000_000_000L;

    /** How long the player must be continuously safe before the wizard prompt opens. */
    public static final long SETTLE_NANOS = 1_500_000_000L;

    /** How long "later" waits before the reminder. */
    public static final long REMIND_DELAY_NANOS = 10L * 60L * 1_000_000_000L;

    /** Reminders allowed per device. */
    public static final int MAX_REMINDERS = 1;

    /** What one device knows about itself: the stable identity and whether it has a useful role. */
    public record Device(String guid, boolean eligible) {}

    /** What the mod should do next. */
    public enum Action {
        /** Open the wizard prompt for this device. */
        PROMPT,
        /** Unobtrusive notification. */
        NOTIFY
    }

    /** How the player answered the current prompt. */
    public enum Answer {
        SET_UP,
        LATER,
        NEVER
    }

    public record Step(Action action, String guid) {}

    private enum State {
        /** Waiting for its due time and its turn. */
        WAITING,
        /** Prompt on screen. */
        SHOWING,
        /** Setup page open. */
        IN_SETUP,
        /** Setup finished or no longer wanted. */
        RESOLVED,
        /** "Do not show again". */
        DISMISSED
    }

    private static final class Entry {
        private State state = State.WAITING;
        private long dueAt;
        private int reminders;
        /** Latched per waiting period so a notification appears once, not every frame. */
        private boolean notified;
        private boolean connected;

        private Entry(long dueAt) {
            this.dueAt = dueAt;
        }
    }

    /** Keyed by guid, insertion ordered so equally-due devices prompt in the order they appeared. */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /** Since when the player has been continuously safe, {@link Long#MIN_VALUE} while not. */
    private long safeSince = Long.MIN_VALUE;

    /**
     * Reconciles the policy state with the devices present this scan.
     *
     * @return controllers that should start waiting now (entries absent from {@code devices} are
     *     kept, but marked as not connected).
     */
    public List<String> update(List<Device> devices, Function<String, SetupStatus> status, long now) {
        // Collect last scan's connected set before clearing the flags, so a device missing last
        // scan and present now counts as a reconnect. Entries absent from this scan keep connected
        // false, which keeps them out of poll and firstWaiting.
        Set<String> wasConnected = new HashSet<>();
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getValue().connected) {
                wasConnected.add(e.getKey());
            }
            e.getValue().connected = false;
        }
        Set<String> seen = new HashSet<>();
        List<String> queued = new ArrayList<>();
        for (Device device : devices) {
            String guid = device.guid();
            // Ineligible devices, devices without a guid and repeated guids are skipped. seen.add
            // returns false for a duplicate, so only the first occurrence in one scan counts.
            if (!device.eligible() || guid == null || guid.isEmpty() || !seen.add(guid)) {
                continue;
            }
            SetupStatus current = status.apply(guid);
            Entry entry = entries.get(guid);
            // A device that no longer wants setup is resolved only while it is waiting. A prompt
            // on screen or an open setup page is left alone.
            if (current == null || !current.wantsSetup()) {
                if (entry != null) {
                    entry.connected = true;
                    if (entry.state == State.WAITING) {
                        entry.state = State.RESOLVED;
                    }
                }
                continue;
            }
            if (entry == null) {
                // First sighting waits CONNECT_DELAY_NANOS, e.g. now 5e9 gives dueAt 6e9.
                entry = new Entry(now + CONNECT_DELAY_NANOS);
                entries.put(guid, entry);
                queued.add(guid);
            } else if (entry.state == State.RESOLVED) {
                // A resolved device that wants setup again starts a fresh waiting period. Its
                // reminder count is kept.
                entry.state = State.WAITING;
                entry.dueAt = now + CONNECT_DELAY_NANOS;
                entry.notified = false;
                queued.add(guid);
            } else if (entry.state == State.WAITING && !wasConnected.contains(guid)) {
                // Reconnected while still waiting: give it the normal grace measured from now
                // instead of prompting instantly, and allow a fresh notification.
                entry.dueAt = Math.max(entry.dueAt, now + CONNECT_DELAY_NANOS);
                entry.notified = false;
                queued.add(guid);
            }
            // Set after the branches, so showing, in-setup, dismissed and already waiting devices
            // also count as connected this scan.
            entry.connected = true;
        }
        return queued;
    }

    /**
     * Advances the schedule.
     *
     * @param inWorld player exists in a world
     * @param safe nothing is competing for attention: no screen open, no pause menu
     * @return the next step, or {@code null}
     */
    public @Nullable Step poll(long now, boolean inWorld, boolean safe) {
        // Any unsafe poll resets the settle clock, so settling needs an unbroken run of safe
        // polls.
        if (!safe) {
            safeSince = Long.MIN_VALUE;
        } else if (safeSince == Long.MIN_VALUE) {
            safeSince = now;
        }
        // Nothing is offered while a prompt or setup page is open, but safeSince above is still
        // tracked.
        if (busy()) {
            return null;
        }
        // Example: safe since 10.0e9 and now 11.5e9 gives 1.5e9 >= SETTLE_NANOS, so settled.
        boolean settled = safe && now - safeSince >= SETTLE_NANOS;
        // Insertion order means the earliest added due device wins. Each poll returns at most one
        // step.
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            Entry entry = e.getValue();
            if (entry.state != State.WAITING || !entry.connected || now < entry.dueAt) {
                continue;
            }
            if (settled) {
                entry.state = State.SHOWING;
                // Marked notified, so after a withdraw this entry gets no notification until a new
                // waiting period resets the flag.
                entry.notified = true;
                return new Step(Action.PROMPT, e.getKey());
            }
            // Outside safe moments only the notification is allowed, once per waiting period.
            if (inWorld && !safe && !entry.notified) {
                entry.notified = true;
                return new Step(Action.NOTIFY, e.getKey());
            }
        }
        return null;
    }

    /** The player answered the on-screen prompt. */
    public void answer(String guid, Answer answer, long now) {
        // An unknown guid gets a fresh entry due now before the answer is applied.
        Entry entry = entries.computeIfAbsent(guid, g -> new Entry(now));
        switch (answer) {
            case SET_UP -> entry.state = State.IN_SETUP;
            case LATER -> later(entry, now);
            case NEVER -> entry.state = State.DISMISSED;
        }
    }

    /** The setup page closed again. */
    public void setupClosed(String guid, boolean completed, long now) {
        Entry entry = entries.computeIfAbsent(guid, g -> new Entry(now));
        if (completed) {
            entry.state = State.RESOLVED;
        } else {
            later(entry, now);
        }
    }

    /**
     * The player left a prompt without deciding anything: it simply waits again instead of being
     * swallowed by a decision nobody made.
     */
    public void withdraw(String guid) {
        Entry entry = entries.get(guid);
        if (entry != null && entry.state == State.SHOWING) {
            entry.state = State.WAITING;
        }
    }

    private void later(Entry entry, long now) {
        // With MAX_REMINDERS 1, the first "later" schedules one reminder ten minutes out and the
        // second dismisses. update never resets the count.
        if (entry.reminders < MAX_REMINDERS) {
            entry.reminders++;
            entry.state = State.WAITING;
            entry.dueAt = now + REMIND_DELAY_NANOS;
            entry.notified = false;
        } else {
            entry.state = State.DISMISSED;
        }
    }

    /** True while a prompt or its setup page is open. */
    public boolean busy() {
        for (Entry entry : entries.values()) {
            if (entry.state == State.SHOWING || entry.state == State.IN_SETUP) {
                return true;
            }
        }
        return false;
    }

    /** The first connected waiting device, in connection order. {@code null} when nothing waits. */
    public @Nullable String firstWaiting() {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (e.getValue().state == State.WAITING && e.getValue().connected) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * True for disconnected entries too, unlike firstWaiting.
     */
    public boolean waiting(String guid) {
        Entry entry = entries.get(guid);
        return entry != null && entry.state == State.WAITING;
    }

    public boolean dismissed(String guid) {
        Entry entry = entries.get(guid);
        return entry != null && entry.state == State.DISMISSED;
    }

    public int reminders(String guid) {
        Entry entry = entries.get(guid);
        return entry == null ? 0 : entry.reminders;
    }

    public long dueAt(String guid) {
        Entry entry = entries.get(guid);
        // An unknown guid reads as never due.
        return entry == null ? Long.MAX_VALUE : entry.dueAt;
    }

    public void clear() {
        // Also forgets dismissals and reminder counts.
        entries.clear();
        safeSince = Long.MIN_VALUE;
    }
}
