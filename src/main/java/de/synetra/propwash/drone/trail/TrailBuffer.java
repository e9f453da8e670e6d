package de.synetra.propwash.drone.trail;

/**
 * A fixed-capacity ring of trail samples: once full, every push overwrites the
 * oldest sample, so the newest {@link #capacity()} points are always kept.
 */
public final class TrailBuffer {

    private final int capacity;
    private final double[] times;
    private final double[] xs;
    private final double[] ys;
    private final double[] zs;
    private final float[] lives;

    /** Index of the oldest sample in the backing arrays. */
    private int start;

    /**
     * Between 0 and capacity. Samples occupy start .. start + size - 1, taken modulo capacity.
     */
    private int size;

    public TrailBuffer(int capacity) {
        if (capacity < 2) {
            throw new IllegalArgumentException("Kapazität zu klein: " + capacity);
        }
        this.capacity = capacity;
        this.times = new double[capacity];
        this.xs = new double[capacity];
        this.ys = new double[capacity];
        this.zs = new double[capacity];
        this.lives = new float[capacity];
    }

    public int capacity() {
        return capacity;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        // The arrays are not zeroed. Stale slots stay unreachable because index() checks against
        // size.
        start = 0;
        size = 0;
    }

    /** Appends a sample, dropping the oldest one when the buffer is full. */
    public void push(double time, double x, double y, double z, float life) {
        int slot;
        // When full, the oldest slot is overwritten and start advances, so size stays the same.
        // Example: capacity 3, start 0: the push writes slot 0 and start becomes 1.
        if (size == capacity) {
            slot = start;
            start = (start + 1) % capacity;
        } else {
            slot = (start + size) % capacity;
            size++;
        }
        times[slot] = time;
        xs[slot] = x;
        ys[slot] = y;
        zs[slot] = z;
        lives[slot] = life;
    }

    /** Drops samples whose age reached their own lifetime; returns how many were removed. */
    public int expire(double now) {
        int dropped = 0;
        while (size > 0) {
            int oldest = start;
            // Only the oldest sample is checked. A newer sample with a shorter life survives until
            // every older sample ahead of it has expired.
            if (now - times[oldest] < lives[oldest]) {
                break;
            }
            start = (start + 1) % capacity;
            size--;
            dropped++;
        }
        // An empty buffer restarts at slot 0.
        if (size == 0) {
            start = 0;
        }
        return dropped;
    }

    private int index(int i) {
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException(i + " von " + size);
        }
        return (start + i) % capacity;
    }

    /** Time of sample {@code i}; 0 is the oldest kept sample. */
    public double time(int i) {
        return times[index(i)];
    }

    public double x(int i) {
        return xs[index(i)];
    }

    public double y(int i) {
        return ys[index(i)];
    }

    public double z(int i) {
        return zs[index(i)];
    }

    public float life(int i) {
        return lives[index(i)];
    }

    /** Index of the newest sample. */
    public int newest() {
        // Returns -1 when empty. Calling time(newest()) on an empty buffer throws.
        return size - 1;
    }
}
