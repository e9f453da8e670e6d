package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemeText;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Lesefeld, das einen Wert mit rechts abgesetzter Quellangabe zeigt und keinen Klick annimmt.
 */
public class InfoField extends PanelWidget {
    private final @Nullable Component label;
    private Component value;
    private Component source;

    public InfoField(int x, int y, int width, int height,
                     @Nullable Component label, Component value, Component source) {
        // Without a label, the value becomes the message, so narration still says something.
        super(x, y, width, height, label == null ? value : label);
        this.label = label;
        this.value = value;
        this.source = source;
    }

    public void set(Component value, Component source) {
        this.value = value;
        this.source = source;
    }

    public Component value() {
        return value;
    }

    // Anschauung, kein Klickziel
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    @Override
    protected boolean isValidClickButton(MouseButtonInfo buttonInfo) {
        // No mouse button counts as valid, so clicks never reach onClick.
        return false;
    }

    // das Feld ist kein Eingabefeld und wird nie fokussiert gezeichnet
    @Override
    public boolean isFocused() {
        return false;
    }

    /** Wert in vertieftem Feld, die Quelle rechts abgesetzt, sofern beide Platz haben. */
    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        WidgetState state = state();
        // The label column is used only when there is a label and the width allows one.
        int labelWidth = label != null && Metrics.hasLabelColumn(width)
                ? ThemedWidgets.labelWidth(font(), label, width) : 0;
        ThemedWidgets.label(graphics, font(), label, getX(), getY(), height, labelWidth, state);

        int x0 = getX() + labelWidth;
        int x1 = getX() + width;
        int y1 = getY() + height;
        graphics.fill(x0, getY(), x1, y1, -13948117);
        graphics.fill(x0, getY(), x0 + 2, y1, -9743856);

        int textY = Metrics.textY(getY(), height);
        int sourceWidth = font().width(source);
        int valueRight = x1 - 4;
        // The source is shown only if it has width and value plus source plus 16 px fit in the
        // field. For example, field 120, value 60 and source 40 need 116, which fits.
        if (sourceWidth > 0 && font().width(value) + sourceWidth + 16 <= x1 - x0) {
            ThemeText.textRight(graphics, font(), source, x1 - 4, textY, -5197648);
            // The value then ends 6 px before the source.
            valueRight = x1 - 4 - sourceWidth - 6;
        }
        ThemeText.line(graphics, font(), value, x0 + 6, valueRight, textY,
                -1513240, ThemeText.Align.LEFT, false);
    }
}
