// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** The camera as the level render reads it for one frame. */
public class CameraRenderState {
    public BlockPos blockPos = BlockPos.ZERO;
    public Vec3 pos = Vec3.ZERO;
    public Vec3 entityPos = Vec3.ZERO;
    public boolean initialized;
    public boolean isPanoramicMode;
    public Quaternionf orientation = new Quaternionf();
    public final Matrix4f projectionMatrix = new Matrix4f();
    public final Matrix4f viewRotationMatrix = new Matrix4f();
}
