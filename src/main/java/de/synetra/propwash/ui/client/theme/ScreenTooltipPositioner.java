/*
 * Wraps another tooltip positioner. The inner one chooses the position first, and then each axis
 * is passed through TooltipPlacement.clamp with the tooltip's size and the screen's size on that
 * axis.
 */
package de.synetra.propwash.ui.client.theme;

import de.synetra.propwash.ui.TooltipPlacement;

import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/**
 * Decorates a tooltip positioner so the position it produces is clamped to the screen on both axes.
 */
public record ScreenTooltipPositioner(ClientTooltipPositioner inner) implements ClientTooltipPositioner {

    public static ClientTooltipPositioner of(ClientTooltipPositioner inner) {
        // Returns an already wrapped positioner unchanged, so repeated calls never stack a second
        // clamping layer.
        return inner instanceof ScreenTooltipPositioner ? inner : new ScreenTooltipPositioner(inner);
    }

    @Override
    public Vector2ic positionTooltip(int screenWidth, int screenHeight, int x, int y, int tooltipWidth, int tooltipHeight) {
        Vector2ic placed = this.inner.positionTooltip(screenWidth, screenHeight, x, y, tooltipWidth, tooltipHeight);
        return new Vector2i(
            TooltipPlacement.clamp(placed.x(), tooltipWidth, screenWidth),
            TooltipPlacement.clamp(placed.y(), tooltipHeight, screenHeight));
    }
}
