// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.screens.inventory.tooltip;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import org.joml.Vector2i;
import org.joml.Vector2ic;

/** Places a tooltip below a widget, or above it when there is no room below. */
public class BelowOrAboveWidgetTooltipPositioner implements ClientTooltipPositioner {
    private final ScreenRectangle screenRectangle;

    public BelowOrAboveWidgetTooltipPositioner(ScreenRectangle screenRectangle) {
        this.screenRectangle = screenRectangle;
    }

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int x, int y, int tooltipWidth, int tooltipHeight) {
        int px = Math.max(screenRectangle.left(), 4);
        if (px + tooltipWidth > screenWidth - 4) {
            px = Math.max(screenWidth - tooltipWidth - 4, 4);
        }
        int below = screenRectangle.bottom() + 4;
        int py = below + tooltipHeight + 4 > screenHeight ? screenRectangle.top() - tooltipHeight - 4 : below;
        return new Vector2i(px, py);
    }
}
