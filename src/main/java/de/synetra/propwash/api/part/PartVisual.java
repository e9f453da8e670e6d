package de.synetra.propwash.api.part;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.resources.Identifier;

/**
 * Visuelle Hinweise eines Teils.
 *
 * @param accentRgb Akzentfarbe ohne Alpha-Anteil.
 * @param renderModel Render-Modell-Bezeichner | leer = nicht gesetzt.
 */
public record PartVisual(OptionalInt accentRgb, Optional<Identifier> renderModel) {

    /** Keine Akzentfarbe, Standard-Rendering. */
    public static final PartVisual NONE = new PartVisual(OptionalInt.empty(), Optional.empty());

    public PartVisual {
        // Null components are normalised to empty first so that the alpha check below can run.
        accentRgb = Objects.requireNonNullElse(accentRgb, OptionalInt.empty());
        renderModel = Objects.requireNonNullElse(renderModel, Optional.empty());
        // The top byte must be zero: 0xFF8800 is accepted and 0xFFFF8800 is rejected. Negative
        // ints always fail because the sign bit lies in that byte.
        if (accentRgb.isPresent() && (accentRgb.getAsInt() & 0xFF000000) != 0) {
            throw new IllegalArgumentException(
                    "Akzentfarbe ist RGB ohne Alpha: " + Integer.toHexString(accentRgb.getAsInt()));
        }
    }

    /** Nur eine Akzentfarbe. */
    public static PartVisual accent(int rgb) {
        return new PartVisual(OptionalInt.of(rgb), Optional.empty());
    }

    /** Gleicher Eintrag mit Modell-Override. */
    public PartVisual withRenderModel(Identifier model) {
        // Keeps the accent colour. Optional.of throws on a null model.
        return new PartVisual(accentRgb, Optional.of(model));
    }
}
