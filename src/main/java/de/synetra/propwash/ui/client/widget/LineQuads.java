/*
 * An untextured GUI render element holding a snapshot of one batch's quads. buildVertices reads
 * the first count quads, eight floats and one color each. It emits the four corners in their
 * stored order, each mapped through the captured pose. The scissor area and the precomputed bounds
 * are passed on as record components.
 */
package de.synetra.propwash.ui.client.widget;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2fc;
import org.jspecify.annotations.Nullable;

/** The quads of one line batch, drawn through the captured pose and clipped to the scissor area. */
record LineQuads(Matrix3x2fc pose, float[] corners, int[] colors, int count,
                 @Nullable ScreenRectangle scissorArea,
                 @Nullable ScreenRectangle bounds) implements GuiElementRenderState {
    @Override
    public void buildVertices(VertexConsumer consumer) {
        // Only the first count quads are read, even if the arrays are longer.
        for (int i = 0; i < count; i++) {
            int b = i * 8;
            int color = colors[i];
            // Stored order keeps the shared winding that LineBatch.quad gave every quad.
            consumer.addVertexWith2DPose(pose, corners[b], corners[b + 1]).setColor(color);
            consumer.addVertexWith2DPose(pose, corners[b + 2], corners[b + 3]).setColor(color);
            consumer.addVertexWith2DPose(pose, corners[b + 4], corners[b + 5]).setColor(color);
            consumer.addVertexWith2DPose(pose, corners[b + 6], corners[b + 7]).setColor(color);
        }
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public TextureSetup textureSetup() {
        return TextureSetup.noTexture();
    }
}
