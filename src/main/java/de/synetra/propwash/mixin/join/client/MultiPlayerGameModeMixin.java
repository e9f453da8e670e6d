/*
 * Guards the two creative-inventory handlers of the client game mode. At the head of each, it asks
 * JoinClient whether to refuse the clicked stack and cancels the whole method when the answer is
 * true, so none of the vanilla handler body runs. A false answer leaves vanilla behaviour
 * untouched.
 */
package de.synetra.propwash.mixin.join.client;

import de.synetra.propwash.join.client.JoinClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels creative-inventory adds and drops that {@link JoinClient} refuses.
 */
@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMixin {
    @Shadow
    @Final
    private Minecraft minecraft;

    /**
     * Passed only to the add check; the drop check needs just the client instance.
     */
    @Shadow
    @Final
    private ClientPacketListener connection;

    @Inject(method = "handleCreativeModeItemAdd", at = @At("HEAD"), cancellable = true)
    private void propwash$keepInactiveItemsOut(ItemStack clicked, int slot, CallbackInfo ci) {
        // The target slot is forwarded unchanged, so the decision can depend on where the stack
        // would go as well as on the stack itself.
        if (JoinClient.blockCreativeAdd(minecraft, connection, clicked, slot)) {
            ci.cancel();
        }
    }

    @Inject(method = "handleCreativeModeItemDrop", at = @At("HEAD"), cancellable = true)
    private void propwash$keepInactiveDropsOut(ItemStack clicked, CallbackInfo ci) {
        // Drops carry no slot, so only the client and the stack decide.
        if (JoinClient.blockCreativeDrop(minecraft, clicked)) {
            ci.cancel();
        }
    }
}
