/*
 * Immutable per-frame input for a picture-in-picture scene draw: the frame, the GUI corners, a
 * scale, an optional scissor, and bounds.
 */
package de.synetra.propwash.guide.client.render;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

import org.jspecify.annotations.Nullable;

/** Per-frame state for drawing one scene into a GUI rectangle. */
public record SceneRenderState(
    SceneFrame frame,
    int x0,
    int y0,
    int x1,
    int y1,
    float scale,
    @Nullable ScreenRectangle scissorArea,
    @Nullable ScreenRectangle bounds
) implements PictureInPictureRenderState {
    /**
     * Convenience constructor that derives bounds from the corners and the scissor area.
     */
    public SceneRenderState(SceneFrame frame, int x0, int y0, int x1, int y1, float scale,
                            @Nullable ScreenRectangle scissorArea) {
        this(frame, x0, y0, x1, y1, scale, scissorArea,
            PictureInPictureRenderState.getBounds(x0, y0, x1, y1, scissorArea));
    }
}
