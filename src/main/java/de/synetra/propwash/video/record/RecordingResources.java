package de.synetra.propwash.video.record;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

/**
 * How much machine a recording run may take: encoder threads and the frame buffer size.
 */
public final class RecordingResources {

    public static final long MB = 1024L * 1024L;

    /** The smallest automatic buffer. */
    public static final long MIN_BUFFER = 256 * MB;
    /** The largest automatic buffer. */
    public static final long MAX_AUTO_BUFFER = 2048 * MB;

    /** The most encoder threads ever chosen. */
    public static final int MAX_THREADS = 12;

    private RecordingResources() {}

    /**
     * Encoder threads to use when nothing has been asked for.
     *
     * <p>About 60% of the cores, less two, clamped to [1, {@link #MAX_THREADS}].</p>
     */
    public static int encoderThreads(int availableProcessors) {
        // E.g. 8 cores gives round(4.8) - 2 = 3, 4 cores gives 0 and is raised to 1, and 32 cores
        // gives 17 and is capped at 12.
        return Math.max(1, Math.min(MAX_THREADS, (int) Math.round(availableProcessors * 0.6) - 2));
    }

    /**
     * The buffer size to use when nothing has been configured: a sixteenth of physical memory,
     * or a quarter of the heap when physical memory is unknown, clamped to
     * [{@link #MIN_BUFFER}, {@link #MAX_AUTO_BUFFER}].
     */
    public static long autoBuffer(long physicalMemory, long maxHeap) {
        // E.g. 16 GiB of RAM gives 1 GiB. 2 GiB gives 128 MB, which is raised to MIN_BUFFER.
        final long basis = physicalMemory > 0L ? physicalMemory / 16L : maxHeap / 4L;

        return Math.max(MIN_BUFFER, Math.min(MAX_AUTO_BUFFER, basis));
    }

    /**
     * Physical memory, where the JVM will say; {@code 0} otherwise.
     *
     * <p>Looked up reflectively, since the method's name differs between JVM versions.</p>
     */
    public static long physicalMemory() {
        try {
            final OperatingSystemMXBean bean = ManagementFactory.getOperatingSystemMXBean();

            for (String name : new String[]{"getTotalMemorySize", "getTotalPhysicalMemorySize"}) {
                try {
                    final Method method = Class.forName("com.sun.management.OperatingSystemMXBean")
                            .getMethod(name);
                    // Any refusal here, from setAccessible or invoke, is caught below and yields
                    // 0.
                    method.setAccessible(true);

                    final Object value = method.invoke(bean);

                    // A result that is not a positive Long falls through to the next name.
                    if (value instanceof Long bytes && bytes > 0) {
                        return bytes;
                    }
                } catch (NoSuchMethodException ignored) {
                    // Not in this release; the next spelling may be.
                }
            }

            return 0L;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Only ever a sizing hint.
            return 0L;
        }
    }
}
