/*
 * Holds the recorder's on/off flag, sample rate and storage size; sanitize repairs a null rate or
 * an unlisted size in place, and copy duplicates the three fields.
 */
package de.synetra.propwash.blackbox;

import java.util.List;

/** Recorder configuration. Disabled by default. */
public final class BlackboxConfig {

    /** Allowed storage sizes in megabytes (1 MB = 1024 × 1024 bytes). */
    public static final List<Integer> STORAGE_MEGABYTES = List.of(128, 256, 512, 1024, 2048, 4096);

    public static final int DEFAULT_STORAGE_MEGABYTES = 512;

    public boolean enabled = false;

    public BlackboxRate rate = BlackboxRate.FULL;

    public int storageMegabytes = DEFAULT_STORAGE_MEGABYTES;

    public static void sanitize(BlackboxConfig config) {
        if (config.rate == null) {
            config.rate = BlackboxRate.FULL;
        }
        // contains compares boxed Integers by equals, so any value not in the list falls back to
        // 512.
        if (!STORAGE_MEGABYTES.contains(config.storageMegabytes)) {
            config.storageMegabytes = DEFAULT_STORAGE_MEGABYTES;
        }
    }

    public BlackboxConfig copy() {
        BlackboxConfig c = new BlackboxConfig();
        c.enabled = enabled;
        c.rate = rate;
        c.storageMegabytes = storageMegabytes;
        return c;
    }

    /** The storage limit in bytes. */
    public long maxBytes() {
        // Shifting by 20 multiplies by 1048576, and the long cast matters because 4096 << 20
        // overflows int; 512 gives 536870912.
        return (long) storageMegabytes << 20;
    }
}
