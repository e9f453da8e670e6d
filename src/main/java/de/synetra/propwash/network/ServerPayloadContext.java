package de.synetra.propwash.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

/**
 * Was ein Payload-Handler auf dem Server über die Herkunft eines Payloads erfährt: den sendenden
 * Spieler. Beide Loader bauen ihn beim Empfang.
 */
public record ServerPayloadContext(ServerPlayer player) {

    /** Der Server des Spielers; null, wenn seine Welt keinen hat. */
    public @Nullable MinecraftServer server() {
        return player.level().getServer();
    }
}
