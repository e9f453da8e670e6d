// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.block;

import net.minecraft.world.level.BlockGetter;

/** A block view that also knows light and tint; here the tint parts are left out. */
public interface BlockAndTintGetter extends BlockGetter {
}
