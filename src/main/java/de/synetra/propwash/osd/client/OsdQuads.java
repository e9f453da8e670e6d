package de.synetra.propwash.osd.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.joml.Matrix3x2fc;
import org.jspecify.annotations.Nullable;

/**
 * Die Quads einer OSD-Form, gezeichnet durch die festgehaltene Pose: Kantenquads in der
 * Kantenfarbe, Füllquads in der Textfarbe.
 *
 * @param quads je Quad vier Werte (x0, y0, x1, y1), erst alle Kanten-, dann alle Füllquads
 * @param first erstes gezeichnetes Quad
 * @param count Anzahl gezeichneter Quads ab {@code first}
 * @param outlineCount Anzahl der Kantenquads am Anfang von {@code quads}
 */
record OsdQuads(Matrix3x2fc pose, float[] quads, int first, int count, int outlineCount,
                int edge, int argb,
                @Nullable ScreenRectangle scissorArea,
                @Nullable ScreenRectangle bounds) implements GuiElementRenderState {
    @Override
    public void buildVertices(final VertexConsumer consumer) {
        // Quads below outlineCount are edge quads, the rest are fill. Starting at first = 12 with
        // outlineCount 12 therefore draws fill only.
        final int end = first + count;
        for (int i = first; i < end; i++) {
            final int b = i * 4;
            final int color = i < outlineCount ? edge : argb;
            final float x0 = quads[b];
            final float y0 = quads[b + 1];
            final float x1 = quads[b + 2];
            final float y1 = quads[b + 3];
            // Corners go around the rectangle in the order the GUI fill uses: top left, bottom
            // left, bottom right, top right. The pose is applied only here.
            consumer.addVertexWith2DPose(pose, x0, y0).setColor(color);
            consumer.addVertexWith2DPose(pose, x0, y1).setColor(color);
            consumer.addVertexWith2DPose(pose, x1, y1).setColor(color);
            consumer.addVertexWith2DPose(pose, x1, y0).setColor(color);
        }
    }

    @Override
    public RenderPipeline pipeline() {
        // Untextured GUI pipeline: every quad is a flat color fill.
        return RenderPipelines.GUI;
    }

    @Override
    public TextureSetup textureSetup() {
        return TextureSetup.noTexture();
    }
}
