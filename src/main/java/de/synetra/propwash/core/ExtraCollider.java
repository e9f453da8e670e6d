package de.synetra.propwash.core;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.phys.AABB;

/**
 * Zusätzliche Kollisionsquelle für die Drohnenphysik.
 */
public interface ExtraCollider {

    /** Größte halbe Ausdehnung einer gemeldeten Box. */
    double MAX_HALF_EXTENT = 8.0;
    /** Obergrenze der Abfragereichweite. */
    double MAX_REACH = 64.0;
    /** Aktuelle Abfragereichweite als Bits eines doubles, beginnt bei {@link #MAX_HALF_EXTENT}. */
    AtomicLong REACH = new AtomicLong(Double.doubleToLongBits(MAX_HALF_EXTENT));

    /**
     * Trägt alle achsenausgerichteten Boxen, die den {@code query}-Raum berühren
     * können, in die Liste {@code into} ein.
     */
    void collectColliders(AABB query, List<AABB> into);

    /**
     * Wie {@link #collectColliders}, aber mit getrennten Listen für
     * achsenausgerichtete und orientierte Boxen. Standard: alles als
     * achsenausgerichtet, keine orientierten.
     */
    default void collectOrientedColliders(AABB query, List<AABB> aligned, List<OrientedBox> oriented) {
        // Implementations need only collectColliders. Overriding this method is needed only to
        // report oriented boxes separately.
        collectColliders(query, aligned);
    }

    /** Aktuelle Abfragereichweite. */
    static double reach() {
        // AtomicLong has no double variant, so the reach is stored as raw double bits. The CAS
        // below compares those bits.
        return Double.longBitsToDouble(REACH.get());
    }

    /**
     * Erhöht die Abfragereichweite atomar, höchstens bis {@link #MAX_REACH};
     * kleinere und nicht endliche Werte ändern nichts.
     */
    static void extendReach(double reach) {
        // NaN would otherwise pass Math.min and fail the >= test, so it would be stored.
        // Infinities are excluded for the same reason.
        if (!Double.isFinite(reach)) {
            return;
        }
        double wanted = Math.min(MAX_REACH, reach);
        long current;
        // The reach only ever grows, and the loop retries if another thread changed it in between.
        // For example, at 8 a request of 100 stores 64, and a later request of 20 changes nothing.
        do {
            current = REACH.get();
            if (Double.longBitsToDouble(current) >= wanted) {
                return;
            }
        } while (!REACH.compareAndSet(current, Double.doubleToLongBits(wanted)));
    }
}
