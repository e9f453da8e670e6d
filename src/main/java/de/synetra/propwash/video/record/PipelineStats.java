/*
 * Collects counters for each stage of the recording pipeline: callers report durations and events
 * through the stage methods, which add to running sums and raise maximum fields, while the spool
 * counters are fed by FrameQueue. snapshot() copies every field, the preset counts and the
 * garbage-collection totals into an immutable Snapshot, with GC counts and times taken relative to
 * when this object was constructed. Snapshot.since subtracts an earlier snapshot to get the
 * figures for one interval, and summary() formats them into a single line.
 */
package de.synetra.propwash.video.record;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Die Zähler der Aufnahmekette: Zeiten und Mengen je Stufe, verlorene Bilder,
 * Auslagerung, Heap und Garbage Collection. {@link #snapshot} liefert einen Blick
 * auf alle Werte.
 */
public final class PipelineStats {

    /** Sollbildrate, mindestens 1. */
    private final int fps;

    /**
     * The counters follow one pattern: a count, a sum of nanoseconds and a largest single value.
     * The Snapshot averages divide the sum by its count, and the maximum is reported on its own.
     */
    private volatile long renderFrames;
    private volatile long frameNanos;          /* vergangene Zeit zwischen zwei Bildern */
    private volatile long frameNanosMax;
    private volatile long captures;
    private volatile long captureNanos;
    private volatile long captureNanosMax;
    private volatile long readbacks;
    private volatile long readbackNanos;
    private volatile long readbackNanosMax;
    /**
     * Sum of the latency values from all readback calls; latency() divides it by readbacks to get
     * the mean.
     */
    private volatile long latencyFrames;
    private volatile long latencyFramesMax;

    private volatile long ringFullDrops;       /* verloren, weil der Auslese-Ring voll war */
    private volatile long memoryDrops;         /* verloren mangels Speicher */
    private volatile long gameGapSlots;        /* Bildplätze, die das Spiel ausließ */
    private volatile long decimated;           /* ausgedünnte Bildplätze */
    /**
     * Grows by one plus the gap on each slot call, so it also counts the positions the game
     * skipped.
     */
    private volatile long slots;
    private volatile long encoded;
    private volatile long encodeNanos;
    private volatile long encodeNanosMax;
    private volatile long writeNanos;
    private volatile long repeats;
    private volatile int queueMax;

    /** Auslagerung: Bilder, die in die Spooldatei geschrieben und zurückgelesen wurden. */
    private volatile long spoolWrites;
    private volatile long spoolWriteNanos;
    private volatile long spoolReads;

    /** Höchste Heapbelegung und Größe der Bildpuffer. */
    private volatile long heapPeak;
    private volatile long poolBytes;

    /**
     * GC totals at construction; snapshot subtracts them, so the reported GC figures cover only
     * the lifetime of this object.
     */
    private final long gcCountStart;
    private final long gcMillisStart;

    /**
     * One count per preset bucket. PRESETS is a compile-time constant, so it can be used here
     * before its declaration.
     */
    private final AtomicLongArray presets = new AtomicLongArray(PRESETS);

    public static final int PRESETS = 4;

    public PipelineStats(int fps) {
        // A value of 0 or below becomes 1.
        this.fps = Math.max(1, fps);
        long[] gc = gc();
        gcCountStart = gc[0];
        gcMillisStart = gc[1];
    }

    public int fps() {
        return fps;
    }

    /** Ein gerendertes Bild mit dem Abstand zum vorigen. */
    public void renderFrame(long intervalNanos) {
        renderFrames++;
        // Intervals of zero or below add to the frame count but not to the time sum. For example,
        // 61 frames with 60 intervals totalling 1e9 ns give gameFps 61.0 but frameMs about 16.39.
        if (intervalNanos > 0) {
            frameNanos += intervalNanos;
            if (intervalNanos > frameNanosMax) {
                frameNanosMax = intervalNanos;
            }
        }
    }

    /** Dauer eines Aufnahmeauftrags. */
    public void captured(long nanos) {
        captures++;
        captureNanos += nanos;
        if (nanos > captureNanosMax) {
            captureNanosMax = nanos;
        }
    }

    /** Ein ausgelesenes Bild: Dauer und Latenz in Bildern. */
    public void readback(long nanos, long latency) {
        readbacks++;
        readbackNanos += nanos;
        if (nanos > readbackNanosMax) {
            readbackNanosMax = nanos;
        }
        latencyFrames += latency;
        if (latency > latencyFramesMax) {
            latencyFramesMax = latency;
        }
    }

    /** Ein Bild ging verloren, weil der Auslese-Ring voll war. */
    public void ringFull() {
        ringFullDrops++;
    }

    /** Ein Bild ging mangels Speicher verloren. */
    public void memoryFull() {
        memoryDrops++;
    }

    /** Ein Bildplatz wurde ausgedünnt. */
    public void decimated() {
        decimated++;
    }

    /** Ein Bildplatz, dazu {@code gap} vom Spiel ausgelassene Plätze. */
    public void slot(long gap) {
        // A negative gap is treated as 0. For example, slot(2) adds 3 to slots and 2 to
        // gameGapSlots, so gapShare is 2/3 if nothing else has been counted.
        slots += 1 + Math.max(0, gap);
        gameGapSlots += Math.max(0, gap);
    }

    /** Ein komprimiertes Bild; das Preset wird auf 0..{@code PRESETS - 1} begrenzt gezählt. */
    public void encoded(long nanos, int preset) {
        encoded++;
        encodeNanos += nanos;
        if (nanos > encodeNanosMax) {
            encodeNanosMax = nanos;
        }
        // The preset is clamped into the bucket range, so preset -1 is counted in bucket 0 and
        // preset 7 in bucket 3.
        presets.incrementAndGet(Math.max(0, Math.min(PRESETS - 1, preset)));
    }

    /** Ein Wiederholbild. */
    public void repeated() {
        repeats++;
    }

    /**
     * There is no separate count for writes; writeMs averages this sum over the number of encoded
     * frames.
     */
    public void written(long nanos) {
        writeNanos += nanos;
    }

    public void queue(int depth) {
        // Only keeps the deepest queue reported so far. Snapshot.since passes this maximum through
        // unchanged.
        if (depth > queueMax) {
            queueMax = depth;
        }
    }

    /** Ein Bild in die Spooldatei geschrieben. */
    public synchronized void spoolWrite(long nanos) {
        spoolWrites++;
        spoolWriteNanos += nanos;
    }

    /** Ein Bild aus der Spooldatei zurückgelesen. */
    public void spoolRead() {
        spoolReads++;
    }

    public void pool(long bytes) {
        // Replaces the value instead of adding to it. FrameQueue.acquire passes allocated times
        // frameBytes, so this holds the current total size of the pool.
        poolBytes = bytes;
    }

    /** Merkt die höchste Heapbelegung. */
    public void sampleHeap() {
        Runtime runtime = Runtime.getRuntime();
        // Heap in use at this moment. The peak is only as accurate as how often this method is
        // called.
        long used = runtime.totalMemory() - runtime.freeMemory();
        if (used > heapPeak) {
            heapPeak = used;
        }
    }

    public Snapshot snapshot() {
        long[] gc = gc();
        // Copies the preset counts into a new array, so later increments do not change the
        // snapshot being returned.
        long[] presetCounts = new long[PRESETS];
        for (int i = 0; i < PRESETS; i++) {
            presetCounts[i] = presets.get(i);
        }
        return new Snapshot(fps, renderFrames, frameNanos, frameNanosMax, captures, captureNanos,
                captureNanosMax, readbacks, readbackNanos, readbackNanosMax, latencyFrames,
                latencyFramesMax, ringFullDrops, memoryDrops, gameGapSlots, decimated, slots, encoded,
                encodeNanos, encodeNanosMax, writeNanos, repeats, queueMax, spoolWrites,
                spoolWriteNanos, spoolReads, heapPeak, poolBytes, gc[0] - gcCountStart,
                gc[1] - gcMillisStart, presetCounts);
    }

    private static long[] gc() {
        long count = 0;
        long millis = 0;
        for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Math.max discards the -1 that a collector bean reports when a value is undefined.
            count += Math.max(0, bean.getCollectionCount());
            millis += Math.max(0, bean.getCollectionTime());
        }
        return new long[] {count, millis};
    }

    /**
     * Ein gemeinsamer Blick auf die Zähler. {@link #since} rechnet die Differenz zu
     * einem älteren Blick.
     */
    public record Snapshot(int fps, long renderFrames, long frameNanos, long frameNanosMax, long captures,
                           long captureNanos, long captureNanosMax, long readbacks, long readbackNanos,
                           long readbackNanosMax, long latencyFrames, long latencyFramesMax, long ringFullDrops,
                           long memoryDrops, long gameGapSlots, long decimated, long slots, long encoded,
                           long encodeNanos, long encodeNanosMax, long writeNanos, long repeats, int queueMax,
                           long spoolWrites, long spoolWriteNanos, long spoolReads, long heapPeak,
                           long poolBytes, long gcCount, long gcMillis, long[] presets) {

        /** Bildrate des Spiels. */
        public double gameFps() {
            // Frames per second of measured frame time. For example, 120 frames over 2e9 ns give
            // 60.0. With no time recorded it returns 0.
            return frameNanos <= 0 ? 0 : renderFrames * 1e9 / frameNanos;
        }

        /** Mittlere Zeit zwischen zwei Bildern in Millisekunden. */
        public double frameMs() {
            return average(frameNanos, renderFrames);
        }

        public double captureMs() {
            return average(captureNanos, captures);
        }

        public double readbackMs() {
            return average(readbackNanos, readbacks);
        }

        /** Aufnahme- und Auslesezeit je Bild zusammen. */
        public double renderThreadMs() {
            return captureMs() + readbackMs();
        }

        /** Mittlere Latenz in Bildern, bis das Bild ausgelesen ist. */
        public double latency() {
            // Mean latency in frames per readback; for example, latencies 2, 3 and 4 give 3.0.
            return readbacks == 0 ? 0 : (double) latencyFrames / readbacks;
        }

        public double encodeMs() {
            return average(encodeNanos, encoded);
        }

        public double encoderFps() {
            // Throughput of pure encoding time, not wall-clock time. For example, 30 frames
            // encoded in 10 ms each give 3e8 ns and 100 frames per second.
            return encodeNanos <= 0 ? 0 : encoded * 1e9 / encodeNanos;
        }

        public double writeMs() {
            return average(writeNanos, encoded);
        }

        public double spoolWriteMs() {
            return average(spoolWriteNanos, spoolWrites);
        }

        public long lostFrames() {
            // Repeated frames and slots skipped by the game are not counted as lost.
            return ringFullDrops + memoryDrops + decimated;
        }

        /** Anteil der vom Spiel ausgelassenen Bildplätze (0..1). */
        public double gapShare() {
            return slots <= 0 ? 0 : (double) gameGapSlots / slots;
        }

        /** Differenz von {@code this} zu einem älteren {@link Snapshot} (Höchstwerte bleiben unverändert). */
        public Snapshot since(Snapshot earlier) {
            // Counts and sums become differences. fps, all maximum fields, queueMax, heapPeak and
            // poolBytes are taken from this snapshot as they are.
            long[] p = new long[PRESETS];
            for (int i = 0; i < PRESETS; i++) {
                // Both snapshots must hold PRESETS entries; any array built by snapshot() or
                // since() does.
                p[i] = presets[i] - earlier.presets[i];
            }
            return new Snapshot(fps, renderFrames - earlier.renderFrames, frameNanos - earlier.frameNanos,
                    frameNanosMax, captures - earlier.captures, captureNanos - earlier.captureNanos,
                    captureNanosMax, readbacks - earlier.readbacks, readbackNanos - earlier.readbackNanos,
                    readbackNanosMax, latencyFrames - earlier.latencyFrames, latencyFramesMax,
                    ringFullDrops - earlier.ringFullDrops, memoryDrops - earlier.memoryDrops,
                    gameGapSlots - earlier.gameGapSlots, decimated - earlier.decimated,
                    slots - earlier.slots, encoded - earlier.encoded, encodeNanos - earlier.encodeNanos,
                    encodeNanosMax, writeNanos - earlier.writeNanos, repeats - earlier.repeats, queueMax,
                    spoolWrites - earlier.spoolWrites, spoolWriteNanos - earlier.spoolWriteNanos,
                    spoolReads - earlier.spoolReads, heapPeak, poolBytes, gcCount - earlier.gcCount,
                    gcMillis - earlier.gcMillis, p);
        }

        /** Die kompakte Zeile mit allen Kennwerten. */
        public String summary() {
            // Locale.ROOT keeps the decimal point independent of the default locale. Bytes are
            // divided by 1024*1024 using integer division, so 1.9 MB is shown as 1.
            return String.format(Locale.ROOT,
                    "Spiel %.1f FPS (Bildzeit %.2f ms, max %.1f ms), Renderthread %.3f ms/Bild "
                            + "(Auftrag %.3f, max %.2f; Auslesen %.3f, max %.2f), GPU-Latenz %.2f Bilder "
                            + "(max %d), Bildplätze %d (vom Spiel ausgelassen %d = %.1f %%), "
                            + "verloren %d (Auslese-Ring %d, Speicher %d, ausgedünnt %d), "
                            + "Encoder %.1f B/s (%.2f ms/Bild, max %.1f ms, Presets %d/%d/%d/%d), "
                            + "Wiederholbilder %d, Schreiben %.3f ms/Bild, Warteschlange max %d, "
                            + "ausgelagert %d (%.2f ms/Bild), zurückgelesen %d, Puffer %d MB, "
                            + "Heap-Spitze %d MB, GC %d× %d ms",
                    gameFps(), frameMs(), frameNanosMax / 1e6, renderThreadMs(), captureMs(),
                    captureNanosMax / 1e6, readbackMs(), readbackNanosMax / 1e6, latency(), latencyFramesMax,
                    slots, gameGapSlots, gapShare() * 100, lostFrames(), ringFullDrops, memoryDrops,
                    decimated, encoderFps(), encodeMs(), encodeNanosMax / 1e6, presets[0], presets[1],
                    presets[2], presets[3], repeats, writeMs(), queueMax, spoolWrites,
                    spoolWriteMs(), spoolReads, poolBytes / (1024 * 1024), heapPeak / (1024 * 1024),
                    gcCount, gcMillis);
        }

        private static double average(long nanos, long count) {
            // Divides the nanosecond sum by the count and then by 1e6 to get milliseconds. For
            // example, 50e6 ns over 10 items gives 5.0. A count of zero or below gives 0 instead
            // of dividing.
            return count <= 0 ? 0 : (double) nanos / count / 1e6;
        }
    }
}
