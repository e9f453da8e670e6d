package de.synetra.propwash.race.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import de.synetra.propwash.Constants;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Solid axis-aligned boxes as six single-sided quads, tinted by vertex colour on a white texture.
 */
public final class BoxDraw {

    /** The plain white texture the boxes are drawn with, so the vertex colour alone sets the tint. */
    public static final Identifier WHITE_TEXTURE = Constants.id("textures/entity/race/white.png");

    private BoxDraw() {
    }

    /**
     * A box between two corners, each face wound counter-clockwise seen from outside and lit with
     * its own outward normal.
     */
    public static void box(PoseStack.Pose pose, VertexConsumer buffer,
                           double minX, double minY, double minZ,
                           double maxX, double maxY, double maxZ,
                           int color, int light) {
        float x0 = (float) minX;
        float y0 = (float) minY;
        float z0 = (float) minZ;
        float x1 = (float) maxX;
        float y1 = (float) maxY;
        float z1 = (float) maxZ;
        // down, up
        quad(pose, buffer, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, color, light);
        quad(pose, buffer, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, color, light);
        // north, south
        quad(pose, buffer, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, 0, 0, -1, color, light);
        quad(pose, buffer, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, 0, 0, 1, color, light);
        // west, east
        quad(pose, buffer, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, -1, 0, 0, color, light);
        quad(pose, buffer, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, 1, 0, 0, color, light);
    }

    /** A box around a centre, given by its half-extents on each axis. */
    public static void centered(PoseStack.Pose pose, VertexConsumer buffer,
                                double x, double y, double z,
                                double halfX, double halfY, double halfZ,
                                int color, int light) {
        box(pose, buffer, x - halfX, y - halfY, z - halfZ, x + halfX, y + halfY, z + halfZ, color, light);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer buffer,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, int color, int light) {
        vertex(pose, buffer, ax, ay, az, nx, ny, nz, color, light);
        vertex(pose, buffer, bx, by, bz, nx, ny, nz, color, light);
        vertex(pose, buffer, cx, cy, cz, nx, ny, nz, color, light);
        vertex(pose, buffer, dx, dy, dz, nx, ny, nz, color, light);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, float x, float y, float z,
                               float nx, float ny, float nz, int color, int light) {
        // UV 0.5, 0.5 samples the middle of the white texture.
        buffer.addVertex(pose, x, y, z).setColor(color).setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(pose, nx, ny, nz);
    }
}
