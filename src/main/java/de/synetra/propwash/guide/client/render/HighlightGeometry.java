package de.synetra.propwash.guide.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.synetra.propwash.guide.scene.ScenePos;
import de.synetra.propwash.race.client.BoxDraw;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.LightCoordsUtil;

import org.jspecify.annotations.Nullable;

/**
 * Wireframe outline of a highlighted scene box: its twelve edges as thin bars, drawn emissive so
 * the highlight ignores the scene lighting.
 */
final class HighlightGeometry {
    /** Full-bright packed light (block and sky 15). */
    private static final int LIGHT = LightCoordsUtil.FULL_BRIGHT;

    private static @Nullable RenderType type;

    private HighlightGeometry() {
    }

    /**
     * Submits the outline of the box from {@code min} to {@code max}, with bars {@code thickness}
     * blocks across, centred on the edges.
     */
    static void submit(PoseStack ps, SubmitNodeCollector collector, ScenePos min, ScenePos max,
                       float thickness, int color) {
        collector.submitCustomGeometry(ps, type(),
                (pose, buffer) -> edges(pose, buffer, min, max, thickness * 0.5f, color));
    }

    private static void edges(PoseStack.Pose pose, VertexConsumer buffer, ScenePos min, ScenePos max,
                              float h, int color) {
        float x0 = min.x(), y0 = min.y(), z0 = min.z();
        float x1 = max.x(), y1 = max.y(), z1 = max.z();
        // The bars along x run the full length including the corners; the y and z bars stop
        // where the x bars begin. So no two bars overlap and no corner is blended twice.
        for (int i = 0; i < 4; i++) {
            // Bits 0 and 1 of i pick the two fixed coordinates of each of the four parallel
            // edges.
            float y = (i & 1) == 0 ? y0 : y1;
            float z = (i & 2) == 0 ? z0 : z1;
            BoxDraw.box(pose, buffer, x0 - h, y - h, z - h, x1 + h, y + h, z + h, color, LIGHT);
        }
        for (int i = 0; i < 4; i++) {
            float x = (i & 1) == 0 ? x0 : x1;
            float z = (i & 2) == 0 ? z0 : z1;
            BoxDraw.box(pose, buffer, x - h, y0 + h, z - h, x + h, y1 - h, z + h, color, LIGHT);
        }
        for (int i = 0; i < 4; i++) {
            float x = (i & 1) == 0 ? x0 : x1;
            float y = (i & 2) == 0 ? y0 : y1;
            BoxDraw.box(pose, buffer, x - h, y - h, z0 + h, x + h, y + h, z1 - h, color, LIGHT);
        }
    }

    private static RenderType type() {
        // Built lazily once; the eyes type is emissive and translucent, so the pulse alpha shows.
        if (type == null) {
            type = RenderTypes.eyes(BoxDraw.WHITE_TEXTURE);
        }
        return type;
    }
}
