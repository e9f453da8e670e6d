package de.synetra.propwash.drone.bind;

import java.util.Objects;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Das Binding, das ein Drohnen-Empfänger trägt: der Spieler, auf den die Drohne gebunden ist.
 *
 * @param pilot der gebundene Spieler; {@code null} sobald der Empfänger {@link #cleared()} zurückgesetzt ist.
 */
public record ReceiverBind(@Nullable UUID pilot) {

    /** Der Reset-Zustand: der Empfänger wartet auf die nächste Bindung. */
    public static final ReceiverBind CLEARED = new ReceiverBind(null);

    /** Ein Binding auf {@code pilot}. */
    public static ReceiverBind of(UUID pilot) {
        // Rejects null, so of() never yields a cleared bind; only CLEARED or an explicit null
        // pilot does.
        return new ReceiverBind(Objects.requireNonNull(pilot, "pilot"));
    }

    /** {@code true}, wenn der Empfänger zurückgesetzt ist und auf die nächste Bindung wartet. */
    public boolean cleared() {
        // "Cleared" is encoded solely as a null pilot; there is no separate flag.
        return this.pilot == null;
    }
}
