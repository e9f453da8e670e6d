/*
 * Stores up to 32 sim events in parallel arrays (type ordinal, time, value, motor) arranged as a
 * ring, exposing them by logical index from oldest to newest. Package code calls add and clear,
 * while readers use the indexed getters, count and contains, all of which go through slot.
 */
package de.synetra.propwash.sim;

/** Ring buffer for 32 scalar sim observations; producers drop the oldest on overflow. */
public final class EventQueue {
    public static final int CAPACITY = 32;

    /**
     * values() returns a fresh array per call, so one copy is cached for decoding stored ordinals.
     */
    private static final SimEventType[] TYPES = SimEventType.values();
    private final int[] types = new int[CAPACITY];
    private final double[] times = new double[CAPACITY];
    private final double[] values = new double[CAPACITY];
    private final int[] motors = new int[CAPACITY];
    /**
     * start is the physical slot of logical index 0 (the oldest entry).
     */
    private int start;
    private int size;
    private int overflow;

    public int size() {
        return size;
    }

    public SimEventType type(int index) {
        return TYPES[types[slot(index)]];
    }

    public double time(int index) {
        return times[slot(index)];
    }

    public double value(int index) {
        return values[slot(index)];
    }

    public int motor(int index) {
        return motors[slot(index)];
    }

    public int overflowCount() {
        return overflow;
    }

    public int count(SimEventType type) {
        int n = 0;
        for (int k = 0; k < size; k++) {
            if (type(k) == type) {
                n++;
            }
        }
        return n;
    }

    public boolean contains(SimEventType type) {
        return count(type) > 0;
    }

    private int slot(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(index);
        }
        // Example: start 30, index 3 gives slot 1, wrapping past the end.
        return (start + index) % CAPACITY;
    }

    void clear() {
        // Arrays are not wiped; old entries become unreachable because size is zero.
        start = 0;
        size = 0;
        overflow = 0;
    }

    void add(SimEventType type, double time, double value, int motor) {
        int slot;
        if (size < CAPACITY) {
            slot = (start + size) % CAPACITY;
            size++;
        } else {
            // When full, the oldest slot is overwritten and start advances, so the next entry
            // becomes index 0.
            slot = start;
            start = (start + 1) % CAPACITY;
            overflow++;
        }
        types[slot] = type.ordinal();
        times[slot] = time;
        values[slot] = value;
        motors[slot] = motor;
    }
}
