package de.synetra.propwash.drone.net;

/**
 * Strecken-Budget der Drohnenbewegung: ein Konto, das sich mit
 * {@code StateValidation.refillRate} bis auf {@code StateValidation.burstDistance}
 * auffuellt, dazu eine Grenze fuer Pakete pro Tick.
 */
public final class MoveBudget {

    private double available;
    private long lastNanos;
    private boolean started;

    /**
     * Long.MIN_VALUE makes the first tick always differ and start a fresh count.
     */
    private long packetTick = Long.MIN_VALUE;
    private int packetsInTick;

    /** Fuellt das Budget beim naechsten Zugriff wieder voll, ohne den Tickzaehler zu loeschen. */
    public void restart() {
        // The balance is left as is; the next refill sets it to full capacity.
        started = false;
    }

    /** Hoechstens vier Pakete pro Tick werden angenommen. */
    public boolean admitPacket(long tick) {
        // Any change of tick resets the counter, including a step back to an earlier tick.
        if (tick != packetTick) {
            packetTick = tick;
            packetsInTick = 0;
        }
        packetsInTick++;
        // The fifth and later packets in the same tick are rejected; the counter keeps rising.
        return packetsInTick <= 4;
    }

    /**
     * Bucht eine Strecke ab, wenn das Budget reicht; nicht endliche oder
     * negative Strecken werden abgelehnt.
     */
    public boolean tryConsume(double distance, double maxSpeed, long nowNanos) {
        if (!Double.isFinite(distance) || distance < 0.0) {
            return false;
        }
        refill(maxSpeed, nowNanos);
        if (distance > available) {
            return false;
        }
        available -= distance;
        return true;
    }

    public double available(double maxSpeed, long nowNanos) {
        refill(maxSpeed, nowNanos);
        return available;
    }

    private void refill(double maxSpeed, long nowNanos) {
        double capacity = StateValidation.burstDistance(maxSpeed);
        if (!started) {
            started = true;
            // The first access starts with a full burst budget.
            available = capacity;
            lastNanos = nowNanos;
            return;
        }
        // A clock that runs backward counts as zero elapsed time, and lastNanos never moves back.
        // Half a second adds half the refill rate, up to capacity.
        double elapsed = Math.max(0L, nowNanos - lastNanos) * 1.0e-9;
        lastNanos = Math.max(lastNanos, nowNanos);
        // Capacity is recomputed on every call, so a lower maxSpeed trims the stored balance.
        available = Math.min(capacity,
                available + StateValidation.refillRate(maxSpeed) * elapsed);
    }
}
