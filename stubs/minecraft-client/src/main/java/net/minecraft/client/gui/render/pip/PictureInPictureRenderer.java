// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

/** Draws one kind of picture-in-picture state into its own texture (inert: nothing is drawn). */
public abstract class PictureInPictureRenderer<T extends PictureInPictureRenderState> implements AutoCloseable {
    public abstract Class<T> getRenderStateClass();

    protected abstract void renderToTexture(T renderState, PoseStack poseStack, SubmitNodeCollector collector);

    protected float getTranslateY(int height, int guiScale) {
        return height;
    }

    protected abstract String getTextureLabel();

    /** Runs the subclass's drawing with a fresh pose stack. */
    public void prepare(T renderState, SubmitNodeCollector collector) {
        renderToTexture(renderState, new PoseStack(), collector);
    }

    @Override
    public void close() {
    }
}
