// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

/** One step of the configuration phase; it stays open until completed by its type. */
public interface ConfigurationTask {
    void start(Consumer<Packet<?>> sender);

    Type type();

    /** The name a task is completed by. */
    record Type(String id) {
        @Override
        public String toString() {
            return id;
        }
    }
}
