// Stand-in for LambDynamicLights, written from the mod's calls: plain registration of light sources.
package dev.lambdaurora.lambdynlights.api.event;

import java.util.ArrayList;
import java.util.List;

/** The listeners of one event, called in registration order by whoever fires it. */
public final class ListenerList<T> {
    private final List<T> listeners = new ArrayList<>();

    public synchronized void register(T listener) {
        listeners.add(listener);
    }
}
