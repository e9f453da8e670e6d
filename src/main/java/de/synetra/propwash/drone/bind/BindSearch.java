package de.synetra.propwash.drone.bind;

import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

/**
 * Die reine Auswahl der nächsten gebundenen Drohne, getrennt von der Welt, damit sie ohne Welt prüfbar bleibt.
 */
public final class BindSearch {

    /**
     * Holds only static methods and is never instantiated.
     */
    private BindSearch() {
    }

    /**
     * Nimmt von {@code drones} die Drohne mit dem kleinsten Abstand unter den dem Spieler gebundenen;
     * nicht endliche Abstände scheiden aus.
     */
    public static <T> Optional<T> pick(Collection<T> drones, Function<T, BindAccess> access,
                                       ToDoubleFunction<T> distanceSq) {
        // best stays null when no drone qualifies, giving an empty Optional.
        T best = null;
        var bestDistance = Double.POSITIVE_INFINITY;
        for (T drone : drones) {
            var candidate = access.apply(drone);
            // A null access result is treated like a non-matching one.
            if (candidate == null || !candidate.matches()) {
                continue;
            }
            var distance = distanceSq.applyAsDouble(drone);
            // NaN and infinity are dropped. The strict comparison keeps the earlier drone on equal
            // distances, so iteration order decides ties.
            if (!Double.isFinite(distance) || best != null && distance >= bestDistance) {
                continue;
            }
            best = drone;
            bestDistance = distance;
        }
        return Optional.ofNullable(best);
    }
}
