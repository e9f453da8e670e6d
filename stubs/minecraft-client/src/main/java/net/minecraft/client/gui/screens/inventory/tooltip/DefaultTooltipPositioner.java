// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/** Places a tooltip right of and above the mouse, kept on screen. */
public final class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int x, int y, int tooltipWidth, int tooltipHeight) {
        int px = x + 12;
        int py = y - 12;
        if (px + tooltipWidth > screenWidth) {
            px = Math.max(x - 24 - tooltipWidth, 4);
        }
        if (py + tooltipHeight + 3 > screenHeight) {
            py = screenHeight - tooltipHeight - 3;
        }
        return new Vector2i(px, Math.max(py, 4));
    }
}
