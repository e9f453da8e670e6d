package de.synetra.propwash.registry;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/**
 * Referenz auf einen Registereintrag: {@link #get()} liefert den Wert erst, nachdem
 * {@link RegList#flush} ihn gebunden hat.
 */
public final class RegHolder<T> implements Supplier<T> {

    private final ResourceKey<?> key;

    /**
     * null marks the holder as unbound. isBound, get and bind rely on this.
     */
    private @Nullable T value;

    RegHolder(ResourceKey<?> key) {
        this.key = key;
    }

    /** Registerschlüssel des Eintrags. */
    public ResourceKey<?> key() {
        return key;
    }

    /** Identifier des Eintrags. */
    public Identifier id() {
        return key.identifier();
    }

    /** Ob der Eintrag bereits gebunden ist. */
    public boolean isBound() {
        return value != null;
    }

    @Override
    public T get() {
        // The field is read only once into v, so the check and the return see the same value.
        T v = value;
        if (v == null) {
            throw new IllegalStateException("Registereintrag noch nicht registriert: " + key);
        }
        return v;
    }

    /** Bindet den Wert; wird von {@link RegList#flush} genau einmal aufgerufen. */
    void bind(T value) {
        // A second bind throws instead of swapping the value.
        if (this.value != null) {
            throw new IllegalStateException("Registereintrag doppelt gebunden: " + key);
        }
        this.value = value;
    }

    @Override
    public String toString() {
        return "RegHolder[" + key + (value == null ? ", ungebunden]" : "]");
    }
}
