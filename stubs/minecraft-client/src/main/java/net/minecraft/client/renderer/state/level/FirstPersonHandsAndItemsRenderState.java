// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemStack;

/** The first-person hands and their items for one frame. */
public class FirstPersonHandsAndItemsRenderState {
    public ItemStack mainHandItem = ItemStack.EMPTY;
    public ItemStack offHandItem = ItemStack.EMPTY;
    public final ItemStackRenderState mainHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState offHandItemState = new ItemStackRenderState();
    public float mainHandHeight;
    public float offHandHeight;
    public float attackAnim;
    public boolean isScoping;
}
