// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A slider holding a value from 0 to 1, moved by mouse or arrow keys. */
public abstract class AbstractSliderButton extends AbstractWidget.WithInactiveMessage {
    /**
     * Track and handle are flat fills here, not the game's slider sprites; setValue clamps to
     * 0..1, and each arrow-key press moves one pixel of the width minus 8 track once the selection
     * key has toggled canChangeValue.
     */
    protected double value;
    protected boolean canChangeValue;

    public AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), 0xFF303030);
        int handle = getX() + (int) (value * (getWidth() - 8));
        graphics.fill(handle, getY(), handle + 8, getY() + getHeight(), isHoveredOrFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.centeredText(net.minecraft.client.Minecraft.getInstance().font, getMessage(),
                getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
        handleCursor(graphics);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        setValueFromMouse(event);
    }

    @Override
    public void setFocused(boolean focused) {
        super.setFocused(focused);
        if (!focused) {
            canChangeValue = false;
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isSelection()) {
            canChangeValue = !canChangeValue;
            return true;
        }
        if (canChangeValue && (event.isLeft() || event.isRight())) {
            setValue(value + (event.isLeft() ? -1.0F : 1.0F) / (getWidth() - 8));
            return true;
        }
        return false;
    }

    private void setValueFromMouse(MouseButtonEvent event) {
        setValue((event.x() - (getX() + 4)) / (getWidth() - 8));
    }

    protected void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    public double getValue() {
        return value;
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double dragX, double dragY) {
        setValueFromMouse(event);
    }

    @Override
    public void onRelease(MouseButtonEvent event) {
        playDownSound(net.minecraft.client.Minecraft.getInstance().getSoundManager());
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Only a title is narrated here; the game also adds a usage hint while the slider is
        // active.
        output.add(NarratedElementType.TITLE, createNarrationMessage());
    }
}
