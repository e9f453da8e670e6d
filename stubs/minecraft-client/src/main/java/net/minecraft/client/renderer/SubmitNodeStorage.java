// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;

/** Stores submissions as plain records, grouped by order. */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final Map<Integer, Layer> layers = new TreeMap<>();

    public Layer layer(int order) {
        return layers.computeIfAbsent(order, o -> new Layer());
    }

    public Map<Integer, Layer> layers() {
        return layers;
    }

    public boolean isEmpty() {
        return layers.values().stream().allMatch(Layer::isEmpty);
    }

    public void clear() {
        layers.clear();
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return layer(order);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        layer(0).submitCustomGeometry(poseStack, renderType, renderer);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, Identifier texture,
                                int lightCoords, int overlayCoords, int outlineColor) {
        layer(0).submitModel(model, state, poseStack, texture, lightCoords, overlayCoords, outlineColor);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
        layer(0).submitText(poseStack, x, y, text, dropShadow, displayMode, lightCoords, color, backgroundColor, outlineColor);
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int lightCoords, int overlayCoords,
                           int outlineColor, int[] tintLayers, QuadCollection quads, ItemStackRenderState.FoilType foilType) {
        layer(0).submitItem(poseStack, displayContext, lightCoords, overlayCoords, outlineColor, tintLayers, quads, foilType);
    }

    public record CustomGeometrySubmit(PoseStack.Pose pose, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    public record ModelSubmit(Model<?> model, Object state, PoseStack.Pose pose, Identifier texture,
                              int lightCoords, int overlayCoords, int outlineColor) {
    }

    public record TextSubmit(PoseStack.Pose pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                             Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
    }

    public record ItemSubmit(PoseStack.Pose pose, ItemDisplayContext displayContext, int lightCoords, int overlayCoords,
                             int outlineColor, int[] tintLayers, QuadCollection quads, ItemStackRenderState.FoilType foilType) {
    }

    /** The submissions of one order. */
    public static final class Layer implements OrderedSubmitNodeCollector {
        public final List<CustomGeometrySubmit> customGeometry = new ArrayList<>();
        public final List<ModelSubmit> models = new ArrayList<>();
        public final List<TextSubmit> texts = new ArrayList<>();
        public final List<ItemSubmit> items = new ArrayList<>();

        public boolean isEmpty() {
            return customGeometry.isEmpty() && models.isEmpty() && texts.isEmpty() && items.isEmpty();
        }

        @Override
        public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
            customGeometry.add(new CustomGeometrySubmit(poseStack.last().copy(), renderType, renderer));
        }

        @Override
        public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, Identifier texture,
                                    int lightCoords, int overlayCoords, int outlineColor) {
            models.add(new ModelSubmit(model, state, poseStack.last().copy(), texture, lightCoords, overlayCoords, outlineColor));
        }

        @Override
        public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                               Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor, int outlineColor) {
            texts.add(new TextSubmit(poseStack.last().copy(), x, y, text, dropShadow, displayMode, lightCoords, color,
                    backgroundColor, outlineColor));
        }

        @Override
        public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int lightCoords, int overlayCoords,
                               int outlineColor, int[] tintLayers, QuadCollection quads,
                               ItemStackRenderState.FoilType foilType) {
            items.add(new ItemSubmit(poseStack.last().copy(), displayContext, lightCoords, overlayCoords, outlineColor,
                    tintLayers.clone(), quads, foilType));
        }
    }
}
