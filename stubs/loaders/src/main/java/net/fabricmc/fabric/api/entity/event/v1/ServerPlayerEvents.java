// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerPlayer;

/**
 * Only join and leave here; Fabric API also has respawn, copy and death events.
 */
public final class ServerPlayerEvents {
    private ServerPlayerEvents() {
    }

    public static final Event<Join> JOIN = EventFactory.createArrayBacked(Join.class, listeners -> (player) -> {
        for (Join listener : listeners) listener.onJoin(player);
    });

    public static final Event<Leave> LEAVE = EventFactory.createArrayBacked(Leave.class, listeners -> (player) -> {
        for (Leave listener : listeners) listener.onLeave(player);
    });

    @FunctionalInterface
    public interface Join {
        void onJoin(ServerPlayer player);
    }

    @FunctionalInterface
    public interface Leave {
        void onLeave(ServerPlayer player);
    }

}
