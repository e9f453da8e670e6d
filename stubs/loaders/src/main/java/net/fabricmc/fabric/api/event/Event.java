// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

/**
 * Holds the listeners of one event, grouped in phases; invoker() calls them all in phase order
 * (phases ordered by addPhaseOrdering, listeners within a phase in registration order).
 */
public class Event<T> {
    public static final Identifier DEFAULT_PHASE = Identifier.fromNamespaceAndPath("fabric", "default");

    private final Class<? super T> type;
    private final Function<T[], T> invokerFactory;
    private final Map<Identifier, List<T>> phases = new LinkedHashMap<>();
    private final Set<List<Identifier>> orderings = new LinkedHashSet<>();
    private volatile T invoker;

    public Event(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        phases.put(DEFAULT_PHASE, new ArrayList<>());
        rebuild();
    }

    /** The object that calls every registered listener. */
    public final T invoker() {
        return invoker;
    }

    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public synchronized void register(Identifier phase, T listener) {
        if (listener == null) throw new NullPointerException("Tried to register a null listener");
        phases.computeIfAbsent(phase, p -> new ArrayList<>()).add(listener);
        rebuild();
    }

    /** Listeners of firstPhase run before those of secondPhase. */
    public synchronized void addPhaseOrdering(Identifier firstPhase, Identifier secondPhase) {
        if (firstPhase.equals(secondPhase)) throw new IllegalArgumentException("Tried to add a phase that depends on itself.");
        phases.computeIfAbsent(firstPhase, p -> new ArrayList<>());
        phases.computeIfAbsent(secondPhase, p -> new ArrayList<>());
        orderings.add(List.of(firstPhase, secondPhase));
        rebuild();
    }

    public synchronized List<T> listeners() {
        List<T> all = new ArrayList<>();
        for (Identifier phase : sortedPhases()) all.addAll(phases.get(phase));
        return all;
    }

    /** Phases in an order that keeps every ordering; otherwise in the order they were first named. */
    private List<Identifier> sortedPhases() {
        List<Identifier> remaining = new ArrayList<>(phases.keySet());
        List<Identifier> sorted = new ArrayList<>();
        while (!remaining.isEmpty()) {
            Identifier next = null;
            for (Identifier candidate : remaining) {
                boolean blocked = false;
                for (List<Identifier> edge : orderings) {
                    if (edge.get(1).equals(candidate) && remaining.contains(edge.get(0))) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) next = remaining.get(0); // a cycle: fall back to naming order
            remaining.remove(next);
            sorted.add(next);
        }
        return sorted;
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        List<T> all = listeners();
        T[] array = (T[]) java.lang.reflect.Array.newInstance(type, all.size());
        invoker = invokerFactory.apply(all.toArray(array));
    }
}
