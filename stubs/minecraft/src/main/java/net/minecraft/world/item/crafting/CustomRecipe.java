// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item.crafting;

/** A special crafting recipe whose matching is written in code. */
public abstract class CustomRecipe implements CraftingRecipe {
    protected CustomRecipe() {
    }

    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public abstract RecipeSerializer<? extends CustomRecipe> getSerializer();
}
