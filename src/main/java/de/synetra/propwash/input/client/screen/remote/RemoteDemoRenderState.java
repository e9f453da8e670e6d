/*
 * Carries what the receiver preview needs into the picture-in-picture pass: the item state, its
 * projection and the target rectangle. The short constructor derives the scale and bounds, so
 * callers pass only the rectangle and the scissor area.
 */
package de.synetra.propwash.input.client.screen.remote;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.jspecify.annotations.Nullable;

/**
 * Was die Bild-im-Bild-Vorschau des Empfängers braucht: den Itemzustand, die
 * Projektion und den Zielbereich.
 */
public record RemoteDemoRenderState(
		ItemStackRenderState item,
		RemoteProjection projection,
		int x0, int y0, int x1, int y1,
		float scale,
		@Nullable ScreenRectangle scissorArea,
		@Nullable ScreenRectangle bounds
) implements PictureInPictureRenderState {

	public RemoteDemoRenderState(
			ItemStackRenderState item,
			RemoteProjection projection,
			int x0, int y0, int x1, int y1,
			@Nullable ScreenRectangle scissorArea
	) {
		// The scale is the projection's pixel scale times 16, because the renderer works in model
		// pixels divided by 16. The bounds come from getBounds using the same rectangle and
		// scissor area.
		this(item, projection, x0, y0, x1, y1, projection.pixelScale() * 16f,
				scissorArea,
				PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea));
	}
}
