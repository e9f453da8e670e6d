/*
 * Picture-in-picture renderer that draws a SceneFrame's drawables into a GUI texture.
 * renderToTexture() sets entity-in-UI lighting, works out the raster size from the incoming pose,
 * installs an orthographic projection, and rebuilds the pose through the scene projection. It then
 * records that pose on the frame and submits each drawable on its own copy of it. Static counters
 * for frames and failed drawables are shared by every instance.
 */
package de.synetra.propwash.guide.client.render;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import de.synetra.propwash.Constants;
import de.synetra.propwash.guide.scene.SceneProjection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.ProjectionMatrixBuffer;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Matrix4f;
import org.joml.Quaternionfc;

/** Renders guide scenes into a GUI texture with an orthographic projection of depth
 * [-DEPTH_RANGE, DEPTH_RANGE]. */
public final class SceneRenderer extends PictureInPictureRenderer<SceneRenderState> {
    public static final float DEPTH_RANGE = 40_000f;

    /**
     * Static, so the counts and the one-time warning span all renderer instances for the life of
     * the process.
     */
    private static long renderedFrames;
    private static long failedDrawables;
    private static boolean warned;

    private final Projection projection = new Projection();
    private final ProjectionMatrixBuffer projectionBuffer = new ProjectionMatrixBuffer(
        "Propwash flight school");

    public static long renderedFrames() { return renderedFrames; }
    public static long failedDrawables() { return failedDrawables; }

    @Override
    public Class<SceneRenderState> getRenderStateClass() { return SceneRenderState.class; }

    @Override
    protected void renderToTexture(SceneRenderState state, PoseStack pose,
                                    SubmitNodeCollector collector) {
        Minecraft.getInstance().gameRenderer.lighting().setupFor(Lighting.Entry.ENTITY_IN_UI);

        // The incoming pose is translated by half the raster size; doubling recovers the full size.
        Matrix4f draftSide = pose.last().pose();
        // getTranslateY supplies half the height; for example m30 = 160 gives a raster width of
        // 320.
        float rasterW = draftSide.m30() * 2f;
        float rasterH = draftSide.m31() * 2f;
        // With a zero raster size the previously set projection is left as it was.
        if (rasterW > 0f && rasterH > 0f) {
            projection.setupOrtho(-DEPTH_RANGE, DEPTH_RANGE, rasterW, rasterH, true);
            RenderSystem.setProjectionMatrix(projectionBuffer.getBuffer(projection),
                ProjectionType.ORTHOGRAPHIC);
        }

        SceneFrame frame = state.frame();
        // Ratio of raster pixels to GUI units; for a raster of 640 over a GUI width of 320 this is
        // 2. Math.max guards against a zero or negative width.
        float pose2dScale = rasterW / Math.max(1, state.x1() - state.x0());
        // Resetting to identity discards the incoming half-size translation before the scene
        // projection builds its own transform.
        pose.setIdentity();
        frame.projection().applyRaster(state.x0(), state.y0(), pose2dScale, new PoseTransform(pose));
        PoseStack.Pose scene = pose.last();
        frame.markRendered(scene.pose(), state.x0(), state.y0(), pose2dScale, rasterW, rasterH);
        for (SceneFrame.Drawable drawable : frame.drawables()) {
            // Each drawable gets a fresh stack seeded with the scene pose, so transforms it pushes
            // cannot leak into the next one.
            PoseStack local = new PoseStack();
            local.last().set(scene);
            try {
                drawable.submit(local, collector);
            } catch (RuntimeException e) {
                failedDrawables++;
                if (!warned) {
                    warned = true;
                    Constants.LOG.error("Flugschule: Szenen-Element konnte nicht gezeichnet werden", e);
                }
            }
        }
        // Counted even when some drawables failed.
        renderedFrames++;
    }

    @Override
    protected float getTranslateY(int height, int guiScale) { return height / 2f; }

    @Override
    protected String getTextureLabel() { return "propwash_flight_school"; }

    @Override
    public void close() {
        // The superclass resources are released first, then this renderer's projection buffer.
        super.close();
        projectionBuffer.close();
    }

    /**
     * Adapts SceneProjection's transform calls directly onto a PoseStack.
     */
    private record PoseTransform(PoseStack poseStack) implements SceneProjection.Transform {
        @Override public void translate(float x, float y, float z) { poseStack.translate(x, y, z); }
        @Override public void scale(float x, float y, float z) { poseStack.scale(x, y, z); }
        @Override public void rotate(Quaternionfc rotation) { poseStack.rotate(rotation); }
    }
}
