// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** The resolved look of an item stack: a list of layers, filled by item models. */
public class ItemStackRenderState {
    public ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private final List<LayerRenderState> layers = new ArrayList<>();

    public void clear() {
        displayContext = ItemDisplayContext.NONE;
        layers.clear();
    }

    public boolean isEmpty() {
        return layers.isEmpty();
    }

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    public List<LayerRenderState> layers() {
        return layers;
    }

    public void appendModelIdentityElement(Object element) {
    }

    /** Reports the extents of every layer, in item space. */
    public void visitExtents(Consumer<Vector3fc> output) {
        for (LayerRenderState layer : layers) {
            for (Vector3fc extent : layer.extents) {
                output.accept(layer.localTransform.transformPosition(extent, new Vector3f()));
            }
        }
    }

    /** The box around all layer extents; without extents it is a zero box at the origin. */
    public AABB getModelBoundingBox() {
        float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        visitExtents(v -> {
            min[0] = Math.min(min[0], v.x());
            min[1] = Math.min(min[1], v.y());
            min[2] = Math.min(min[2], v.z());
            max[0] = Math.max(max[0], v.x());
            max[1] = Math.max(max[1], v.y());
            max[2] = Math.max(max[2], v.z());
        });
        if (min[0] > max[0]) {
            return new AABB(0, 0, 0, 0, 0, 0);
        }
        return new AABB(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    /** Submits every layer: special renderers draw themselves, the others hand in their quads. */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                       int outlineColor) {
        for (LayerRenderState layer : layers) {
            layer.submit(poseStack, collector, lightCoords, overlayCoords, outlineColor);
        }
    }

    /** How an item's enchantment glint is drawn. */
    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }

    /** One drawn layer: quads or a special renderer, its transform, tints and extents. */
    public class LayerRenderState {
        public final Matrix4f localTransform = new Matrix4f();
        private QuadCollection quads = QuadCollection.EMPTY;
        private int[] tintLayers = new int[0];
        private FoilType foilType = FoilType.NONE;
        private @Nullable SpecialModelRenderer<Object> specialRenderer;
        private @Nullable Object argument;
        private final List<Vector3fc> extents = new ArrayList<>();

        public QuadCollection quads() {
            return quads;
        }

        public int[] tintLayers() {
            return tintLayers;
        }

        void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                    int outlineColor) {
            poseStack.pushPose();
            poseStack.mulPose(localTransform);
            if (specialRenderer != null) {
                specialRenderer.submit(argument, poseStack, collector, lightCoords, overlayCoords,
                        foilType != FoilType.NONE, outlineColor);
            } else {
                collector.submitItem(poseStack, displayContext, lightCoords, overlayCoords, outlineColor, tintLayers,
                        quads, foilType);
            }
            poseStack.popPose();
        }
    }
}
