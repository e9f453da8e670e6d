package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Vector3fc;

/**
 * Zeichnet die Item-Modelle drehender Propeller unscharf: ihre Quads gehen auf den
 * durchscheinenden Blur-RenderType ihres Atlas, ohne Tiefe zu schreiben. Alles andere wird
 * unveraendert weitergereicht.
 */
final class BlurItemCollector implements SubmitNodeCollector {
    private static final int WHITE = 0xFFFFFFFF;

    /** Der Collector an der Wurzel; {@link #order(int)} fragt immer ihn. */
    private final SubmitNodeCollector root;
    /** Wohin dieser Collector tatsaechlich abgibt: die Wurzel selbst oder eine ihrer Ordnungen. */
    private final OrderedSubmitNodeCollector target;

    private BlurItemCollector(SubmitNodeCollector root, OrderedSubmitNodeCollector target) {
        this.root = root;
        this.target = target;
    }

    /** Collector, der Item-Abgaben unscharf an {@code collector} weitergibt. */
    static SubmitNodeCollector wrap(SubmitNodeCollector collector) {
        return new BlurItemCollector(collector, collector);
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return new BlurItemCollector(root, root.order(order));
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                                     SubmitNodeCollector.CustomGeometryRenderer renderer) {
        target.submitCustomGeometry(poseStack, renderType, renderer);
    }

    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, Identifier texture,
                                int lightCoords, int overlayCoords, int outlineColor) {
        target.submitModel(model, state, poseStack, texture, lightCoords, overlayCoords, outlineColor);
    }

    @Override
    public void submitText(PoseStack poseStack, float x, float y, FormattedCharSequence text, boolean dropShadow,
                           Font.DisplayMode displayMode, int lightCoords, int color, int backgroundColor,
                           int outlineColor) {
        target.submitText(poseStack, x, y, text, dropShadow, displayMode, lightCoords, color, backgroundColor,
            outlineColor);
    }

    /** Item-Quads einer Ebene, im Blur-RenderType ihres Atlas. */
    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int lightCoords,
                           int overlayCoords, int outlineColor, int[] tintLayers, QuadCollection quads,
                           ItemStackRenderState.FoilType foilType) {
        // A blurred prop gets neither foil nor outline; the translucent disc would only smear them.
        submitQuads(target, poseStack, quads, tintLayers, WHITE, lightCoords, overlayCoords,
            AfterWaterRenderTypes::blurItems);
    }

    /**
     * Gibt die Quads einer Item-Ebene als eigene Geometrie ab, je Atlas eine Abgabe im RenderType,
     * den {@code types} dazu liefert. Die Farbe jedes Quads ist seine Tönung mal {@code color}.
     */
    static void submitQuads(OrderedSubmitNodeCollector target, PoseStack poseStack, QuadCollection quads,
                            int[] tintLayers, int color, int light, int overlay,
                            Function<Identifier, RenderType> types) {
        // Item quads nearly always share one atlas, so the list of atlases stays at one entry and
        // the layer becomes a single submission.
        List<Identifier> atlases = new ArrayList<>(1);
        for (BakedQuad quad : quads.all()) {
            Identifier atlas = quad.materialInfo().sprite().atlasLocation();
            if (!atlases.contains(atlas)) atlases.add(atlas);
        }
        for (Identifier atlas : atlases) {
            target.submitCustomGeometry(poseStack, types.apply(atlas), (pose, buffer) -> {
                for (BakedQuad quad : quads.all()) {
                    BakedQuad.MaterialInfo info = quad.materialInfo();
                    if (!info.sprite().atlasLocation().equals(atlas)) continue;
                    int tintIndex = info.tintIndex();
                    // Untinted quads and tint indices outside the layer's tints stay white, as
                    // in the item renderer.
                    int tint = info.isTinted() && tintIndex >= 0 && tintIndex < tintLayers.length
                        ? tintLayers[tintIndex] : WHITE;
                    emit(pose, buffer, quad, ARGB.multiply(tint, color), light, overlay);
                }
            });
        }
    }

    /** Ein Item-Quad mit seinen Texturkoordinaten und der Normale seiner Seite. */
    private static void emit(PoseStack.Pose pose, VertexConsumer buffer, BakedQuad quad, int color,
                             int light, int overlay) {
        Vector3fc normal = quad.direction().getUnitVec3f();
        for (int i = 0; i < 4; i++) {
            long uv = quad.packedUV(i);
            buffer.addVertex(pose, quad.position(i)).setColor(color)
                .setUv(UVPair.unpackU(uv), UVPair.unpackV(uv))
                .setOverlay(overlay).setLight(light).setNormal(pose, normal);
        }
    }
}
