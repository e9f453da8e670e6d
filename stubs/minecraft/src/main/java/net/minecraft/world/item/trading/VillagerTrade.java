// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

/** One trade a villager can offer: what it wants and what it gives. */
public record VillagerTrade(ItemStack wants, ItemStack gives, int maxUses, int xp) {
}
