package de.synetra.propwash.ui.client.theme;

import net.minecraft.client.Minecraft;

/**
 * <p>Marks a screen drawn in the Propwash theme. While one is open, the theme's widget looks,
 * tooltips and sliders apply, and HUD layers that would cover it stay hidden.</p>
 */
public interface ThemedScreen {

	/** Whether the current screen is a themed one. */
	static boolean active() {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft != null && minecraft.gui.screen() instanceof ThemedScreen;
	}
}
