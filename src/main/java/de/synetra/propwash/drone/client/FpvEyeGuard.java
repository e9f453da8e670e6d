/*
 * Places the FPV camera against the world's blocks, and a single shared instance is used. apply()
 * builds the view pyramid in an EyeClearance, then runs resolve with this object as its solids
 * callback. During resolve, collect scans the block cells in each query box, and consume turns
 * each block-local visual-shape box into a world-space occluder. The level and sink fields are set
 * only while resolve runs. The chosen position, near plane and moved flag are kept for the getters
 * until the next apply or idle.
 */
package de.synetra.propwash.drone.client;

import de.synetra.propwash.compat.iris.client.IrisCompat;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/**
 * Collects block visual shapes around the FPV eye and keeps the camera and its
 * near plane clear of them.
 */
public final class FpvEyeGuard implements EyeClearance.Solids, Shapes.DoubleLineConsumer {

    public static final FpvEyeGuard INSTANCE = new FpvEyeGuard();

    /**
     * Caps the cells scanned per query box; a larger box is skipped entirely and adds no
     * occluders.
     */
    private static final int MAX_BLOCKS = 4096;

    private final EyeClearance clearance = new EyeClearance();
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private final Vector3d requested = new Vector3d();
    private final Vector3d placed = new Vector3d();
    private @Nullable BlockGetter level;
    /**
     * Non-null only during a collect scan; consume drops boxes while it is null.
     */
    private @Nullable EyeClearance sink;
    /**
     * Block coordinates of the cell whose shape is being walked, added by consume because shape
     * boxes are block-local.
     */
    private double offsetX;
    private double offsetY;
    private double offsetZ;
    private float near = (float) EyeClearance.VANILLA_NEAR;
    private boolean active;
    private boolean moved;
    private boolean bypassed;

    FpvEyeGuard() {
    }

    void bypass(boolean nullPerspective) {
        this.bypassed = nullPerspective;
    }

    /**
     * @param eye requested eye position; replaced by the placed position.
     * @return whether the camera position moved.
     */
    public boolean apply(
            BlockGetter level, Vector3d eye,
            Vector3dc projectile,
            Vector3fc forwards, Vector3fc up, Vector3fc left,
            float fovDegrees, float aspect) {
        /* With an active shader pack the near plane is not allowed below the
         * vanilla distance. */
        boolean usesShaderPass = IrisCompat.shaderPackActive(Util.getNanos());
        // This value becomes resolve's floor while VANILLA_NEAR stays the preferred near, so with
        // a shader pack the floor equals the preferred value and the near plane never drops below
        // 0.05.
        double preferredNear = usesShaderPass ? EyeClearance.VANILLA_NEAR : EyeClearance.MIN_NEAR;
        return apply(level, eye, projectile, forwards, up, left, fovDegrees, aspect, preferredNear);
    }

    boolean apply(
            BlockGetter level, Vector3d eye,
            Vector3dc projectile,
            Vector3fc forwards, Vector3fc up, Vector3fc left,
            float verticalFovDegrees, float aspect, double preferredNear) {
        requested.set(eye);
        /* While bypassed the eye is left untouched. */
        if (bypassed) {
            placed.set(eye);
            idle();
            return false;
        }
        // The clamp keeps the tangent finite and positive; for example, a 70° vertical FOV gives
        // tan 35° ≈ 0.700, and a 16:9 aspect then gives a horizontal tangent of ≈ 1.245.
        double tanVertical = Math.tan(Math.toRadians(Mth.clamp(verticalFovDegrees, 1.0F, 179.0F)) / 2.0);
        double frustumAspect = aspect > 0.001F && Float.isFinite(aspect) ? aspect : 16.0F / 9.0F;
        double tanHorizontal = tanVertical * frustumAspect;
        // Forward is passed where view takes the eye, so the pyramid and its axis ranges are
        // eye-relative and can be reused at any candidate position.
        clearance.view(
                forwards.x(), forwards.y(), forwards.z(),
                up.x(), up.y(), up.z(),
                left.x(), left.y(), left.z(),
                tanHorizontal, tanVertical);

        this.level = level;
        // The finally block clears the level and sink even if a block lookup throws, so no stale
        // level survives the call.
        try {
            clearance.resolve(
                    eye.x, eye.y, eye.z,
                    projectile.x(), projectile.y(), projectile.z(),
                    EyeClearance.VANILLA_NEAR, preferredNear, this);
        } finally {
            this.level = null;
            this.sink = null;
        }
        this.near = (float) clearance.near();
        this.active = true;
        this.moved = clearance.moved();
        // The caller's vector is overwritten with the placed position, which also becomes
        // placed().
        eye.set(clearance.x(), clearance.y(), clearance.z());
        placed.set(eye);
        return moved;
    }

    public void idle() {
        active = false;
        moved = false;
    }

    public float near(float vanillaNear) {
        // Returns the vanilla value before the first apply and after idle, including while
        // bypassed.
        return active ? near : vanillaNear;
    }

    public boolean active() {
        return active;
    }

    public boolean moved() {
        return active && moved;
    }

    /** Eye position last supplied to {@link #apply}. */
    public Vector3dc requested() {
        return requested;
    }

    /** Eye position chosen by the last {@link #apply}. */
    public Vector3dc placed() {
        return placed;
    }

    @Override
    public void collect(double x0, double y0, double z0, double x1, double y1, double z1, EyeClearance clearance) {
        BlockGetter source = level;
        if (source == null) {
            return;
        }
        // One extra cell on each low side catches neighbouring shapes that reach into the box; for
        // example, x0 = 10.3 and x1 = 11.7 scan cells 9 to 11, and Y is clamped to the level's
        // height range.
        int minX = Mth.floor(x0) - 1;
        int minY = Math.max(Mth.floor(y0) - 1, source.getMinY());
        int minZ = Mth.floor(z0) - 1;
        int maxX = Mth.floor(x1);
        int maxY = Math.min(Mth.floor(y1), source.getMaxY());
        int maxZ = Mth.floor(z1);
        // The product is computed in long to avoid int overflow; it is zero or negative when the Y
        // clamp leaves an empty range.
        long visited = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        if (visited <= 0L || visited > MAX_BLOCKS) {
            return;
        }
        this.sink = clearance;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockState state = source.getBlockState(cursor.set(x, y, z));
                    if (state.isAir()) {
                        continue;
                    }
                    /* The visual shape is used as the occluder. */
                    VoxelShape shape = state.getVisualShape(source, cursor, CollisionContext.empty());
                    if (shape.isEmpty()) {
                        continue;
                    }
                    // These must be set before forAllBoxes, because consume reads them for every
                    // box of this shape.
                    offsetX = x;
                    offsetY = y;
                    offsetZ = z;
                    shape.forAllBoxes(this);
                }
            }
        }
    }

    @Override
    public void consume(double x0, double y0, double z0, double x1, double y1, double z1) {
        EyeClearance target = this.sink;
        if (target != null) {
            target.addBox(
                    x0 + offsetX, y0 + offsetY, z0 + offsetZ,
                    x1 + offsetX, y1 + offsetY, z1 + offsetZ);
        }
    }
}
