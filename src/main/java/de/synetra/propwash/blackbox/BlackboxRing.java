package de.synetra.propwash.blackbox;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Fixed-capacity single-producer/single-consumer ring of blackbox items: copies
 * of captured samples and control messages (start/stop), in FIFO order between
 * the FC thread (producer) and the encoding thread (consumer). All slots are
 * pre-allocated:
 *
 * <ul>
 *   <li>{@link #offerSample(int, int[])} — {@code arraycopy} the 56 state ints
 *       into the 56-int slot. Returns {@code false} when full — leaving queue
 *       headroom for control messages.</li>
 *   <li>{@link #offerControl(int, Object)} — a start/stop payload; only fails on
 *       full capacity.</li>
 * </ul>
 *
 * <p>Release/acquire via {@link AtomicLong}: the producer publishes a slot
 * (lazySet head) only after filling it, and the consumer frees it (lazySet
 * tail) only after consuming it.
 */
public final class BlackboxRing {

    public static final int KIND_MAIN = 1;
    public static final int KIND_RESUME = 2; // first iteration after a gap-pause
    public static final int KIND_START = 3;
    public static final int KIND_STOP = 4;

    /** Slots samples must leave free so control messages still fit. */
    static final int CONTROL_RESERVE = 8;

    private final int capacity;
    private final int mask;
    private final int[] data;   // capacity * WIDTH
    private final int[] kinds;
    private final Object[] payloads;
    private final AtomicLong head = new AtomicLong(); // written by producer
    private final AtomicLong tail = new AtomicLong(); // written by consumer

    public BlackboxRing(int capacityPowerOfTwo) {
        // Rounds down to a power of two, at least 16, which the mask needs. Example: 8192 → 8192,
        // 10000 → 8192, 5 → 16.
        this.capacity = Integer.highestOneBit(Math.max(16, capacityPowerOfTwo));
        this.mask = this.capacity - 1;
        this.data = new int[this.capacity * BlackboxSample.WIDTH];
        this.kinds = new int[this.capacity];
        this.payloads = new Object[this.capacity];
    }

    public int capacity() { return capacity; }

    /**
     * head and tail only ever grow, so their difference is the number of queued items.
     */
    public int size() { return (int) (head.get() - tail.get()); }

    /** Producer: copies one state row; {@code false} = full (never overwrites).
     *  Stops {@code CONTROL_RESERVE} slots early so control messages always fit. */
    public boolean offerSample(int kind, int[] sample) {
        long h = head.get();
        // With capacity 8192, samples are refused once 8184 items are queued.
        if (h - tail.get() >= capacity - CONTROL_RESERVE) return false;
        int slot = (int) (h & mask);
        System.arraycopy(sample, 0, data, slot * BlackboxSample.WIDTH, BlackboxSample.WIDTH);
        kinds[slot] = kind;
        // Clears a stale control payload so consumers never see it on a sample.
        payloads[slot] = null;
        // Published only after the row, kind and payload are written, so the consumer never reads
        // a half-filled slot.
        head.lazySet(h + 1);
        return true;
    }

    /** Producer: enqueues a control payload; {@code false} = full. */
    public boolean offerControl(int kind, Object payload) {
        long h = head.get();
        // Controls may use the reserved slots and fail only when the ring is completely full.
        if (h - tail.get() >= capacity) return false;
        int slot = (int) (h & mask);
        kinds[slot] = kind;
        payloads[slot] = payload;
        head.lazySet(h + 1);
        return true;
    }

    public boolean isEmpty() { return head.get() == tail.get(); }

    /** Consumer: peek the kind of the oldest queued item. */
    public int peekKind() { return kinds[(int) (tail.get() & mask)]; }

    /** Consumer: peek the control payload of the oldest queued item. */
    public Object peekPayload() { return payloads[(int) (tail.get() & mask)]; }

    /** Consumer: offset of the oldest queued sample's state row in {@link #data()}. */
    public int peekOffset() { return (int) (tail.get() & mask) * BlackboxSample.WIDTH; }

    /** The pool the consumer reads a sample's {@link #peekOffset()} row from. */
    public int[] data() { return data; }

    /** Consumer: drops the oldest item, clearing its payload reference so it
     *  can be collected. */
    public void release() {
        long t = tail.get();
        // Cleared before the slot is freed. Once tail moves, the producer may reuse the slot, and
        // a later clear could erase its new payload.
        payloads[(int) (t & mask)] = null;
        tail.lazySet(t + 1);
    }
}
