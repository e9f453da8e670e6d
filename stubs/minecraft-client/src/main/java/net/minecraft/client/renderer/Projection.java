// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** Builds a projection matrix. */
public class Projection {
    private final Matrix4f matrix = new Matrix4f();

    public void setupOrtho(float zNear, float zFar, float width, float height, boolean invertY) {
        if (invertY) {
            matrix.setOrtho(0.0F, width, height, 0.0F, zNear, zFar);
        } else {
            matrix.setOrtho(0.0F, width, 0.0F, height, zNear, zFar);
        }
    }

    public Matrix4f getMatrix(Matrix4f dest) {
        return dest.set(matrix);
    }
}
