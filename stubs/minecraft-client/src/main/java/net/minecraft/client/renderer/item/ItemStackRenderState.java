// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.AABB;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The resolved look of an item stack: a list of layers, filled by the item model resolver. */
public class ItemStackRenderState {
    public ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private final List<LayerRenderState> layers = new ArrayList<>();
    private final List<Object> modelIdentity = new ArrayList<>();
    private boolean animated;

    public void clear() {
        displayContext = ItemDisplayContext.NONE;
        layers.clear();
        modelIdentity.clear();
        animated = false;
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

    public void setAnimated() {
        animated = true;
    }

    public boolean isAnimated() {
        return animated;
    }

    public void appendModelIdentityElement(Object element) {
        modelIdentity.add(element);
    }

    public Object getModelIdentity() {
        return List.copyOf(modelIdentity);
    }

    public void visitExtents(Consumer<Vector3fc> output) {
        for (LayerRenderState layer : layers) {
            layer.extents.forEach(output);
        }
    }

    /** The box around all layer extents; an empty state gives a zero box at the origin. */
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

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                       int outlineColor) {
        if (!isEmpty()) {
            collector.submitItem(poseStack, this, lightCoords, overlayCoords, outlineColor);
        }
    }

    /** One drawn layer: the source it came from, tints and model extents. */
    public static class LayerRenderState {
        public Object source;
        public int[] tints = new int[0];
        public final List<Vector3f> extents = new ArrayList<>();

        public void setSource(Object source) {
            this.source = source;
        }

        public int[] prepareTintLayers(int count) {
            tints = new int[count];
            return tints;
        }

        public void setExtents(List<Vector3f> extents) {
            this.extents.clear();
            this.extents.addAll(extents);
        }
    }
}
