// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** Resolves stacks into item render states: one empty-quad layer per stack, no baked model lookup. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
                                 @Nullable Level level, @Nullable ItemOwner owner, int seed) {
        output.clear();
        if (!stack.isEmpty()) {
            output.displayContext = displayContext;
            output.appendModelIdentityElement(stack.getItem());
            output.newLayer();
        }
    }

    public void updateForLiving(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
                                LivingEntity entity) {
        updateForTopItem(output, stack, displayContext, entity.level(), null, entity.getId());
    }

    public void updateForNonLiving(ItemStackRenderState output, ItemStack stack, ItemDisplayContext displayContext,
                                   Entity entity) {
        updateForTopItem(output, stack, displayContext, entity.level(), null, entity.getId());
    }
}
