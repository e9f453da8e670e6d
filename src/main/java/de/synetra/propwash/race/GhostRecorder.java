package de.synetra.propwash.race;

import java.util.Arrays;

import org.joml.Quaternionfc;
import org.jspecify.annotations.Nullable;

/**
 * Zeichnet den Flugpfad dieses Clients als Rohspur mit und schneidet daraus
 * die Spur einer Runde, neu abgetastet über {@link GhostTrack#resample}.
 *
 * <p>Außerhalb einer Runde bleibt nur eine kurze Historie erhalten. Fällt
 * der Rundenstart aus dem Puffer, liefert die Runde keine Spur.
 */
public final class GhostRecorder {

    /** Mindestabstand der Rohsamples (10 ms) */
    public static final long RAW_SPACING_NANOS = 10_000_000L;

    /** Obergrenze der Rohsamples während einer Runde (≈ 10 Minuten bei 10 ms Abstand) */
    public static final int MAX_RAW = 60_064;

    /** Historie außerhalb einer Runde (1 s) */
    public static final long IDLE_HISTORY_NANOS = 1_000_000_000L;

    // parallele Arrays statt Sample-Objekten
    private long[] times = new long[256];
    /** x,y,z je Sample */
    private double[] positions = new double[768];
    /** x,y,z,w je Sample */
    private float[] rotations = new float[1024];
    /**
     * Number of valid samples. Arrays beyond it hold stale data, 3 doubles and 4 floats per
     * sample.
     */
    private int count;
    /** Kurs der laufenden Runde */
    private int courseId = 0;
    /**
     * -1 means no lap is running.
     */
    private long lapStart = -1;
    /** der Rundenstart ist schon aus dem Puffer gefallen */
    private boolean overflow;

    public void reset() {
        count = 0;
        courseId = 0;
        lapStart = -1;
        overflow = false;
    }

    public boolean recording() {
        return lapStart != -1;
    }

    /** Der Kurs der laufenden Runde */
    public int courseId() {
        return courseId;
    }

    public int recordedSamples() {
        return count;
    }

    /** Beginnt eine Runde zum gegebenen Zeitpunkt; ältere Samples fallen weg. */
    public void onLapStart(int courseId, long startNanos) {
        this.courseId = courseId;
        lapStart = startNanos;
        overflow = false;
        dropBefore(startNanos);
    }

    /**
     * Schließt die laufende Runde am Crossing ab und beginnt dort die
     * nächste. Liefert die Spur der Runde, oder {@code null}, wenn keine
     * Runde lief oder der Puffer den Start verloren hat.
     */
    public @Nullable GhostTrack onLapComplete(long lapNanos, long crossingNanos, String frame, int layout) {
        GhostTrack track = null;
        // A track is only cut when the start is still buffered and the crossing comes after it.
        if (recording() && !overflow && crossingNanos > lapStart) {
            track = GhostTrack.resample(times, positions, rotations, count, lapStart, crossingNanos, lapNanos, frame, layout);
        }
        // The next lap starts exactly at this crossing, so both laps share the anchor sample.
        lapStart = crossingNanos;
        overflow = false;
        dropBefore(crossingNanos);
        return track;
    }

    /**
     * Eine Spur aus dem Puffer, ohne die Runde zu verändern: {@code null},
     * wenn der Puffer leer ist oder den Start nicht mehr abdeckt.
     */
    public @Nullable GhostTrack cut(long startNanos, long endNanos, long lapNanos, String frame, int layout) {
        // The buffer must begin no later than 100 ms after the requested start.
        if (overflow || count == 0 || times[0] > startNanos + 100_000_000L) {
            return null;
        }
        return GhostTrack.resample(times, positions, rotations, count, startNanos, endNanos, lapNanos, frame, layout);
    }

    /** Verwirft Samples vor dem Zeitpunkt und setzt den Überlauf zurück. */
    public void trim(long beforeNanos) {
        dropBefore(beforeNanos);
        overflow = false;
    }

    /** Beendet die laufende Runde ohne Spur */
    public void stop() {
        lapStart = -1;
        overflow = false;
    }

    public void sample(long nowNanos, double x, double y, double z, Quaternionfc rotation) {
        // Samples less than 10 ms after the last one, or earlier than it, are skipped. This keeps
        // times strictly increasing by at least 10 ms.
        if (count > 0 && nowNanos - times[count - 1] < RAW_SPACING_NANOS) {
            return;
        }
        if (!recording()) {
            // While idle, only the last second plus one anchor sample is kept.
            dropBefore(nowNanos - IDLE_HISTORY_NANOS);
        } else if (count >= MAX_RAW) {
            // ältestes Viertel fällt weg
            dropBefore(times[MAX_RAW / 4]);
            // If the oldest remaining sample is later than the lap start, the interpolation anchor
            // is gone.
            if (times[0] > lapStart) {
                overflow = true; // der Rundenstart fehlt
            }
        }
        ensureCapacity(count + 1);
        int i = count++;
        times[i] = nowNanos;
        positions[i * 3] = x;
        positions[i * 3 + 1] = y;
        positions[i * 3 + 2] = z;
        rotations[i * 4] = rotation.x();
        rotations[i * 4 + 1] = rotation.y();
        rotations[i * 4 + 2] = rotation.z();
        rotations[i * 4 + 3] = rotation.w();
    }

    /** Entfernt alle Samples vor {@code keepFromNanos} (ein Anker bleibt stehen) */
    private void dropBefore(long keepFromNanos) {
        int keepFrom = 0;
        // letztes Sample AT/VOR der Grenze bleibt als Interpolations-Anker
        while (keepFrom + 1 < count && times[keepFrom + 1] <= keepFromNanos) {
            keepFrom++;
        }
        if (keepFrom == 0) {
            return;
        }
        int left = count - keepFrom;
        System.arraycopy(times, keepFrom, times, 0, left);
        System.arraycopy(positions, keepFrom * 3, positions, 0, left * 3);
        System.arraycopy(rotations, keepFrom * 4, rotations, 0, left * 4);
        count = left;
    }

    private void ensureCapacity(int size) {
        if (size <= times.length) {
            return;
        }
        // All three arrays grow together, at least doubling, so index i stays valid in each of
        // them.
        int grown = Math.max(size, times.length * 2);
        times = Arrays.copyOf(times, grown);
        positions = Arrays.copyOf(positions, grown * 3);
        rotations = Arrays.copyOf(rotations, grown * 4);
    }
}
