package de.synetra.propwash.ui.client.theme;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.jspecify.annotations.Nullable;

/**
 * <p>Access to the render state and the current scissor of the GUI graphics extractor, used by the
 * theme's text drawing. {@link #propwash$scissor()} is read-only.</p>
 */
public interface GuiLayerAccess {

	/** The GUI render state. */
	GuiRenderState propwash$renderState();

	/** Current effective scissor, or `null` when unclipped. */
	@Nullable
	ScreenRectangle propwash$scissor();
}
