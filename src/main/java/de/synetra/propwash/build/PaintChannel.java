package de.synetra.propwash.build;

import java.util.Optional;

/**
 * Ein Lack-Kanal: stabiler Schlüssel, dazu der Referenzwert, von dem aus eine gemalte
 * Farbe auf den vollen Bereich hochgerechnet wird.
 */
public enum PaintChannel {
    FRAME("frame", 200),
    /** TPU-Schutzteile. */
    TPU("tpu", 242),
    MOTOR("motor", 208),
    PROP("prop", 224),
    STACK("stack", 200),
    BATTERY("battery", 200),
    CAMERA("camera", 232),
    ANTENNA("antenna", 230),
    /** Gemeinsamer Kanal für alles Zubehör. */
    ACCESSORY("accessory", 200);

    private final String key;
    private final int reference;

    PaintChannel(String key, int reference) {
        this.key = key;
        this.reference = reference;
    }

    public String key() { return key; }

    public int reference() { return reference; }

    /** Rechnet eine Farbe mit dem Referenzwert dieses Kanals hoch. */
    public int tint(int rgb) { return tint(rgb, reference); }

    /** Rechnet jeden Farbanteil von {@code reference} auf 255 hoch, gerundet und bei 255 gekappt. */
    public static int tint(int rgb, int reference) {
        // Only the low three bytes are read and written, so any alpha byte in rgb is dropped. The
        // reference must be non-zero, because zero throws ArithmeticException. With reference 200:
        // 100 becomes (25500+100)/200 = 128, and 250 becomes 319, which is capped to 255.
        int out = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int c = (rgb >> shift) & 0xFF;
            out = (out << 8) | Math.min(255, (c * 255 + reference / 2) / reference);
        }
        return out;
    }

    /** Den Kanal zum Schlüssel, sonst leer. */
    public static Optional<PaintChannel> byKey(String key) {
        for (PaintChannel channel : values()) if (channel.key.equals(key)) return Optional.of(channel);
        return Optional.empty();
    }
}
