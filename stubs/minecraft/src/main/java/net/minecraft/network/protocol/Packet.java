// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A message for a listener of type T; handling it calls the listener. */
public interface Packet<T extends PacketListener> {
    void handle(T listener);

    default boolean isTerminal() {
        return false;
    }

    default boolean isSkippable() {
        return false;
    }
}
