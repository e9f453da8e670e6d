/*
 * Client-side loader services on NeoForge. Key categories are only created here, not registered.
 * Serverbound sends go through ClientPacketDistributor, and the send check needs both a live
 * connection and a serverbound play handler registered for the payload's id. Key modifier
 * comparison always reports a match.
 */
package de.synetra.propwash.neoforge.platform.client;

import de.synetra.propwash.platform.client.IClientPlatformHelper;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Client-Dienste unter NeoForge. */
public final class NeoForgeClientPlatformHelper implements IClientPlatformHelper {

    @Override
    public KeyMapping.Category createKeyCategory(Identifier id) {
        // Angemeldet wird die Kategorie im RegisterKeyMappingsEvent (PropwashNeoForgeClient).
        return new KeyMapping.Category(id);
    }

    @Override
    public boolean canSendToServer(CustomPacketPayload.Type<?> type) {
        // Without a connection, sending is refused before the registry is asked.
        return Minecraft.getInstance().getConnection() != null && NetworkRegistry.SERVERBOUND_PLAY.hasHandler(type.id());
    }

    @Override
    public void sendToServer(CustomPacketPayload payload) {
        // Callers are expected to check canSendToServer first; this method sends without checking.
        ClientPacketDistributor.sendToServer(payload);
    }

    @Override
    public boolean sameKeyModifier(KeyMapping current, KeyMapping target) {
        // Die Tastenbelegungen hier tragen keine NeoForge-Modifier, also passen sie immer.
        return true;
    }
}
