package de.synetra.propwash.audio.client;

import com.mojang.blaze3d.audio.Channel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.sounds.ChannelAccess;

/**
 * Streaming-Pumpe des Motor-Hörpfads.
 *
 * <p>Ein Daemon-Thread im festen 5-ms-Takt stößt jeden angemeldeten
 * {@link MotorStream} über dessen {@link ChannelAccess.ChannelHandle} an
 * ({@code handle.execute} führt {@code updateStream()} auf dem Sound-Thread aus).</p>
 *
 * <p>Einträge, deren Handle gestoppt oder deren Stream geschlossen ist, räumt die
 * Pumpe selbst weg; {@link #remove} meldet einen Handle ausdrücklich ab.</p>
 */
public final class AudioPump {

    /** Pump-Periode in Millisekunden. */
    public static final long PERIOD_MILLIS = 5L;

    /**
     * This is a concurrent set because the client thread adds and removes entries while the pump
     * thread iterates.
     */
    private static final Set<Entry> ENTRIES = ConcurrentHashMap.newKeySet();
    private static final AtomicLong RESTARTS = new AtomicLong();
    /** Ein gemeinsames Prädikat für alle Ticks — im festen Takt kein Lambda pro Aufruf. */
    private static final Predicate<Entry> PUMP = AudioPump::pumpOrDrop;

    /** Lazy gestartet beim ersten {@link #add}. */
    private static volatile ScheduledExecutorService executor;

    private AudioPump() {}

    /** Nimmt einen Stream in die Pflege auf (startet den Thread beim ersten Mal). */
    public static void add(ChannelAccess.ChannelHandle handle, MotorStream stream) {
        if (handle == null || stream == null) return;
        ensureRunning();
        ENTRIES.add(new Entry(handle, stream));
    }

    /** Entfernt den Stream eines Handles. */
    public static void remove(ChannelAccess.ChannelHandle handle) {
        if (handle == null) return;
        // Handles are compared by identity. Entry has no equals, so adding a handle twice gives
        // two entries, and this removes both.
        ENTRIES.removeIf(entry -> entry.handle == handle);
    }

    /** Alle Streams abmelden. */
    public static void clear() {
        ENTRIES.clear();
    }

    /** Angemeldete Streams. */
    public static int size() {
        return ENTRIES.size();
    }

    /** Wie oft ein gestoppter Channel neu gestartet wurde, weil sein Stream
     *  weiterspielen sollte ({@code keepPlaying}). */
    public static long restarts() {
        return RESTARTS.get();
    }

    /**
     * Synchronized with the null check, so at most one pump thread is ever started.
     */
    private static synchronized void ensureRunning() {
        if (executor != null) return;
        ScheduledExecutorService service =
                Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "Propwash audio pump");
                    // Daemon, so the pump never keeps the JVM alive on exit. Its priority is one
                    // below the maximum.
                    thread.setDaemon(true);
                    thread.setPriority(Thread.MAX_PRIORITY - 1);
                    return thread;
                });
        // The first run comes after 5 ms, then one every 5 ms. Runs never overlap: an overrunning
        // run delays the following ones.
        service.scheduleAtFixedRate(AudioPump::pumpAll,
                PERIOD_MILLIS, PERIOD_MILLIS, TimeUnit.MILLISECONDS);
        executor = service;
    }

    private static void pumpAll() {
        // An exception escaping a fixed-rate task would cancel all later runs. That is why
        // everything is caught here.
        try {
            if (ENTRIES.isEmpty()) return;
            // One pass both pumps live entries and drops dead ones.
            ENTRIES.removeIf(PUMP);
        } catch (Throwable t) {
            // Ein Tick darf den Thread nie töten
            AudioErrors.report("pump", t);
        }
    }

    /** Gibt {@code true} zurück, wenn der Eintrag abgemeldet werden soll. */
    private static boolean pumpOrDrop(Entry entry) {
        // Dead entries are dropped before execute, so no work is queued for stopped channels or
        // closed streams.
        if (entry.handle.isStopped() || entry.stream.isClosed()) return true;
        // The action runs later on the sound thread. The pump does not wait for it.
        entry.handle.execute(entry.action);
        return false;
    }

    private static final class Entry {

        private final ChannelAccess.ChannelHandle handle;
        private final MotorStream stream;
        /** Ein fester Tick-Auftrag — im 5-ms-Takt kein Lambda pro Aufruf. */
        private final Consumer<Channel> action;

        private Entry(ChannelAccess.ChannelHandle handle, MotorStream stream) {
            this.handle = handle;
            this.stream = stream;
            // The action is built once per entry and reused on every tick.
            this.action = this::service;
        }

        /** Ein Tick-Auftrag auf dem Sound-Thread. */
        private void service(Channel channel) {
            try {
                channel.updateStream();
                // Ist der Channel gestoppt, obwohl der Stream weiterspielen soll,
                // wird er neu gestartet.
                if (stream.keepPlaying() && channel.stopped()) {
                    channel.play();
                    RESTARTS.incrementAndGet();
                }
            } catch (RuntimeException e) {
                // Ein fehlerhafter Channel hält die anderen Streams nicht auf.
                AudioErrors.report("channel", e);
            }
        }
    }
}
