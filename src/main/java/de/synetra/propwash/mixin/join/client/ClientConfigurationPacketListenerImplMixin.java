package de.synetra.propwash.mixin.join.client;

import de.synetra.propwash.join.JoinClientState;

import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientConfigurationPacketListenerImpl.class)
public abstract class ClientConfigurationPacketListenerImplMixin {
    // A new configuration listener is a new connection: the join state starts over for it.
    @Inject(method = "<init>", at = @At("RETURN"))
    private void propwash$beginJoin(CallbackInfo ci) {
        JoinClientState.begin(this);
    }
}
