package de.synetra.propwash.blackbox;

import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.FcListener;
import de.synetra.propwash.sim.FcSample;

import java.nio.file.Path;
import java.time.ZonedDateTime;

/**
 * Per-{@link de.synetra.propwash.sim.DroneSim} blackbox recording, hooked to
 * the FC sample bus.
 *
 * <p>Records only while <b>armed</b> and while the gate is open or a failsafe
 * stage is active. Logging may start/stop multiple times in a session.
 *
 * <p>Threading: {@link #onFcSample} runs on the producer (sim) thread; sample
 * copies are pushed into the SPSC {@link BlackboxRing} and a
 * {@link BlackboxWriter} turns them into bytes (on its own thread when
 * threaded, otherwise drained on the caller thread). Backpressure never blocks
 * the FC — a full ring drops the sample and pauses logging until the next
 * I-frame position, where it resumes.
 *
 * <p>A runtime failure while sampling disables the recorder and closes the
 * open log; {@link #failure()} reports it.
 */
public final class BlackboxRecorder implements FcListener {

    /** SPSC capacity in samples. */
    public static final int RING_CAPACITY = 8192;

    /** Microseconds per FC substep. */
    public static final long SUBSTEP_MICROS = 500L;

    /** Recorder status. */
    public enum State { OFF, READY, WAITING, LOGGING, PAUSED, FULL }

    private final BlackboxRing ring;
    private final BlackboxWriter writer;
    private final boolean threaded;
    /**
     * One reusable row per recorder. Each tick fills it and the ring copies it, so the tick
     * allocates nothing.
     */
    private final int[] sample = new int[BlackboxSample.WIDTH];

    // --- config (producer thread) ---------------------------------------
    private boolean enabled;
    private int denominator = 1;
    private boolean gate = true;         // logging wanted while armed
    private boolean switchBound;         // a blackbox switch is configured
    /**
     * 1023 is the top of the RSSI range the sampler clamps to.
     */
    private int rssi = 1023;
    private int extraModes;
    private boolean rescue;
    private String craftName = "";
    /**
     * 512 MiB (512 × 1024 × 1024).
     */
    private long maxBytes = 536870912L;

    // --- recording state (producer thread) ------------------------------
    private boolean logging;
    private boolean paused;    // waiting for the next I-frame position to resume
    private boolean resumeNext;
    private boolean armedSeen; // for the "waiting" hint
    private int logId;
    private int iteration;     // log ticks since the log started
    private int iInterval = 32;
    private int logDenominator = 1;
    private long timeBase;
    private int periodUs = 500;
    private int pushed;
    private long dropped;
    private String failure;

    /**
     * @param directory   blackbox folder
     * @param threaded    {@code true} to encode on the writer's own thread,
     *                    {@code false} to drain on the caller thread
     */
    public BlackboxRecorder(Path directory, boolean threaded) {
        this.ring = new BlackboxRing(RING_CAPACITY);
        this.writer = new BlackboxWriter(ring, new BlackboxLibrary(directory));
        this.threaded = threaded;
    }

    public BlackboxWriter writer() { return writer; }

    public BlackboxLibrary library() { return writer.library(); }

    /**
     * Pushes the current configuration.
     */
    public void configure(boolean enabled, BlackboxRate rate, boolean switchBound, boolean gate,
            int rssi, int extraModes, boolean rescue, String craftName, long maxBytes) {
        this.enabled = enabled;
        // A null rate logs every iteration.
        this.denominator = rate == null ? 1 : rate.denominator();
        this.switchBound = switchBound;
        this.gate = gate;
        this.rssi = rssi;
        // The BLACKBOX mode bit is logged only when a switch is bound and its gate is open.
        this.extraModes = extraModes | (switchBound && gate ? BlackboxModes.BLACKBOX : 0);
        this.rescue = rescue;
        this.craftName = craftName == null ? "" : craftName;
        this.maxBytes = maxBytes;
    }

    /** One FC iteration. */
    @Override
    public void onFcSample(DroneSim sim, FcSample s) {
        try {
            sample(sim, s);
        } catch (RuntimeException exception) {
            // The recorder is an observer of the realtime tick. Disable it for
            // the session rather than propagating an exception into the FC.
            failure = exception.getClass().getSimpleName() + ": " + exception.getMessage();
            enabled = false;
            // Pushes STOP so the writer closes the open log.
            if (logging) stop();
        }
    }

    private void sample(DroneSim sim, FcSample s) {
        // Disarming always ends the log. The next arm starts a new log with the next id.
        if (!s.armed) {
            armedSeen = false;
            if (logging) stop();
            return;
        }
        armedSeen = true;
        // An active failsafe logs even with the gate closed.
        boolean wanted = gate || s.failsafeStage > 0;
        // A start is tried only when enabled and wanted. If the ring has no room, the tick is
        // skipped and the start is retried on the next tick.
        if (!logging && (!enabled || !wanted || !start(sim, s))) return;
        // Once the writer has closed this log, samples are dropped until disarm. logging stays
        // true, so state() reports FULL.
        if (writer.closed(logId)) return;
        // Counts every armed tick, including paused and decimated ones, so logged times stay
        // continuous. The unsigned remainder below keeps phase in 0..iInterval-1 even after the
        // counter wraps negative.
        int n = iteration++;
        // Position within the I-frame interval; P-frames are decimated by
        // logDenominator within it.
        int phase = Integer.remainderUnsigned(n, iInterval);
        if (paused) {
            // Only resume at an I-frame position, so the gap is bridged by a
            // full frame.
            if (!wanted || phase != 0) return;
            paused = false;
            resumeNext = true;
            // The I-iteration proceeds to push as a resume frame.
        } else if (!wanted) {              // gate closed → pause
            paused = true;
            return;
        }
        if (phase % logDenominator != 0) return;
        // Keeps only the low 32 bits of the microsecond clock. Example: periodUs 500 and n 2000
        // add 1,000,000 µs.
        int time = (int) (timeBase + (long) n * periodUs);
        BlackboxSampler.fill(sample, n, time, s, rssi, extraModes, rescue);
        // If the resume frame is dropped, resumeNext stays set, so the next push after re-pausing
        // is still marked as a resume.
        if (!ring.offerSample(resumeNext ? BlackboxRing.KIND_RESUME : BlackboxRing.KIND_MAIN, sample)) {
            paused = true;
            dropped++;
            writer.wake();
            return;
        }
        resumeNext = false;
        // Wakes or drains every 32 pushes, not on every tick.
        if ((++pushed & 31) == 0) wake();
    }

    /** Pushes a start control; false (retry next iteration) if the ring is full. */
    private boolean start(DroneSim sim, FcSample s) {
        // A divider below 1 is treated as 1.
        int divider = Math.max(1, s.loopDivider);
        String startedAt = startedAt(ZonedDateTime.now());
        // Snapshot of the active configuration for the log header.
        BlackboxSetup setup = BlackboxSetup.of(craftName, startedAt, divider, denominator,
                s.voltage, sim.activePid(), sim.activeRates(), sim.activeFilters(), sim.params());
        // The id, timing and logging flag are committed only after the START control is queued. A
        // failed start therefore uses no id.
        int id = logId + 1;
        String fileName = BlackboxLibrary.fileName(startedAt, craftName);
        if (!ring.offerControl(BlackboxRing.KIND_START,
                new BlackboxWriter.Start(id, setup, fileName, maxBytes))) {
            return false;                  // full of samples; wait for the writer
        }
        logId = id;
        iInterval = setup.iInterval();
        logDenominator = Math.min(setup.pDenominator(), iInterval);
        periodUs = setup.loopPeriodUs();
        // Example: substep 2000 × 500 µs → a time base of 1,000,000 µs.
        timeBase = s.substep * SUBSTEP_MICROS;
        iteration = 0;
        paused = false;
        resumeNext = false;
        logging = true;
        // The writer thread starts lazily on the first log.
        if (threaded) writer.ensureStarted();
        wake();
        return true;
    }

    private void stop() {
        logging = false;
        paused = false;
        // Samples stop CONTROL_RESERVE slots early, so this STOP has room unless controls have
        // already used up the reserve.
        ring.offerControl(BlackboxRing.KIND_STOP, logId);
        wake();
    }

    private void wake() {
        if (threaded) writer.wake();
        else writer.drainAll();
    }

    /** The session ended: close the current log. */
    public void sessionEnded() {
        armedSeen = false;
        if (logging) stop();
    }

    /** Drains synchronously when not threaded; otherwise waits up to
     *  {@code timeoutNanos} for the writer to go idle. */
    public boolean flush(long timeoutNanos) {
        if (!threaded) {
            writer.drainAll();
            return true;
        }
        return writer.awaitIdle(timeoutNanos);
    }

    public State state() {
        if (logging) {
            if (writer.closed(logId)) return State.FULL;
            return paused ? State.PAUSED : State.LOGGING;
        }
        if (!enabled) return State.OFF;
        // WAITING means armed with the gate closed.
        return armedSeen && !gate ? State.WAITING : State.READY;
    }

    public boolean logging() { return logging; }

    public long dropped() { return dropped; }

    /** Last recorder exception that disabled blackbox for this session. */
    public String failure() { return failure; }

    /** The id of the currently open log (0 before the first). */
    public int logId() { return logId; }

    /** Local start time with its UTC offset in minutes, formatted by
     *  {@link BlackboxSetup#formatDateTime}. */
    static String startedAt(ZonedDateTime now) {
        // The offset is in whole minutes. Example: +02:00 → 120, -03:30 → -210.
        return BlackboxSetup.formatDateTime(
                now.getYear(), now.getMonthValue(), now.getDayOfMonth(),
                now.getHour(), now.getMinute(), now.getSecond(),
                now.getOffset().getTotalSeconds() / 60);
    }
}
