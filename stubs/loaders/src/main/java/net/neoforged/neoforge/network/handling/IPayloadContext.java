// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;

/** Where a payload came from and how to answer it. */
public interface IPayloadContext {
    /** The packet listener of the connection (the server's configuration listener during configuration). */
    Object listener();

    /** The player of the connection; null during configuration. */
    Player player();

    void reply(CustomPacketPayload payload);

    void disconnect(Component reason);

    /** Ends the configuration task of the given type (server side, configuration phase only). */
    void finishCurrentTask(ConfigurationTask.Type type);

    default CompletableFuture<Void> enqueueWork(Runnable task) {
        task.run();
        return CompletableFuture.completedFuture(null);
    }
}
