/*
 * Lets the grindstone accept and repair the mod's props. While the menu is built, the slots passed
 * to the first two addSlot calls go through PropRepairs.grindstoneSlot, and whatever it returns is
 * added instead. At the start of computeResult, PropRepairs.grindstone is asked for a repaired
 * stack; a non-empty one becomes the result and skips vanilla's computation.
 */
package de.synetra.propwash.mixin.content;

import de.synetra.propwash.content.PropRepairs;

import net.minecraft.world.inventory.GrindstoneMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(GrindstoneMenu.class)
public abstract class GrindstoneMenuMixin {
    // Both input slots take worn props, too.
    @ModifyArg(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/inventory/ContainerLevelAccess;)V",
            at = @At(value = "INVOKE", ordinal = 0,
                    target = "Lnet/minecraft/world/inventory/GrindstoneMenu;addSlot(Lnet/minecraft/world/inventory/Slot;)Lnet/minecraft/world/inventory/Slot;"))
    private Slot propwash$propInput(Slot original) {
        return PropRepairs.grindstoneSlot(original);
    }

    /**
     * Ordinal 1 is the second addSlot call in the constructor, where ordinal 0 above is the first;
     * the third slot added is left as vanilla builds it.
     */
    @ModifyArg(method = "<init>(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/inventory/ContainerLevelAccess;)V",
            at = @At(value = "INVOKE", ordinal = 1,
                    target = "Lnet/minecraft/world/inventory/GrindstoneMenu;addSlot(Lnet/minecraft/world/inventory/Slot;)Lnet/minecraft/world/inventory/Slot;"))
    private Slot propwash$propAdditional(Slot original) {
        return PropRepairs.grindstoneSlot(original);
    }

    // Two worn props of one part make one repaired prop.
    @Inject(method = "computeResult", at = @At("HEAD"), cancellable = true)
    private void propwash$repairProps(ItemStack input, ItemStack additional, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack repaired = PropRepairs.grindstone(input, additional);
        // An empty stack means the pair is not a prop repair, so vanilla's grindstone result
        // stands.
        if (!repaired.isEmpty()) {
            cir.setReturnValue(repaired);
        }
    }
}
