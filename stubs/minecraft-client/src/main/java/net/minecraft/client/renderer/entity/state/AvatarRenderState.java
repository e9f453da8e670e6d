// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;
import org.jspecify.annotations.Nullable;

/** Render state of a player-shaped avatar. */
public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public @Nullable PlayerSkin skin;
    public boolean showCape;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean isSpectator;
}
