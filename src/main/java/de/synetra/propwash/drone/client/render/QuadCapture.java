package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;

/**
 * Faengt die Quads eines Item-Zustands ab, statt sie zu zeichnen: der Zustand wird in einen
 * Collector abgegeben, der sich jede Ebene mit ihrer Lage und ihren Toenungen merkt.
 */
final class QuadCapture {
    private QuadCapture() { }

    /**
     * Was ein Item abgegeben hat.
     *
     * @param special ob etwas anderes als Quads abgegeben wurde, etwa von einem Sondermodell;
     *                {@link #layers()} ist dann unvollstaendig
     * @param layers die Quad-Ebenen in Abgabereihenfolge
     */
    record Result(boolean special, List<Layer> layers) { }

    /**
     * Eine Quad-Ebene.
     *
     * @param pose die Lage, mit der die Ebene abgegeben wurde, vom Ursprung des Items aus
     * @param tints die Toenungen, nach Toenungsindex
     */
    record Layer(Matrix4f pose, int[] tints, QuadCollection quads) { }

    /** Die Ebenen von {@code item}, in der Lage, die das Item selbst anwendet. */
    static Result of(ItemStackRenderState item) {
        Recorder recorder = new Recorder();
        // Submitted from the identity, so each captured pose is the item's own layer transform.
        // Light and overlay are passed through to the layers but not recorded.
        item.submit(new PoseStack(), recorder, LightCoordsUtil.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0);
        return new Result(recorder.special, List.copyOf(recorder.layers));
    }

    /** Merkt sich Item-Ebenen; jede andere Abgabe macht das Ergebnis zum Sondermodell. */
    private static final class Recorder implements SubmitNodeCollector {
        private final List<Layer> layers = new ArrayList<>();
        private boolean special;

        @Override
        public OrderedSubmitNodeCollector order(int order) {
            // Order only affects draw sequence, not what is captured.
            return this;
        }

        @Override
        public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int lightCoords,
                               int overlayCoords, int outlineColor, int[] tintLayers, QuadCollection quads,
                               ItemStackRenderState.FoilType foilType) {
            // The pose is copied, since the item pops its stack after each layer.
            layers.add(new Layer(new Matrix4f(poseStack.last().pose()), tintLayers, quads));
        }

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                                         SubmitNodeCollector.CustomGeometryRenderer renderer) {
            special = true;
        }

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, Identifier texture,
                                    int lightCoords, int overlayCoords, int outlineColor) {
            special = true;
        }

        @Override
        public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text,
                               boolean dropShadow, Font.DisplayMode displayMode, int lightCoords, int color,
                               int backgroundColor, int outlineColor) {
            special = true;
        }
    }
}
