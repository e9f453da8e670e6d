package de.synetra.propwash.video.record;

import java.io.IOException;
import java.lang.foreign.Arena;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Bildwarteschlange zwischen Erzeuger und Verbraucher.
 *
 * <p><b>Speicherbilder</b> liegen als Direktpuffer in einer gemeinsamen Arena. Wartet mehr
 * als {@code keepInMemory} Speicherbilder, lagert ein eigener Daemon-Thread die jüngsten
 * davon (nie das älteste) in eine Spooldatei aus, solange deren Grenze {@code spoolCapBytes}
 * reicht. {@link #take} liefert stets das älteste Bild, aus dem Speicher oder aus der
 * Spooldatei zurückgelesen. Schlägt das Auslagern fehl, bleibt es abgeschaltet.
 */
public final class FrameQueue implements AutoCloseable {

    /** Abstand zwischen Puffergrenze und der Zahl an Speicherbildern, ab der ausgelagert wird. */
    public static final int SPILL_RESERVE = 4;

    /** Mindestzahl an Speicherbildern. */
    public static final int MIN_MEMORY_FRAMES = 6;

    private static final long ALIGNMENT = 64;

    private final int frameBytes;
    private final int maxBuffers;
    private final int keepInMemory;
    private final long spoolCapBytes;
    private final Path spoolFile;
    private final PipelineStats stats;
    private final ArrayDeque<Entry> queue = new ArrayDeque<>();
    private final ArrayDeque<ByteBuffer> free = new ArrayDeque<>();
    private final Thread writer;
    private final Arena arena = Arena.ofShared();

    private ByteBuffer readBuffer;
    private FileChannel spool;         /* nur aus dem Schreibfaden geöffnet und beschrieben */
    private long spoolWritten;         /* bereits vergebene Bytes der Spooldatei; unter Sperre */
    private int allocated;             /* Speicherbilder insgesamt */
    private int borrowed;              /* … davon gerade ausgeliehen */
    private int inMemory;              /* … davon noch in der Warteschlange */
    private int onDisk;                /* Bilder in der Spooldatei */
    private long spilledTotal;
    private long dropped;              /* verworfene Bilder */
    private boolean closed;
    private boolean released;
    private boolean spoolFailed;       /* einmal ausgefallen bleibt das Auslagern aus */

    public FrameQueue(int frameBytes, long memoryCapBytes, long spoolCapBytes, Path spoolFile) {
        this(frameBytes, memoryCapBytes, spoolCapBytes, spoolFile, new PipelineStats(1));
    }

    public FrameQueue(int frameBytes, long memoryCapBytes, long spoolCapBytes, Path spoolFile,
               PipelineStats stats) {
        this.stats = stats;
        this.frameBytes = frameBytes;
        // One buffer per whole frame in memoryCapBytes, but at least 10. For example, 64 MiB with
        // 3,110,400-byte frames gives 21 buffers and keepInMemory 17. The floor of 10 leaves at
        // least 6 frames kept in memory.
        this.maxBuffers = (int) Math.max(10L, Math.min(Integer.MAX_VALUE,
                memoryCapBytes / Math.max(1, frameBytes)));
        this.keepInMemory = maxBuffers - SPILL_RESERVE;
        // A negative cap becomes 0, so spoolFull is true from the start for any positive frame
        // size.
        this.spoolCapBytes = Math.max(0, spoolCapBytes);
        this.spoolFile = spoolFile;
        this.writer = new Thread(this::spillLoop, "Propwash video spool");
        // The writer is a daemon, so it does not keep the JVM alive.
        this.writer.setDaemon(true);
        this.writer.setPriority(Thread.NORM_PRIORITY - 1);
        this.writer.start();
    }

    public int frameBytes() {
        return frameBytes;
    }

    public int maxBuffers() {
        return maxBuffers;
    }

    public synchronized int allocated() {
        return allocated;
    }

    /** Ein freier Bildpuffer; {@code null} nach dem Schließen oder bei vollem Speicher (dann als Drop gezählt). */
    public synchronized ByteBuffer acquire() {
        if (closed) {
            return null;
        }
        // free works as a stack, so the most recently returned buffer is reused first.
        ByteBuffer out = free.pollFirst();
        if (out == null) {
            if (allocated >= maxBuffers) {
                dropped++;
                return null;
            }
            out = allocate();
            allocated++;
            stats.pool((long) allocated * frameBytes);
        }
        borrowed++;
        return out.clear();
    }

    /** Gibt einen ungenutzten Puffer zurück (abgelehnte Bilder). */
    public synchronized void release(ByteBuffer buffers) {
        if (buffers == null) {
            return;
        }
        borrowed = Math.max(0, borrowed - 1);
        // After close, buffers are not pooled. This may have been the last loan, which lets the
        // arena close.
        if (closed) {
            freeArenaIfIdle();
            return;
        }
        free.addFirst(buffers);
        notifyAll();
    }

    public synchronized void submit(long slot, ByteBuffer buffers) {
        borrowed = Math.max(0, borrowed - 1);
        if (closed) {
            freeArenaIfIdle();    /* nach dem Schließen war dies womöglich die letzte Ausleihe */
            return;
        }
        queue.addLast(new Entry(slot, buffers));
        inMemory++;
        notifyAll();
    }

    public synchronized int size() {
        return queue.size();
    }

    /** Bilder, die in der Spooldatei warten. */
    public synchronized int spilled() {
        return onDisk;
    }

    public synchronized long spilledTotal() {
        return spilledTotal;
    }

    public synchronized long dropped() {
        return dropped;
    }

    /** Das Auslagern ist fehlgeschlagen und bleibt abgeschaltet. */
    public synchronized boolean spoolFailed() {
        return spoolFailed;
    }

    /** Die Spooldatei hat für kein weiteres Bild mehr Platz. */
    public synchronized boolean spoolFull() {
        return spoolWritten + frameBytes > spoolCapBytes;
    }

    /** Alle Speicherpuffer sind vergeben und keiner ist frei. */
    public synchronized boolean memoryFull() {
        return allocated >= maxBuffers && free.isEmpty();
    }

    /** Füllstand der ganzen Warteschlange in 0..1 – Speicher plus Spooldatei. */
    public synchronized double fill() {
        // Capacity in frames: memory buffers plus whole frames that fit the spool cap. For
        // example, 21 + 1 GiB / 3,110,400 = 21 + 345 = 366. Queued entries on disk count too.
        long capacity = maxBuffers + (spoolFailed ? 0L : spoolCapBytes / Math.max(1, frameBytes));
        return capacity <= 0L ? 1.0 : Math.min(1.0, (double) queue.size() / capacity);
    }

    /** Zählt ein anderswo verworfenes Bild mit. */
    public synchronized void countDrop() {
        dropped++;
    }

    /**
     * Nimmt das älteste Bild; {@code null} nach Ablauf der Frist oder nach dem Schließen.
     * Ausgelagerte Bilder werden außerhalb der Sperre in einen gemeinsamen Lesepuffer gelesen.
     */
    public Taken take(long timeoutMillis) throws IOException, InterruptedException {
        Entry entry;
        ByteBuffer out;
        synchronized (this) {
            // A fixed deadline, so repeated wakeups do not extend the total wait.
            long deadline = System.currentTimeMillis() + timeoutMillis;
            // The head can still be mid-spill once older frames have been taken, so wait until its
            // write finishes and either data or offset is settled.
            while (queue.isEmpty() || queue.peekFirst().spilling) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0 || closed) {
                    return null;
                }
                wait(wait);
            }
            entry = queue.pollFirst();
            // A memory frame is borrowed again, and the caller must release it.
            if (entry.data != null) {
                inMemory--;
                borrowed++;
                return new Taken(entry.slot, entry.data.clear(), true);
            }
            onDisk--;
            if (readBuffer == null) {
                readBuffer = Arena.ofAuto().allocate(frameBytes, ALIGNMENT).asByteBuffer();
            }
            out = readBuffer.clear();
        }
        stats.spoolRead();
        long position = entry.offset;
        while (out.hasRemaining()) {
            // A read may return fewer bytes. -1 means the file ends before offset plus frameBytes.
            int read = spool.read(out, position);
            if (read < 0) {
                throw new IOException("spool truncated");
            }
            position += read;
        }
        return new Taken(entry.slot, out.flip(), false);
    }

    /** Ein gelesenes oder aus dem Speicher genommenes Bild; {@code pooled} verlangt {@link #release}. */
    public record Taken(long slot, ByteBuffer data, boolean pooled) {
    }

    private ByteBuffer allocate() {
        return arena.allocate(frameBytes, ALIGNMENT).asByteBuffer();
    }

    /** Schreibfaden: jüngstes Speicherbild in die Spooldatei, dann den Puffer frei. */
    private void spillLoop() {
        try {
            while (true) {
                Entry victim;
                ByteBuffer data;
                synchronized (this) {
                    // Spill only when more than keepInMemory frames are in memory, spooling still
                    // works, the file has room and a candidate exists. The 250 ms timeout
                    // re-checks even without a notify.
                    while (!closed
                            && (inMemory <= keepInMemory || spoolFailed || spoolFull()
                                    || newestInMemory() == null)) {
                        wait(250);
                    }
                    if (closed) {
                        return;
                    }
                    victim = newestInMemory();
                    // The flag makes take wait on this entry and makes newestInMemory skip it
                    // while the write runs outside the lock.
                    victim.spilling = true;
                    data = victim.data;
                }
                long started = System.nanoTime();
                long offset;
                try {
                    // Disk I/O runs without the lock, so acquire, submit and take are not blocked
                    // by it.
                    offset = write(data);
                    stats.spoolWrite(System.nanoTime() - started);
                } catch (IOException | RuntimeException e) {
                    /* Auslagern dauerhaft abschalten; das Bild bleibt im Speicher. */
                    synchronized (this) {
                        // The frame keeps its data and stays in memory. Waking waiters lets a take
                        // blocked on this entry proceed.
                        victim.spilling = false;
                        spoolFailed = true;
                        notifyAll();
                    }
                    continue;
                }
                synchronized (this) {
                    victim.offset = offset;
                    // A null data field marks the entry as on disk for take.
                    victim.data = null;
                    victim.spilling = false;
                    inMemory--;
                    onDisk++;
                    spilledTotal++;
                    if (!closed) {
                        free.addFirst(data);
                    }
                    notifyAll();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Jüngstes Speicherbild, das nicht gerade ausgelagert wird; nie das älteste. Unter Sperre. */
    private Entry newestInMemory() {
        for (Iterator<Entry> it = queue.descendingIterator(); it.hasNext();) {
            Entry entry = it.next();
            // An identity check against the head, so the oldest frame is never chosen.
            if (entry == queue.peekFirst()) {
                return null;    /* das älteste Bild bleibt im Speicher */
            }
            if (entry.data != null && !entry.spilling) {
                return entry;
            }
        }
        return null;
    }

    /** Legt den Bildinhalt in der Spooldatei ab und liefert seine Position. */
    private long write(ByteBuffer data) throws IOException {
        if (spool == null) {
            Files.createDirectories(spoolFile.toAbsolutePath().getParent());
            // The file is opened on the first spill, only from the writer thread. Existing content
            // is truncated.
            spool = FileChannel.open(spoolFile, StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.READ,
                    StandardOpenOption.WRITE);
        }
        long offset;
        // The offset is reserved under the lock because spoolFull reads spoolWritten there.
        // spoolWritten only grows, so spoolCapBytes limits all frames ever spilled, not only those
        // now waiting.
        synchronized (this) {
            offset = spoolWritten;
            spoolWritten += frameBytes;
        }
        // The duplicate leaves the caller's position untouched. clear plus limit always writes a
        // full frame.
        ByteBuffer source = data.duplicate().clear().limit(frameBytes);
        long position = offset;
        // A positional write may be partial, so loop until the frame is written.
        while (source.hasRemaining()) {
            position += spool.write(source, position);
        }
        return offset;
    }

    /** Schnappschuss aller wartenden Bildplätze (ältestes zuerst). */
    public List<Long> pendingSlots() {
        synchronized (this) {
            List<Long> slots = new ArrayList<>(queue.size());
            for (Entry entry : queue) {
                slots.add(entry.slot);
            }
            return slots;
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            closed = true;
            queue.clear();
            free.clear();
            notifyAll();
        }
        // The interrupt ends the writer's wait. The join is bounded to 2 s.
        writer.interrupt();
        try {
            writer.join(2_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (spool != null) {
                spool.close();
            }
        } catch (IOException ignored) {
        }
        try {
            Files.deleteIfExists(spoolFile);
        } catch (IOException ignored) {
        }
        synchronized (this) {
            freeArenaIfIdle();
        }
    }

    /** Gibt die Arena nur frei, wenn kein Speicherbild mehr ausgeliehen ist und der Schreibfaden steht. */
    private void freeArenaIfIdle() {
        // A failed close leaves released false, so a later release, submit or close tries again.
        if (!released && closed && borrowed <= 0 && !writer.isAlive()) {
            try {
                arena.close();
                released = true;
            } catch (IllegalStateException ignored) {
                /* die Arena wird noch benutzt */
            }
        }
    }

    private static final class Entry {
        final long slot;
        ByteBuffer data;
        /**
         * -1 until the frame is written to the spool file.
         */
        long offset = -1;
        boolean spilling;

        Entry(long slot, ByteBuffer data) {
            this.slot = slot;
            this.data = data;
        }
    }
}
