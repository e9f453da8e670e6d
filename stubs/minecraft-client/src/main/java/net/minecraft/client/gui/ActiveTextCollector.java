// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Receives the text a widget draws and puts it on the GUI. */
public class ActiveTextCollector {
    private final GuiGraphicsExtractor graphics;
    private final Font font;
    private final int color;

    public ActiveTextCollector(GuiGraphicsExtractor graphics, Font font, int color) {
        this.graphics = graphics;
        this.font = font;
        this.color = color;
    }

    public void accept(int x, int y, Component text) {
        graphics.text(font, text, x, y, color, true);
    }

    /** Draws the text centred in the box, cut to its width. */
    public void acceptScrolling(Component text, int centerX, int left, int right, int top, int bottom) {
        String shown = font.plainSubstrByWidth(text.getString(), right - left);
        int x = Math.max(left, centerX - font.width(shown) / 2);
        graphics.text(font, shown, x, (top + bottom - font.lineHeight) / 2 + 1, color, true);
    }
}
