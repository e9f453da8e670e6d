package de.synetra.propwash.drone.bind;

import java.util.Locale;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Das Verhältnis eines Senders zum Binding eines Empfängers. */
public enum BindAccess {
    /**
     * Der Empfänger trägt kein Binding. Reihenfolge der Enum-Konstanten: {@link #byOrdinal} baut auf ihr auf.
     */
    UNBOUND,
    /** Der Empfänger ist auf den Spieler gebunden. */
    PILOT,
    /** Der Empfänger ist auf einen anderen Spieler gebunden. */
    OTHER,
    /** Ein zurückgesetzter Empfänger, der auf die nächste Bindung wartet. */
    CLEARED,
    ;

    /** Schlüssel-Suffix für die Übersetzungen. */
    public String key() {
        // Locale.ROOT keeps the lowercase form independent of the user's locale, so CLEARED always
        // yields the key suffix "cleared".
        return this.name().toLowerCase(java.util.Locale.ROOT);
    }

    /** Welches Verhältnis {@code player} zu diesem Binding hat. */
    public static BindAccess of(@Nullable ReceiverBind bind, UUID player) {
        if (bind == null) {
            return UNBOUND;
        }
        // A cleared binding has a null pilot, so it must be caught here before the pilot
        // comparison.
        if (bind.cleared()) {
            return CLEARED;
        }
        return player.equals(bind.pilot()) ? PILOT : OTHER;
    }

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final BindAccess[] VALUES = values();

    /** Ordinal der {@link #VALUES deklarierten Reihenfolge}; außerhalb des Bereichs {@link #UNBOUND}. */
    public static BindAccess byOrdinal(int ordinal) {
        // Any index outside the range, for example -1 or 4, falls back to UNBOUND instead of
        // throwing.
        return ordinal >= 0 && ordinal < VALUES.length ? VALUES[ordinal] : UNBOUND;
    }

    /** Darf der Sender dieses Binding anlegen oder ersetzen? */
    public boolean connects() {
        // CLEARED and OTHER never allow connecting; only a free receiver or one's own receiver
        // does.
        return this == UNBOUND || this == PILOT;
    }

    /** Gehört der Empfänger zum Sender? */
    public boolean matches() {
        return this == PILOT;
    }

    /** Darf der Sender das Binding zurücksetzen? */
    public boolean resettable() {
        return this == PILOT || this == OTHER;
    }
}
