// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Fired before (Pre) and after (Post) each client tick. */
public abstract class ClientTickEvent extends Event {
    public static class Pre extends ClientTickEvent {
    }

    public static class Post extends ClientTickEvent {
    }
}
