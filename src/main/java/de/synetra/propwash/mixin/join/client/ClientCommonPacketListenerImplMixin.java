/*
 * Hooks the client's shared connection listener in two places. A disconnect clears the addon
 * session before vanilla handles it. When a connection ends during the configuration phase,
 * JoinCheckClient may supply its own disconnect screen. The screen hook first builds a fallback
 * parent screen and overrides vanilla's result only when JoinCheckClient returns a screen.
 */
package de.synetra.propwash.mixin.join.client;

import de.synetra.propwash.join.AddonSession;
import de.synetra.propwash.join.client.JoinCheckClient;

import java.util.Objects;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ClientCommonPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.DisconnectionDetails;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ClientCommonPacketListenerImpl.class)
public abstract class ClientCommonPacketListenerImplMixin {
    /**
     * Nullable: the connection need not come from a saved server entry. It is read only to choose
     * the fallback parent screen.
     */
    @Shadow
    @Final
    protected @Nullable ServerData serverData;

    /**
     * Screen vanilla would return to after disconnecting. When set, it is used as the parent of
     * the replacement screen.
     */
    @Shadow
    @Final
    protected @Nullable Screen postDisconnectScreen;

    // Drops the addon session whenever the connection ends.
    @Inject(method = "onDisconnect", at = @At("HEAD"))
    private void propwash$endAddonSession(DisconnectionDetails details, CallbackInfo ci) {
        AddonSession.clear();
    }

    // During configuration, lets the join check replace the disconnect screen with its addon overview.
    @Inject(method = "createDisconnectScreen", at = @At("HEAD"), cancellable = true)
    private void propwash$addonOverview(DisconnectionDetails details, CallbackInfoReturnable<Screen> cir) {
        // Only the configuration-phase listener is handled. The cast through Object lets the mixin
        // test the runtime type of the target instance.
        if (!((Object) this instanceof ClientConfigurationPacketListenerImpl)) {
            return;
        }

        // Fallback parent order: the listener's own post-disconnect screen if set; else the server
        // list over a title screen when server data is present; else a bare title screen.
        var parent = Objects.requireNonNullElseGet(this.postDisconnectScreen,
                () -> this.serverData != null
                        ? new JoinMultiplayerScreen(new TitleScreen())
                        : new TitleScreen());
        var replacement = JoinCheckClient.disconnectScreen((ClientCommonPacketListenerImpl) (Object) this,
                details, parent);
        // A null result leaves the vanilla disconnect screen in place.
        if (replacement != null) {
            cir.setReturnValue(replacement);
        }
    }
}
