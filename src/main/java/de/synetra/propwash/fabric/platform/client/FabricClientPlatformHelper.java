/*
 * Provides the client-side platform services on Fabric. Key categories are registered directly
 * through vanilla KeyMapping.Category, and payloads to the server go through Fabric API's client
 * play networking, where canSendToServer checks whether the server accepts the payload type before
 * a send.
 */
package de.synetra.propwash.fabric.platform.client;

import de.synetra.propwash.platform.client.IClientPlatformHelper;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Client-Dienste unter Fabric. */
public final class FabricClientPlatformHelper implements IClientPlatformHelper {

    @Override
    public KeyMapping.Category createKeyCategory(Identifier id) {
        return KeyMapping.Category.register(id);
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        return ClientPlayNetworking.canSend(type);
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
    }

    @Override
    public boolean sameKeyModifier(KeyMapping current, KeyMapping target) {
        // Vanilla-Tastenbelegungen kennen keine Modifier, also passen sie immer.
        return true;
    }
}
