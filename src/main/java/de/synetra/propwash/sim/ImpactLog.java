/*
 * Records up to sixteen impacts in parallel arrays indexed by slot, storing each value as a float.
 * add fills slots in order until the log is full and then evicts by lowest speed, and get returns
 * a fresh ImpactSample for each call.
 */
package de.synetra.propwash.sim;

/** Fixed-capacity log of impact events. When full, a new event replaces the weakest entry
 *  if it is stronger or struck something; otherwise it is discarded. */
public final class ImpactLog {
    public static final int CAPACITY = 16;

    private final float[] speed = new float[CAPACITY];
    private final float[] tangential = new float[CAPACITY];
    private final float[] normalX = new float[CAPACITY];
    private final float[] normalY = new float[CAPACITY];
    private final float[] normalZ = new float[CAPACITY];
    private final int[] contacts = new int[CAPACITY];
    private final int[] struck = new int[CAPACITY];
    private final float[] strikeSpin = new float[CAPACITY];
    private int size;
    private int dropped; //events that did not get or lost a slot

    public int size() { return size; }

    public int dropped() { return dropped; }

    public ImpactSample get(int index) {
        if (index >= 0 && index < size) {
            return new ImpactSample(speed[index], tangential[index], normalX[index], normalY[index],
                    normalZ[index], contacts[index], struck[index], strikeSpin[index]);
        }
        throw new IndexOutOfBoundsException(index);
    }

    /** Highest logged impact speed, 0 when empty. */
    public float strongest() {
        float max = 0;
        for (int i = 0; i < size; ++i) max = Math.max(max, speed[i]);
        return max;
    }

    /**
     * Only the counters are reset; the old array contents stay but lie beyond size, so get never
     * returns them.
     */
    void clear() {
        size = 0;
        dropped = 0;
    }

    void add(double speed, double tangential, double nx, double ny, double nz, int contacts, int struck,
            double strikeSpin) {
        int slot = size;
        if (slot >= CAPACITY) {
            // Ties keep the lowest index, since only a strictly smaller speed moves weakest.
            int weakest = 0;
            for (int i = 1; i < CAPACITY; ++i) {
                if (this.speed[i] < this.speed[weakest]) weakest = i;
            }
            // Counted whether the new event is discarded or evicts the old entry, because either
            // way one event leaves the log.
            ++dropped;
            // Example: in a full log whose weakest speed is 2.0, an event at 1.5 with struck 0 is
            // discarded, while the same event with nonzero struck replaces it.
            if (this.speed[weakest] >= speed && struck == 0) return;
            slot = weakest;
        } else {
            ++size;
        }
        this.speed[slot] = (float) speed;
        this.tangential[slot] = (float) tangential;
        normalX[slot] = (float) nx;
        normalY[slot] = (float) ny;
        normalZ[slot] = (float) nz;
        this.contacts[slot] = contacts;
        this.struck[slot] = struck;
        this.strikeSpin[slot] = (float) strikeSpin;
    }
}
