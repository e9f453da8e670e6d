package de.synetra.propwash.api.event;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A typed event of Propwash. Listeners are invoked in registration order.
 *
 * @param <T> the functional interface of the listener.
 */
public final class PropwashEvent<T> {

    private final String name;
    /**
     * Copy-on-write lets a listener register during fire(): the running loop iterates its
     * snapshot, so the new listener is called only on the next fire.
     */
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public PropwashEvent(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    /** Registers a listener; invocation happens in registration order. */
    public void register(T listener) {
        listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /** {@code true} if at least one listener is registered. */
    public boolean hasListeners() {
        return !listeners.isEmpty();
    }

    /** Invokes {@code action} for every registered listener. */
    public void fire(Consumer<? super T> action) {
        for (T listener : listeners) {
            // An exception thrown by a listener ends the loop, and the remaining listeners are not
            // called.
            action.accept(listener);
        }
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "PropwashEvent[" + name + ", " + listeners.size() + " Listener]";
    }
}
