// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

public final class ServerConfigurationConnectionEvents {
    private ServerConfigurationConnectionEvents() {
    }

    public static final Event<Configure> BEFORE_CONFIGURE = EventFactory.createArrayBacked(Configure.class, listeners -> (handler, server) -> {
        for (Configure listener : listeners) listener.onSendConfiguration(handler, server);
    });

    public static final Event<Configure> CONFIGURE = EventFactory.createArrayBacked(Configure.class, listeners -> (handler, server) -> {
        for (Configure listener : listeners) listener.onSendConfiguration(handler, server);
    });

    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class, listeners -> (handler, server) -> {
        for (Disconnect listener : listeners) listener.onConfigureDisconnect(handler, server);
    });

    @FunctionalInterface
    public interface Configure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigureDisconnect(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }

}
