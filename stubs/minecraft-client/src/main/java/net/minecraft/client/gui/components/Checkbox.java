// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

public class Checkbox extends AbstractButton {
    private boolean selected;
    private final OnValueChange onValueChange;

    Checkbox(int x, int y, int width, Component message, Font font, boolean selected, OnValueChange onValueChange) {
        super(x, y, width, getBoxSize(font), message);
        this.selected = selected;
        this.onValueChange = onValueChange;
    }

    public static int getBoxSize(Font font) {
        return font.lineHeight + 8;
    }

    public static Builder builder(Component message, Font font) {
        return new Builder(message, font);
    }

    public boolean selected() {
        return selected;
    }

    @Override
    public void onPress(InputWithModifiers input) {
        selected = !selected;
        onValueChange.onValueChange(this, selected);
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Font font = net.minecraft.client.Minecraft.getInstance().font;
        int box = getBoxSize(font);
        // Draws an outline and, when selected, a filled square, where the game's checkbox draws
        // its checkbox sprites instead.
        graphics.outline(getX(), getY(), box, box, isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        if (selected) {
            graphics.fill(getX() + 3, getY() + 3, getX() + box - 3, getY() + box - 3, 0xFFFFFFFF);
        }
        graphics.text(font, getMessage(), getX() + box + 4, getY() + (box - 8) / 2, 0xFFE0E0E0);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    public interface OnValueChange {
        OnValueChange NOP = (checkbox, value) -> { };

        void onValueChange(Checkbox checkbox, boolean value);
    }

    public static class Builder {
        private final Component message;
        private final Font font;
        private int x;
        private int y;
        private int width = -1;
        private boolean selected;
        private OnValueChange onValueChange = OnValueChange.NOP;
        private Tooltip tooltip;

        Builder(Component message, Font font) {
            this.message = message;
            this.font = font;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder selected(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder onValueChange(OnValueChange onValueChange) {
            this.onValueChange = onValueChange;
            return this;
        }

        public Builder tooltip(Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Checkbox build() {
            int w = width >= 0 ? width : getBoxSize(font) + 4 + font.width(message);
            Checkbox checkbox = new Checkbox(x, y, w, message, font, selected, onValueChange);
            checkbox.setTooltip(tooltip);
            return checkbox;
        }
    }
}
