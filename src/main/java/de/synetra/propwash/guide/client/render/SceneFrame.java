package de.synetra.propwash.guide.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.synetra.propwash.guide.scene.SceneProjection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.jspecify.annotations.Nullable;

/**
 * One stage: a projection plus an ordered list of drawables. Draw order is
 * insertion order; after a submission the pose is available from
 * {@link #rendered()}, and {@link Rendered#toGui} maps points into gui space.
 */
public final class SceneFrame {
    private final SceneProjection projection;
    private final List<Drawable> drawables = new ArrayList<>();
    /**
     * Null until markRendered is called for the first submission.
     */
    private @Nullable Rendered rendered;

    public SceneFrame(SceneProjection projection) {
        this.projection = projection;
    }

    public SceneProjection projection() {
        return projection;
    }

    /** Appends in draw order; later drawables paint over earlier ones. */
    public void add(Drawable drawable) {
        drawables.add(drawable);
    }

    public List<Drawable> drawables() {
        // A read-only live view; later adds show through it.
        return Collections.unmodifiableList(drawables);
    }

    /** Pose from the most recent submission; null before the first frame. */
    public @Nullable Rendered rendered() {
        return rendered;
    }

    void markRendered(Matrix4fc pose, int left, int top, float pixelScale, float textureWidth, float textureHeight) {
        // The pose is copied, so later changes to the caller's matrix don't move the recorded
        // mapping.
        rendered = new Rendered(new Matrix4f(pose), left, top, pixelScale, textureWidth, textureHeight);
    }

    /**
     * The submitted pose with its raster-to-gui mapping and texture size.
     */
    public record Rendered(Matrix4f pose, int left, int top, float pixelScale, float textureWidth, float textureHeight) {
        /** Gui-space position of a point in scene space. */
        public float[] toGui(float x, float y, float z) {
            // A fresh array on every call, so results can be kept by callers.
            return SceneProjection.rasterToGui(pose, left, top, pixelScale, x, y, z, new float[3]);
        }
    }

    /** A drawn element; emits into the provided stack in the scene's space. */
    @FunctionalInterface
    public interface Drawable {
        void submit(PoseStack ps, SubmitNodeCollector collector);
    }
}
