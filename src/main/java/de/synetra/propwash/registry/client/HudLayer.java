package de.synetra.propwash.registry.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Eine HUD-Ebene, die über den {@code GuiGraphicsExtractor} gezeichnet wird.
 */
@FunctionalInterface
public interface HudLayer {

    /** Zeichnet die Ebene. */
    void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
