// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** A button that steps through a list of values; shift steps backwards. */
public class CycleButton<T> extends AbstractButton {
    private final Component name;
    private int index;
    private T value;
    /**
     * Holds one list only; the game's cycle button can switch to an alternate list while Alt is
     * held, and this stub has no way to set one.
     */
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final DisplayState displayState;
    private final TooltipSupplier<T> tooltipSupplier;
    private final SpriteSupplier<T> spriteSupplier;

    CycleButton(int x, int y, int width, int height, Component name, int index, T value,
                List<T> values, Function<T, Component> valueStringifier, OnValueChange<T> onValueChange,
                TooltipSupplier<T> tooltipSupplier, DisplayState displayState, SpriteSupplier<T> spriteSupplier) {
        super(x, y, width, height, name);
        this.name = name;
        this.index = index;
        this.value = value;
        this.values = values;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.tooltipSupplier = tooltipSupplier;
        this.displayState = displayState;
        this.spriteSupplier = spriteSupplier;
        updateValue(value);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    public static Builder<Boolean> booleanBuilder(Component trueText, Component falseText, boolean initialValue) {
        return new Builder<Boolean>(b -> b ? trueText : falseText, initialValue).withValues(List.of(Boolean.TRUE, Boolean.FALSE));
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return booleanBuilder(CommonComponents.OPTION_ON, CommonComponents.OPTION_OFF, initialValue);
    }

    @Override
    public void onPress(InputWithModifiers input) {
        cycleValue(input.hasShiftDown() ? -1 : 1);
    }

    private void cycleValue(int delta) {
        index = Math.floorMod(index + delta, values.size());
        T next = values.get(index);
        updateValue(next);
        onValueChange.onValueChange(this, next);
    }

    private void updateValue(T next) {
        setMessage(createLabelForValue(next));
        this.value = next;
        updateTooltip();
    }

    private void updateTooltip() {
        setTooltip(tooltipSupplier.apply(value));
    }

    private Component createLabelForValue(T v) {
        return displayState == DisplayState.NAME_AND_VALUE ? CommonComponents.optionNameValue(name, valueStringifier.apply(v))
                : displayState == DisplayState.VALUE ? valueStringifier.apply(v) : name;
    }

    public void setValue(T newValue) {
        int i = values.indexOf(newValue);
        if (i != -1) {
            index = i;
        }
        updateValue(newValue);
    }

    public T getValue() {
        return value;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractDefaultSprite(graphics);
        extractDefaultLabel(graphics.textRendererForWidget(this, GuiGraphicsExtractor.HoveredTextEffects.NONE));
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public enum DisplayState {
        NAME_AND_VALUE,
        VALUE,
        HIDE
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> extends Function<T, @Nullable Tooltip> {
    }

    @FunctionalInterface
    public interface SpriteSupplier<T> {
        @Nullable Identifier apply(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = new ArrayList<>();
        private TooltipSupplier<T> tooltipSupplier = v -> null;
        private DisplayState displayState = DisplayState.NAME_AND_VALUE;
        private SpriteSupplier<T> spriteSupplier = (b, v) -> null;

        public Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(Arrays.asList(values));
        }

        public Builder<T> withTooltip(TooltipSupplier<T> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            return displayState(DisplayState.VALUE);
        }

        public Builder<T> displayState(DisplayState displayState) {
            this.displayState = displayState;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (b, v) -> { });
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            // When no values are set, this falls back to a one-item list holding the initial
            // value, whereas the game's builder throws an IllegalStateException for an empty value
            // list.
            List<T> list = values.isEmpty() ? List.of(initialValue) : values;
            int index = Math.max(0, list.indexOf(initialValue));
            return new CycleButton<>(x, y, width, height, name, index, initialValue, list, valueStringifier,
                    onValueChange, tooltipSupplier, displayState, spriteSupplier);
        }
    }
}
