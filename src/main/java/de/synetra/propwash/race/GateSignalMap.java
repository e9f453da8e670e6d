package de.synetra.propwash.race;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each face of each emitter is held powered, so overlapping holds of the
 * same face only switch it off once the last one is released.
 */
public final class GateSignalMap {
    public static final int FACES = 6;

    /**
     * Per emitter key, one hold count per face.
     */
    private final Map<Long, int[]> counts = new HashMap<>();

    /** A face went on: true only when its count went from zero to one. */
    public boolean hold(long emitter, int face) {
        int[] faces = counts.computeIfAbsent(emitter, key -> new int[FACES]);
        // The face must be 0 to 5; any other index throws.
        return faces[face]++ == 0;
    }

    /**
     * A face went off: true only when its count hit zero. An emitter with no held faces
     * left is dropped; releasing a face that is not held does nothing.
     */
    public boolean release(long emitter, int face) {
        int[] faces = counts.get(emitter);
        // Extra releases are ignored, so a count never goes below zero.
        if (faces == null || faces[face] == 0) return false;
        // An emitter is dropped only once all its faces are at zero, so mask() and size() never
        // see an emitter with no held face.
        if (--faces[face] == 0 && mask(faces) == 0) counts.remove(emitter);
        return faces[face] == 0;
    }

    public int mask(long emitter) {
        int[] faces = counts.get(emitter);
        return faces == null ? 0 : mask(faces);
    }

    public boolean isEmpty() {
        return counts.isEmpty();
    }

    public int size() {
        return counts.size();
    }

    /** A snapshot of every emitter's face mask. */
    public Map<Long, Integer> masks() {
        // A new map; later holds and releases do not change it.
        Map<Long, Integer> masks = new HashMap<>();
        for (Map.Entry<Long, int[]> entry : counts.entrySet()) {
            masks.put(entry.getKey(), mask(entry.getValue()));
        }
        return masks;
    }

    private static int mask(int[] faces) {
        int mask = 0;
        for (int face = 0; face < FACES; face++) {
            // Bit n is set for each held face n: faces 0 and 2 held give 5.
            if (faces[face] > 0) mask |= 1 << face;
        }
        return mask;
    }
}
