package de.synetra.propwash.video.client.record;

import de.synetra.propwash.content.Numbers;
import de.synetra.propwash.video.record.path.CameraTrack;
import de.synetra.propwash.video.record.path.PathPreview;
import de.synetra.propwash.video.record.path.Simplification;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Die Beschriftungen zu {@link Simplification} und {@link PathPreview}.
 */
public final class SimplificationText {

    /** Präfix der Übersetzungsschlüssel der Vereinfachung. */
    public static final String KEY = "propwash.video.flashback.simplify.";

    /** Präfix der Übersetzungsschlüssel der Vereinfachungs-Vorschau. */
    public static final String PREVIEW = "propwash.video.flashback.preview.";

    private SimplificationText() {}

    /**
     * Ein Maß in Zentimetern, unter zehn mit einer Nachkommastelle.
     */
    public static Component centimetres(double metres) {
        double centimetres = metres * 100;
        // Example: 0.043 m is 4.3 cm with one decimal, and 0.25 m is 25 cm with none.
        return Numbers.of(centimetres, centimetres < 10 ? 1 : 0);
    }

    /** Ein Winkel in Grad, unter zehn mit einer Nachkommastelle. */
    public static Component degrees(double degrees) {
        return Numbers.of(degrees, degrees < 10 ? 1 : 0);
    }

    /**
     * Eine Strecke: unter einem Meter in Zentimetern, sonst in Blöcken — unter zehn mit
     * zwei, darüber mit einer Nachkommastelle.
     */
    public static Component distance(double metres) {
        // Exactly 1 m already counts in blocks with two decimals. From 10 blocks on, one decimal
        // is shown.
        if (metres < 1) {
            return Component.translatable(KEY + "cm", centimetres(metres));
        }
        return Component.translatable(KEY + "blocks", Numbers.of(metres, metres < 10 ? 2 : 1));
    }

    /** Position und Winkel der Vereinfachung als ein Wert, oder „aus“. */
    public static Component value(Simplification simplification) {
        // Off takes precedence, and position and angle are not shown then.
        if (simplification.off()) {
            return Component.translatable(KEY + "off");
        }
        return Component.translatable(
                KEY + "value",
                centimetres(simplification.position()),
                degrees(simplification.angle())
        );
    }

    /** Die fünf Zahlen der Vorschau: Keyframes, Füllstand, Abweichung vom Pfad, zeitgleiche Abweichung, Winkel. */
    public static Component metrics(PathPreview preview) {
        // fill is a fraction, so 0.834 is shown as 83.
        return Component.translatable(
                PREVIEW + "metrics",
                preview.keyframes(),
                Math.round(preview.fill() * 100),
                distance(preview.maxOffPath()),
                distance(preview.maxSameTime()),
                degrees(preview.maxAngle())
        );
    }

    /**
     * Der Hinweis auf eine Kappung oder einen zu großen Pfad; {@code null}, wenn nichts zu sagen ist.
     */
    public static @Nullable Component cap(PathPreview preview) {
        CameraTrack.Built built = preview.built();
        // A capped track takes precedence over a too-big one and reports the values actually used,
        // not the requested ones.
        if (built.capped()) {
            return Component.translatable(
                    PREVIEW + "capped",
                    preview.keyframes(),
                    centimetres(built.used().position()),
                    degrees(built.used().angle())
            );
        }
        if (!preview.fits()) {
            return Component.translatable(PREVIEW + "too_big", Math.round(preview.fill() * 100));
        }
        return null;
    }

    /** Wie lange die Aufnahme hineinpasst — mit oder ohne Höchstdauer. */
    public static Component fits(PathPreview preview, boolean limit) {
        return Component.translatable(
                PREVIEW + (limit ? "fits_limit" : "fits"),
                duration(preview.secondsThatFit())
        );
    }

    /**
     * Die Dauer in Minuten; bei nicht endlicher oder negativer Dauer „keine“.
     */
    public static Component duration(double seconds) {
        // NaN, infinity and negative values read as "none", while zero stays a valid duration.
        // Example: 90 s becomes 1.5 minutes.
        if (!Double.isFinite(seconds) || seconds < 0) {
            return Component.translatable("propwash.content.number.none");
        }
        return Numbers.minutes(seconds / 60);
    }
}
