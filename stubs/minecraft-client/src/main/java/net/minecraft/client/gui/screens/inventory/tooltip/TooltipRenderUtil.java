// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public final class TooltipRenderUtil {
    public static final int MOUSE_OFFSET = 12;
    private static final int PADDING = 3;

    private TooltipRenderUtil() {
    }

    /**
     * The style is ignored here; the game draws that style's background and frame sprites instead.
     */
    public static void extractTooltipBackground(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                                                @Nullable Identifier style) {
        graphics.fill(x - PADDING, y - PADDING, x + w + PADDING, y + h + PADDING, 0xF0100010);
        graphics.outline(x - PADDING, y - PADDING, w + 2 * PADDING, h + 2 * PADDING, 0x505000FF);
    }
}
