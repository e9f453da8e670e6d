package de.synetra.propwash.video.record;

import java.nio.ByteBuffer;

/**
 * Inhaltsstatistik der Bilder – aus den Bildern selbst berechnet: mittlere Y/U/V-Werte
 * des oberen und unteren Bildviertels sowie die Streuung der Luminanz über feste
 * Messpunkte. Gelesen wird ein fertig verpackter {@link Snapshot}.
 */
public final class FrameStats {

    private static final int COLUMNS = 32;
    private static final int ROWS = 6;

    /**
     * volatile, so last() reads without taking the lock.
     */
    private volatile Snapshot last = Snapshot.EMPTY;
    private long frames;

    public synchronized void reset() {
        frames = 0;
        last = Snapshot.EMPTY;
    }

    /** Die jüngsten Werte; bis zum ersten gemessenen Bild leer. */
    public Snapshot last() {
        return last;
    }

    /** Misst ein I420-Bild aus einem Bytefeld. */
    public void sample(byte[] i420, RecordingFormat format, long slot) {
        sample(java.nio.ByteBuffer.wrap(i420), format, slot);
    }

    /** Misst ein fertiges I420-Bild und merkt das Ergebnis. */
    public synchronized void sample(java.nio.ByteBuffer i420, RecordingFormat format, long slot) {
        int w = format.width();
        int h = format.height();

        // Quarters by integer division. For h = 1080, the top covers rows 0..270 and the bottom
        // rows 810..1080.
        double[] top = region(i420, w, h, 0, h / 4);
        double[] bottomYuv = region(i420, w, h, h * 3 / 4, h);

        /* Streuung über feste Messpunkte. */
        double lo = 255;
        double hi = 0;
        // 12 rows times 32 columns gives 384 luma samples. The spread is max minus min, in 0..255.
        for (int row = 0; row < 12; row++) {
            int py = (int) (((row + 0.5) * h) / 12);
            for (int col = 0; col < COLUMNS; col++) {
                int px = (int) (((col + 0.5) * w) / COLUMNS);
                int sample = i420.get(py * w + px) & 0xFF;
                lo = Math.min(lo, sample);
                hi = Math.max(hi, sample);
            }
        }
        frames++;
        last = new Snapshot(slot, frames, top[0], top[1], top[2],
                bottomYuv[0], bottomYuv[1], bottomYuv[2], hi - lo);
    }

    /** Mittelwerte {Y, U, V} eines Bildstreifens über sechs mal 32 Messpunkte. */
    private static double[] region(java.nio.ByteBuffer i420, int w, int h, int y0, int y1) {
        int chromaW = w / 2;
        int chromaH = h / 2;
        int uOff = w * h;
        int vOff = uOff + chromaW * chromaH;
        double y = 0;
        double u = 0;
        double v = 0;
        int count = 0;
        for (int row = 0; row < ROWS; row++) {
            int py = y0 + (int) (((row + 0.5) * (y1 - y0)) / ROWS);
            for (int col = 0; col < COLUMNS; col++) {
                // Sample centres. For w = 1920, column 0 is at x 30 and column 31 at x 1890.
                int px = (int) (((col + 0.5) * w) / COLUMNS);
                y += i420.get(py * w + px) & 0xFF;
                // Both chroma coordinates are halved because the U and V planes are w/2 by h/2 and
                // follow the Y plane.
                int c = (py / 2) * chromaW + (px / 2);
                u += i420.get(uOff + c) & 0xFF;
                v += i420.get(vOff + c) & 0xFF;
                count++;
            }
        }
        return new double[] {y / count, u / count, v / count};
    }

    /**
     * Die Kennwerte des zuletzt gemessenen Bildes. Oberes und unteres Bildviertel werden
     * getrennt gemessen, damit sie nicht in einem gemeinsamen Mittelwert verschwinden.
     */
    public record Snapshot(long slot, long frames, double topY, double topCb, double topCr, double bottomY,
            double bottomCb, double bottomCr, double lumaSpread) {

        /**
         * Slot -1 marks no frame measured. Chroma 128 is the neutral midpoint.
         */
        public static final Snapshot EMPTY = new Snapshot(-1, 0, 0, 128, 128, 0, 128, 128, 0);
    }
}
