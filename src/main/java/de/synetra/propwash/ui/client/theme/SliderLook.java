/*
 * Works out what a themed slider displays. A LabeledValue widget supplies its own label, value,
 * label width and modified flag; otherwise the message is split into label and value, but only
 * when Metrics says the width allows a label column.
 */
package de.synetra.propwash.ui.client.theme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A slider's rendered label/value/width + modified flag, with the width-gated fallback. */
public record SliderLook(@Nullable Component label, Component value, int labelWidth, boolean modified) {

    public static SliderLook of(AbstractWidget slider) {
        if (slider instanceof LabeledValue labeled) {
            return new SliderLook(labeled.themeLabel(), labeled.themeValue(),
                labeled.themeLabelWidth(slider.getWidth()), labeled.themeModified());
        }
        Component shown = slider.getMessage();
        ThemeText.Split split = ThemeText.splitLabel(shown);
        if (split != null && Metrics.hasLabelColumn(slider.getWidth())) {
            Font font = Minecraft.getInstance().font;
            return new SliderLook(split.label(), split.value(),
                ThemedWidgets.labelWidth(font, split.label(), slider.getWidth(), font.width(split.value()) + 8),
                false);
        }
        // Fallback when there is no split or the slider is too narrow: the whole message is the
        // value, with no label and zero label width.
        return new SliderLook(null, shown, 0, false);
    }

    /** The slider's VALUE text alone. */
    public static Component valueOf(AbstractWidget slider) {
        if (slider instanceof LabeledValue labeled) {
            return labeled.themeValue();
        }
        ThemeText.Split split = ThemeText.splitLabel(slider.getMessage());
        // Unlike of, this ignores width, so a narrow slider still yields only the value part.
        return split != null ? split.value() : slider.getMessage();
    }
}
