// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

/** Everything the level render reads for one frame. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
    public long gameTime;
    public float partialTick;
    public boolean haveGlowingEntities;
    public final List<EntityRenderState> entityRenderStates = new ArrayList<>();
}
