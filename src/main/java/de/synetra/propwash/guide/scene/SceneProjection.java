package de.synetra.propwash.guide.scene;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;
import org.joml.Vector3f;

/**
 * Orthographic scene projection for a {@link CameraSpec}: world space is rotated around the camera
 * target by the camera's yaw and pitch and scaled to pixels.
 *
 * <p>The projected y runs with the screen (positive is below the center).
 */
public final class SceneProjection {

    /**
     * A 180° turn about the X axis, applied before the view rotation in raster space.
     */
    private static final Quaternionfc FLIP = new Quaternionf().rotationX((float) Math.PI);

    private final Quaternionf view;
    private final ScenePos target;
    private final float pixelsPerBlock;
    private final float centerX;
    private final float centerY;

    // Reusable working vector so projection calls don't allocate.
    private final Vector3f scratch = new Vector3f();

    public SceneProjection(CameraSpec camera, float basePixelsPerBlock, float centerX, float centerY) {
        // The quaternion applies yaw about Y first, then pitch about X.
        this.view = new Quaternionf()
                .rotationX((float) Math.toRadians(camera.pitch()))
                .rotateY((float) Math.toRadians(-camera.yaw()));
        this.target = camera.target();
        // Camera zoom is folded in here, so a base that already contains the fit scale multiplies
        // with it.
        this.pixelsPerBlock = basePixelsPerBlock * camera.zoom();
        this.centerX = centerX;
        this.centerY = centerY;
    }

    /**
     * The scale that puts a view radius of {@code viewRadius} blocks exactly into half of the
     * smaller viewport dimension, at least one pixel per block.
     */
    public static float basePixelsPerBlock(float width, float height, float viewRadius) {
        // Non-positive radii count as 1. An 800×600 area with radius 10 gives 300 / 10 = 30 px per
        // block.
        float radius = viewRadius > 0f ? viewRadius : 1f;
        return Math.max(1f, Math.min(width, height) * 0.5f / radius);
    }

    /** The camera rotation: world space (relative to the target) into view space. */
    public Quaternionfc view() {
        return view;
    }

    public ScenePos target() {
        return target;
    }

    public float pixelsPerBlock() {
        return pixelsPerBlock;
    }

    public float centerX() {
        return centerX;
    }

    public float centerY() {
        return centerY;
    }

    /** An eye-space point with positive z = toward the camera. */
    public Vector3f eye(float x, float y, float z, Vector3f dest) {
        dest.set(x - target.x(), y - target.y(), z - target.z());
        return view.transform(dest);
    }

    public float[] project(ScenePos pos) {
        return project(pos.x(), pos.y(), pos.z(), new float[3]);
    }

    /** out = {screenX, screenY, depth}. Depth only orders; there is no perspective. */
    public float[] project(float x, float y, float z, float[] out) {
        Vector3f eye = eye(x, y, z, scratch);
        out[0] = centerX + eye.x * pixelsPerBlock;
        // Screen y grows downward, so eye y is negated.
        out[1] = centerY - eye.y * pixelsPerBlock;
        out[2] = eye.z;
        return out;
    }

    /**
     * Replays this projection as translate, scale and rotate steps in pixel space relative to
     * {@code left}/{@code top}; the depth axis is flipped.
     */
    public void applyRaster(float left, float top, float pixelScale, Transform out) {
        float k = pixelsPerBlock * pixelScale;
        // The steps compose by post-multiplication, so points take them in reverse order: subtract
        // target, rotate, scale, then offset. FLIP negates y and z and the −k scale negates z
        // again. The result matches project: screen y points down and depth keeps the sign of eye
        // z.
        out.translate((centerX - left) * pixelScale, (centerY - top) * pixelScale, 0f);
        out.scale(k, k, -k);
        out.rotate(new Quaternionf(FLIP).mul(view));
        out.translate(-target.x(), -target.y(), -target.z());
    }

    /** {@link #applyRaster} as a matrix for batch projection in pixel space. */
    public Matrix4f rasterMatrix(float left, float top, float pixelScale, Matrix4f dest) {
        dest.identity();
        applyRaster(left, top, pixelScale, new Transform() {
            @Override public void translate(float x, float y, float z) { dest.translate(x, y, z); }
            @Override public void scale(float x, float y, float z) { dest.scale(x, y, z); }
            @Override public void rotate(Quaternionfc rotation) { dest.rotate(rotation); }
        });
        return dest;
    }

    /**
     * Maps a point through a {@link #rasterMatrix} back to GUI scale, offset by left/top. Depth
     * (z) is passed through so callers can order points by it.
     */
    public static float[] rasterToGui(Matrix4f raster, float left, float top, float pixelScale,
                                      float x, float y, float z, float[] out) {
        // transformPosition includes the matrix translation.
        Vector3f p = raster.transformPosition(x, y, z, new Vector3f());
        out[0] = left + p.x / pixelScale;
        out[1] = top + p.y / pixelScale;
        out[2] = p.z;
        return out;
    }

    /** The viewing direction in world space. */
    public Vector3f viewDirection(Vector3f dest) {
        dest.set(0f, 0f, -1f);
        // The inverse view rotation maps eye-space −Z, the direction away from the camera, back
        // into world space.
        return view.transformInverse(dest);
    }

    /**
     * Receiver for the transform steps of {@link #applyRaster}.
     */
    public interface Transform {
        void translate(float x, float y, float z);

        void scale(float x, float y, float z);

        void rotate(Quaternionfc rotation);
    }
}
