package de.synetra.propwash.video.client.record;

import de.synetra.propwash.audio.client.MotorAudioTap;

/**
 * Empfängt die Motor-PCM-Ausgabe ({@link MotorAudioTap}) und parkt sie in einem Ring, bis sie
 * ausgelesen wird.
 *
 * <p>Geschrieben wird vom Tap, ausgelesen über {@link #drain(short[])}. Wird der Ring zu langsam
 * ausgelesen, gehen die ältesten Samples verloren und werden in {@link #overruns()} gezählt.
 * Aufgenommen wird nur die Quelle, die mit {@link #listen(int)} gewählt wurde.</p>
 */
final class AudioCapture implements MotorAudioTap.Listener {

    /** Abtastrate in Hz. */
    static final int RATE = 48_000;

    /** Ring für 2 s Samples bei {@link #RATE}. */
    private static final int CAPACITY = RATE * 2;

    private final short[] ring = new short[CAPACITY];
    /** Quell-ID, von der die Aufnahme hört; {@code -1}, solange aus ist. */
    private volatile int source = -1;
    private volatile long written;
    private long read;
    private long overruns;

    /** Beginnt am aktuellen Schreibstand und hört von nun an nur noch diese eine Quelle. */
    void listen(int sourceId) {
        synchronized (this) {
            source = -1; // zuerst trennen, damit beim Umschalten keine Samples der alten Quelle dazukommen
            read = written;
            source = sourceId;
        }
        MotorAudioTap.listen(this);
    }

    void stop() {
        source = -1;
        MotorAudioTap.release(this);
    }

    boolean active() {
        return source >= 0;
    }

    long overruns() {
        return overruns;
    }

    @Override
    public synchronized void onPcm(int sourceId, short[] pcm, int frames) {
        if (sourceId != source) {
            return;
        }
        long at = written;
        for (int i = 0; i < frames; i++) {
            // Positions are counted as long and reduced modulo CAPACITY only for indexing, so the
            // gap written - read stays exact.
            ring[(int) ((at + i) % CAPACITY)] = pcm[i];
        }
        // written is updated only after the samples are in the ring. As a volatile write, it makes
        // them visible to drain, which reads written first.
        written = at + frames;
    }

    /**
     * Kopiert, was seit dem letzten Aufruf angekommen ist (höchstens so viel, wie {@code out}
     * fasst), und rückt den Lesezeiger vor. Der Rest von {@code out} bleibt unberührt; der
     * Rückgabewert ist die Anzahl gültiger Samples.
     */
    int drain(short[] out) {
        long end = written;
        if (end - read > CAPACITY) {
            // Ring zu langsam ausgelesen: älteste Daten sind schon überschrieben
            read = end - CAPACITY;
            overruns++;
        }
        // For example, with 96,000 samples pending and room for 4,800 in out, this returns 4,800
        // and leaves 91,200 for the next call.
        int count = (int) Math.min(out.length, end - read);
        for (int i = 0; i < count; i++) {
            out[i] = ring[(int) ((read + i) % CAPACITY)];
        }
        read += count;
        return count;
    }
}
