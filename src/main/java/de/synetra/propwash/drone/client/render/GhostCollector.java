package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;

/**
 * Reicht alles, was der Drohnen-Renderer abgibt, an einen anderen Collector weiter, getoent
 * und durchscheinend als Geist.
 *
 * <p>Eigene Geometrie landet auf dem Geister-RenderType der weissen Textur, Item-Quads auf dem
 * Geister-RenderType ihres Atlas; die Vertexfarben werden mit der Geisterfarbe multipliziert.
 */
final class GhostCollector implements SubmitNodeCollector {
    /** Der Collector an der Wurzel; {@link #order(int)} fragt immer ihn. */
    private final SubmitNodeCollector root;
    /** Wohin dieser Collector tatsaechlich abgibt: die Wurzel selbst oder eine ihrer Ordnungen. */
    private final OrderedSubmitNodeCollector target;
    private final int argb;

    GhostCollector(SubmitNodeCollector delegate, int argb) {
        this(delegate, delegate, argb);
    }

    private GhostCollector(SubmitNodeCollector root, OrderedSubmitNodeCollector target, int argb) {
        this.root = root;
        this.target = target;
        this.argb = argb;
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        // The ordered layer is tinted as well, so glows and halos submitted at order 1 and 2 turn
        // into ghosts too.
        return new GhostCollector(root, root.order(order), argb);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                                     SubmitNodeCollector.CustomGeometryRenderer renderer) {
        // Every shape of the drone is drawn on the white texture, so the original render type is
        // swapped for the translucent ghost type of that texture.
        target.submitCustomGeometry(poseStack, AfterWaterRenderTypes.ghost(DroneRenderResources.WHITE_TEXTURE),
            (pose, buffer) -> renderer.render(pose, new Tinted(buffer, argb)));
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, Identifier texture,
                                int lightCoords, int overlayCoords, int outlineColor) {
        // Models carry no vertex colour here; they are passed on unchanged and without outline.
        target.submitModel(model, state, poseStack, texture, lightCoords, overlayCoords, 0);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor,
                           int outlineColor) {
        target.submitText(poseStack, x, y, text, dropShadow, displayMode, lightCoords,
            ARGB.multiply(color, argb), ARGB.multiply(backgroundColor, argb), 0);
    }

    /** Item-Quads einer Ebene, im Geister-RenderType ihres Atlas und in der Geisterfarbe. */
    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int lightCoords,
                           int overlayCoords, int outlineColor, int[] tintLayers, QuadCollection quads,
                           ItemStackRenderState.FoilType foilType) {
        // Foil and outline are dropped: a ghost has neither.
        BlurItemCollector.submitQuads(target, poseStack, quads, tintLayers, argb, lightCoords, overlayCoords,
            AfterWaterRenderTypes::ghost);
    }

    /** Vertex-Empfaenger, der jede Farbe mit der Geisterfarbe multipliziert. */
    private static final class Tinted implements VertexConsumer {
        private final VertexConsumer buffer;
        private final int argb;

        Tinted(VertexConsumer buffer, int argb) {
            this.buffer = buffer;
            this.argb = argb;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            buffer.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return setColor(ARGB.color(alpha, red, green, blue));
        }

        @Override
        public VertexConsumer setColor(int color) {
            // Multiplying per channel keeps the shading of the shape under the tint; alpha is
            // multiplied too, so the ghost colour's alpha sets how see-through it is.
            buffer.setColor(ARGB.multiply(color, argb));
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            buffer.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            buffer.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            buffer.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            buffer.setNormal(x, y, z);
            return this;
        }
    }
}
