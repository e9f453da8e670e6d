package de.synetra.propwash.rescue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Begrenzt gleichzeitige autonome Flüge, insgesamt und je Besitzer.
 */
public final class AutonomyBudget {
    public static final int SERVER_LIMIT = 8;
    public static final int OWNER_LIMIT = 2;

    public enum Admission {
        ADMITTED,
        SERVER_FULL,
        OWNER_FULL
    }

    private final int serverLimit;
    private final int ownerLimit;
    /**
     * Keyed by the flight object, here the drone, with its owner. Lookup uses the key's equals and
     * hashCode.
     */
    private final Map<Object, UUID> flights = new HashMap<>();

    public AutonomyBudget() {
        this(SERVER_LIMIT, OWNER_LIMIT);
    }

    public AutonomyBudget(int serverLimit, int ownerLimit) {
        // Negative limits clamp to 0, and then nothing is admitted.
        this.serverLimit = Math.max(0, serverLimit);
        this.ownerLimit = Math.max(0, ownerLimit);
    }

    /** Prüft, ob der Flug zugelassen würde, ohne einen Platz zu belegen. */
    public Admission check(Object flight, UUID owner) {
        // A held flight is admitted again without taking a second slot, so admit can be repeated.
        if (flights.containsKey(flight)) {
            return Admission.ADMITTED;
        }
        // The server limit is checked first, so a full server reports SERVER_FULL even when the
        // owner is also full.
        if (flights.size() >= serverLimit) {
            return Admission.SERVER_FULL;
        }
        int own = 0;
        for (UUID other : flights.values()) {
            if (other.equals(owner)) {
                own++;
            }
        }
        return own >= ownerLimit ? Admission.OWNER_FULL : Admission.ADMITTED;
    }

    /** Prüft wie {@link #check} und belegt bei Zulassung einen Platz. */
    public Admission admit(Object flight, UUID owner) {
        Admission admission = check(flight, owner);
        if (admission == Admission.ADMITTED) {
            flights.put(flight, owner);
        }
        return admission;
    }

    /** Gibt den Platz des Flugs frei; ohne Platz passiert nichts. */
    public void release(Object flight) {
        flights.remove(flight);
    }

    public boolean holds(Object flight) {
        return flights.containsKey(flight);
    }

    public int size() {
        return flights.size();
    }

    public void clear() {
        flights.clear();
    }
}
