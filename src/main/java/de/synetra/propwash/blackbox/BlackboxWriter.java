package de.synetra.propwash.blackbox;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.locks.LockSupport;

/**
 * Drains the event ring into Betaflight {@code .bbl} files: one file per log, never two
 * simultaneous handles. All file I/O lives here, on the writer's own thread.
 */
public final class BlackboxWriter implements Runnable {

    /**
     * Payload of a kind-3 ring event; maxBytes is the budget for the whole library, raised to at
     * least 1 MiB.
     */
    public record Start(int logId, BlackboxSetup setup, String fileName, long maxBytes) { }

    /**
     * Bytes counts only data actually flushed to disk; full is true when the size budget ended the
     * log.
     */
    public record Saved(Path path, long bytes, long frames, boolean full) { }

    /**
     * Half the 64 KiB buffer, so a flush starts well before the buffer fills.
     */
    static final int FLUSH_BYTES = 32_768;
    static final long IDLE_PARK_NANOS = 50_000_000L;     // ~20 Hz fallback drain
    static final long FLUSH_INTERVAL_NANOS = 250_000_000L; // idle logs still reach disk every ~0.25 s

    private final BlackboxRing ring;
    private final BlackboxLibrary library;
    private final BlackboxBuffer buffer = new BlackboxBuffer(65_536);
    private final BlackboxEncoder encoder = new BlackboxEncoder(buffer);

    private OutputStream out;
    private Path path;
    /**
     * -1 until the first log opens.
     */
    private int logId = -1;
    private long written;
    private long maxBytes;
    /**
     * Size of the other files in the library, checked together with written against maxBytes.
     */
    private long othersBytes;
    private long lastFlushNanos;

    private volatile Thread thread;
    private volatile boolean running = true;
    /**
     * Set when the size budget or an I/O failure ends a log; closed(id) is how the producer sees
     * it.
     */
    private volatile int closedLogId = -1;
    private volatile String currentFile;
    private volatile long currentBytes;
    private volatile Saved lastSaved;
    private volatile String lastError;
    private volatile int pruned;

    public BlackboxWriter(BlackboxRing ring, BlackboxLibrary library) {
        this.ring = ring;
        this.library = library;
    }

    public BlackboxLibrary library() {
        return library;
    }

    /** Starts the daemon thread if it is not running. */
    public synchronized void ensureStarted() {
        // Also restarts the thread if a previous one has died.
        if (thread == null || !thread.isAlive()) {
            Thread t = new Thread(this, "Propwash Blackbox");
            t.setDaemon(true);
            t.setPriority(Thread.NORM_PRIORITY - 1);
            this.thread = t;
            t.start();
        }
    }

    /** Unparks the writer thread, if started. */
    public void wake() {
        Thread t = thread;
        if (t != null) {
            LockSupport.unpark(t);
        }
    }

    public boolean closed(int id) {
        return closedLogId == id;
    }

    public String currentFile() {
        return currentFile;
    }

    /** Bytes written to the open log so far. */
    public long currentBytes() {
        return currentBytes;
    }

    public Saved lastSaved() {
        return lastSaved;
    }

    public String lastError() {
        return lastError;
    }

    public int pruned() {
        return pruned;
    }

    @Override
    public void run() {
        while (running) {
            // The bounded batch makes the loop come back regularly to check running and the idle
            // flush.
            boolean worked = drain(4096);
            if (!worked) {
                flushIfDue(false);
                // The timeout is a fallback for when nobody wakes the writer.
                LockSupport.parkNanos(this, IDLE_PARK_NANOS);
            }
        }
    }

    /** Processes up to {@code max} ring events on the calling thread. Returns whether any were read. */
    public boolean drain(int max) {
        BlackboxRing r = ring;
        int done = 0;
        while (done < max && !r.isEmpty()) {
            int kind = r.peekKind();
            switch (kind) {
                // Frames that arrive while no file is open are dropped, but are still released
                // below.
                case 1, 2 -> {
                    if (out != null) {
                        encoder.frame(r.data(), r.peekOffset(), kind == 2);
                    }
                }
                case 3 -> open((Start) r.peekPayload());
                case 4 -> close((Integer) r.peekPayload(), false);
                // Unknown kinds are skipped and released so that the ring keeps moving.
                default -> { }
            }
            // Released only after handling, because the peeked data and payload belong to the
            // slot.
            r.release();
            done++;
            if (out != null && buffer.size() >= FLUSH_BYTES) {
                flush(true);
            }
        }
        return done > 0;
    }

    /** Drains everything pending, synchronously and flushed. */
    public void drainAll() {
        // Repeats until a pass reads nothing, then forces out whatever is left in the buffer.
        while (drain(Integer.MAX_VALUE)) {
            Thread.onSpinWait();
        }
        flushIfDue(true);
    }

    /** Blocks (bounded) until the background writer thread has caught up with the ring. */
    public boolean awaitIdle(long timeoutNanos) {
        long end = System.nanoTime() + timeoutNanos;
        wake();
        // Polls about once per millisecond; because events are released only after they are
        // handled, an empty ring means all of them were processed.
        while (!ring.isEmpty() && System.nanoTime() < end) {
            Thread.onSpinWait();
            LockSupport.parkNanos(1_000_000);
        }
        return ring.isEmpty();
    }

    private void open(Start start) {
        if (out != null) {
            close(logId, false);                  // open replaces an unmatched log
        }
        logId = start.logId();
        // Whatever the request, the budget is never below 1 MiB.
        maxBytes = Math.max(1L << 20, start.maxBytes());
        written = 0;
        buffer.clear();
        try {
            Files.createDirectories(library.directory());
            // Older logs are pruned to three quarters of the budget before opening, e.g. 75 MiB
            // for 100 MiB, leaving room for the new log.
            pruned += library.pruneTo(maxBytes * 3 / 4, null);
            othersBytes = library.totalBytes();
            Path target = library.uniquePath(start.fileName());
            // CREATE_NEW fails instead of overwriting if the chosen name already exists.
            out = Files.newOutputStream(target,
                    StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
            path = target;
            currentFile = target.getFileName().toString();
            currentBytes = 0;
            encoder.begin(start.setup());
            flush(false);                         // the header reaches disk immediately
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    private void close(int id, boolean full) {
        if (out == null || id != logId) {
            return;                               // nothing open, or a different log
        }
        // The encoder must end before the final flush so that its closing bytes reach the file.
        encoder.end();
        flush(false);
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            lastError = String.valueOf(e.getMessage());
        }
        if (path != null) {
            // If the final flush failed, fail has already cleared path and out, so no Saved is
            // recorded.
            lastSaved = new Saved(path, written, encoder.frames(), full);
        }
        out = null;
        path = null;
        currentFile = null;
        if (full) {
            // A close requested through the ring does not set closedLogId; only the budget or a
            // failure does.
            closedLogId = id;                     // reported as closed by the size budget
        }
    }

    private void flushIfDue(boolean force) {
        long now = System.nanoTime();
        if (out != null && buffer.size() > 0
                && (force || now - lastFlushNanos >= FLUSH_INTERVAL_NANOS)) {
            flush(true);
        }
    }

    private void flush(boolean checkLimit) {
        // The timestamp is reset even when nothing is open, which pushes the next idle flush back.
        lastFlushNanos = System.nanoTime();
        if (out == null) {
            buffer.clear();
            return;
        }
        try {
            int size = buffer.size();
            buffer.writeTo(out);
            out.flush();
            buffer.clear();
            // Counted only after a successful write and flush.
            written += size;
            currentBytes = written;
            // The header flush and the closing flush pass false, so only frame data can end a log
            // for size.
            if (checkLimit && written + othersBytes > maxBytes) {
                // Other logs are pruned down to what this log leaves free; the open file itself is
                // exempt.
                pruned += library.pruneTo(maxBytes - written, path);
                // totalBytes includes the open file, so its own bytes are subtracted.
                othersBytes = Math.max(0, library.totalBytes() - written);
                if (written + othersBytes > maxBytes) {
                    // close calls flush(false) again; because it is not checking the limit, this
                    // does not recurse further.
                    close(logId, true);           // budget the log alone cannot fit
                }
            }
        } catch (IOException | RuntimeException e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        lastError = e.getClass().getSimpleName() + ": " + e.getMessage();
        // Marks the current log as closed so the producer stops treating it as open.
        closedLogId = logId;
        buffer.clear();
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException ignored) {
            // the handle is being abandoned; the partial file stays in the library
        }
        out = null;
        path = null;
        currentFile = null;
    }

    /** Stops the writer thread. */
    public void shutdown() {
        // The loop ends after its current batch; an open log is not closed here.
        running = false;
        wake();
    }
}
