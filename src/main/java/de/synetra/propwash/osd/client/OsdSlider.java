package de.synetra.propwash.osd.client;

import de.synetra.propwash.ui.client.config.StepSlider;
import de.synetra.propwash.ui.client.theme.LabeledValue;

import java.util.function.IntConsumer;
import java.util.function.IntFunction;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Regler in ganzen Stufen, der Bezeichnung und Wert in getrennten Spalten zeigt, wenn die
 * Breite dafür reicht, und sonst die gewöhnliche Beschriftung.
 */
final class OsdSlider extends StepSlider implements LabeledValue {

    private final IntSupplier source;
    private final Component name;
    private final IntFunction<Component> value;

    /** Breite der gemeinsamen Bezeichnungsspalte, {@code 0} solange keine geteilt wird. */
    private int sharedLabel;

    OsdSlider(
        int x,
        int y,
        int width,
        int height,
        int steps,
        IntSupplier source,
        IntConsumer apply,
        IntFunction<Component> label,
        Component name,
        IntFunction<Component> value
    ) {
        // max(1, steps) keeps the upper end above 0. The callbacks round the double step to the
        // int index.
        super(
            x,
            y,
            width,
            height,
            0.0,
            Math.max(1, steps),
            1.0,
            source.getAsInt(),
            step -> label.apply((int) Math.round(step)),
            step -> apply.accept((int) Math.round(step))
        );

        this.source = source;
        this.name = name;
        this.value = value;
    }

    /** Gibt allen Reglern dieselbe Bezeichnungsspalte, so breit wie die breiteste Bezeichnung. */
    static void shareLabelColumn(OsdSlider... sliders) {
        int widest = 0;
        for (OsdSlider slider : sliders) {
            widest = Math.max(widest, Minecraft.getInstance().font.width(slider.name));
        }
        for (OsdSlider slider : sliders) {
            slider.sharedLabel = widest;
        }
    }

    int index() {
        return (int) Math.round(current());
    }

    /** Übernimmt den gespeicherten Wert. */
    void sync() {
        setCurrent(source.getAsInt());
    }

    void select(int step) {
        // The cast picks the inherited double overload. Without it, this method would call itself.
        select((double) step);
    }

    /** Ob Bezeichnung und Wert in getrennten Spalten Platz haben. */
    boolean labelColumn() {
        return columnWidth(getWidth()) > 0;
    }

    /** Breite der Bezeichnungsspalte, {@code 0} wenn daneben weniger als 40 Pixel blieben. */
    private int columnWidth(int width) {
        // Takes the wider of the shared and own name, plus 6: name 50 and shared 60 give 66, kept
        // only if the slider is at least 106 wide.
        int column = Math.max(sharedLabel, Minecraft.getInstance().font.width(name)) + 4 + 2;
        return width - column >= 40 ? column : 0;
    }

    @Override
    public Component themeLabel() {
        return labelColumn() ? name : Component.empty();
    }

    @Override
    public Component themeValue() {
        // Without a column, the ordinary message is shown and the label is empty.
        return labelColumn() ? value.apply(index()) : getMessage();
    }

    @Override
    public int themeLabelWidth(int width) {
        return columnWidth(width);
    }
}
