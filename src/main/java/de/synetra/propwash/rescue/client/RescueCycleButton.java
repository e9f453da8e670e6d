package de.synetra.propwash.rescue.client;

import de.synetra.propwash.ui.client.theme.Metrics;
import de.synetra.propwash.ui.client.theme.ThemedScreen;
import de.synetra.propwash.ui.client.theme.ThemedWidgets;
import de.synetra.propwash.ui.client.theme.WidgetState;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/**
 * The button style of the rescue settings: a label plus the value, cycling through a fixed list of values. A click steps
 * forward, a shift-click back.
 */
final class RescueCycleButton<T> extends AbstractButton {

    private final Component label;
    private final List<T> values;
    private final Function<T, Component> names;
    private final Function<T, Tooltip> tooltips;
    private final Consumer<T> onChange;

    private int index;

    RescueCycleButton(int width, int height, Component label, List<T> values, T initial,
                      Function<T, Component> names, Function<T, Tooltip> tooltips, Consumer<T> onChange) {
        super(0, 0, width, height, Component.empty());
        // value() indexes the list, so an empty list would fail on the first refresh.
        if (values.isEmpty()) {
            throw new IllegalArgumentException("RescueCycleButton needs at least one value");
        }
        this.label = label;
        // A copy, so later changes to the caller's list do not affect the button.
        this.values = List.copyOf(values);
        this.names = names;
        this.tooltips = tooltips;
        this.onChange = onChange;
        // An initial outside the list (a stored value that has vanished) starts at the first entry instead of failing.
        this.index = Math.max(0, this.values.indexOf(initial));
        refresh();
    }

    static RescueCycleButton<Boolean> onOff(int width, int height, Component label, boolean initial,
                                            Tooltip tooltip, Consumer<Boolean> onChange) {
        return new RescueCycleButton<>(width, height, label, List.of(Boolean.TRUE, Boolean.FALSE), initial,
                ThemedWidgets::onOff, v -> tooltip, onChange);
    }

    T value() {
        return values.get(index);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        cycle(input.hasShiftDown() ? -1 : 1);
    }

    private void cycle(int delta) {
        // floorMod wraps both ways: index 0 with delta -1 and 3 values gives 2.
        index = Math.floorMod(index + delta, values.size());
        refresh();
        // Called on every click, even when a single-value list leaves the value unchanged.
        onChange.accept(value());
    }

    private Component labelFor(T value) {
        return CommonComponents.optionNameValue(label, names.apply(value));
    }

    private void refresh() {
        setMessage(labelFor(value()));
        setTooltip(tooltips.apply(value()));
    }

    /** The width this button needs for label and control; 0 for an on/off button. */
    int neededWidth(Font font) {
        int control = controlNeed(font);
        // Label plus fixed spacing plus control: label 40 and control 60 give 106.
        return control == 0 ? 0 : font.width(label) + 4 + 2 + control;
    }

    /** The width of the {@link ThemedWidgets#cycle} control: widest value plus arrows; 0 for an on/off button. */
    private int controlNeed(Font font) {
        // Boolean values are drawn as a toggle, which needs no width of its own.
        if (value() instanceof Boolean) {
            return 0;
        }
        int widest = 0;
        for (T value : values) {
            widest = Math.max(widest, font.width(names.apply(value)));
        }
        // Widest name plus the fixed arrow space: a widest name of 50 gives 76.
        return widest + 24 + 2;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (ThemedScreen.active()) {
            Font font = Minecraft.getInstance().font;
            // A label column only where the width allows it; otherwise the full "label: value" message is shown.
            int labelWidth = Metrics.hasLabelColumn(getWidth())
                    ? ThemedWidgets.labelWidth(font, label, getWidth(), controlNeed(font)) : 0;
            Component field = labelWidth > 0 ? label : null;
            Component value = names.apply(value());
            WidgetState state = WidgetState.of(this);
            if (value() instanceof Boolean on) {
                ThemedWidgets.toggle(graphics, font, getX(), getY(), getWidth(), getHeight(), labelWidth, field, on,
                        labelWidth > 0 ? value : getMessage(), state, false);
            } else {
                ThemedWidgets.cycle(graphics, font, getX(), getY(), getWidth(), getHeight(), labelWidth, field,
                        labelWidth > 0 ? value : getMessage(), state, false);
            }
            return;
        }
        extractDefaultSprite(graphics);
        extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
    }

    /** The title plus, while active, a usage hint naming the next value. */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
        if (active) {
            Component next = labelFor(values.get(Math.floorMod(index + 1, values.size())));
            output.add(NarratedElementType.USAGE,
                    Component.translatable(isFocused() ? "narration.cycle_button.usage.focused"
                            : "narration.cycle_button.usage.hovered", next));
        }
    }
}
