package de.synetra.propwash.api.client.hud;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * An element of the HUD.
 */
@FunctionalInterface
public interface HudElement {

    /** Draw the element during a HUD rendering pass. */
    void render(GuiGraphicsExtractor graphics, HudContext context);

    /**
     * Whether the element is shown at all. Default: in FPV or with line of sight.
     */
    default boolean active(HudContext context) {
        // Hidden only when the view is neither first person nor in line of sight; override to show
        // it regardless.
        return context.fpv() || context.lineOfSight();
    }

    /**
     * Whether the element replaces Propwash's own OSD. Default: {@code false}.
     */
    default boolean replacesOsd(HudContext context) {
        return false;
    }
}
