// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ActiveTextCollector;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/** A widget pressed by a click or by Enter/Space while focused. */
public abstract class AbstractButton extends AbstractWidget.WithInactiveMessage {
    /**
     * Buttons run onPress on a click, or on a selection key while active; extractDefaultSprite
     * draws the body as a flat fill with an outline, where the game draws its button sprites.
     */
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress(InputWithModifiers input);

    @Override
    protected final void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractContents(graphics, mouseX, mouseY, partialTick);
        handleCursor(graphics);
    }

    protected abstract void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick);

    /** Records the button body: a filled box, lighter while hovered or focused, grey while inactive. */
    protected void extractDefaultSprite(GuiGraphicsExtractor graphics) {
        int color = !active ? 0xFF2C2C2C : isHoveredOrFocused() ? 0xFF8080A0 : 0xFF6C6C6C;
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), color);
        graphics.outline(getX(), getY(), getWidth(), getHeight(), isHoveredOrFocused() ? 0xFFFFFFFF : 0xFF000000);
    }

    protected void extractDefaultLabel(ActiveTextCollector output) {
        int left = getX() + 2;
        int right = getX() + getWidth() - 2;
        output.acceptScrolling(getMessage(), getX() + getWidth() / 2, left, right, getY(), getY() + getHeight());
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        onPress(event);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isActive()) {
            return false;
        }
        if (event.isSelection()) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            onPress(event);
            return true;
        }
        return false;
    }
}
