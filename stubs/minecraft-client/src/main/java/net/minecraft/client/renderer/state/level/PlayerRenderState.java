// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.jspecify.annotations.Nullable;

/** The local player as the first-person view and screen effects read it. */
public class PlayerRenderState {
    public @Nullable AvatarRenderState avatarRenderState;
    public @Nullable TextureAtlasSprite blockOverlay;
    public @Nullable Identifier waterOverlay;
    public boolean isEyeInWater;
    public boolean isOnFire;
    public boolean isUnderWater;
    public float portalEffectIntensity;
    public float nauseaEffectIntensity;
    public float spinningEffectAngle;
    public @Nullable ItemStack itemActivation;
}
