package de.synetra.propwash.platform.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Client-only loader services.
 */
public interface IClientPlatformHelper {
    /** The mod's keybind category. */
    KeyMapping.Category createKeyCategory(Identifier id);

    /** Whether the server can receive packets of the given type from this client. */
    boolean canSendToServer(CustomPacketPayload.Type<?> type);

    /** Sends a c2s payload. */
    void sendToServer(CustomPacketPayload payload);

    /** Whether {@code current}'s modifier combination matches {@code target}'s. */
    boolean sameKeyModifier(KeyMapping current, KeyMapping target);
}
