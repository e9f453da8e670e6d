// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

public final class LevelRenderEvents {
    public static final Event<BeforeGizmos> BEFORE_GIZMOS = EventFactory.createArrayBacked(BeforeGizmos.class, listeners -> context -> {
        for (BeforeGizmos listener : listeners) listener.beforeGizmos(context);
    });

    private LevelRenderEvents() {
    }

    @FunctionalInterface
    public interface BeforeGizmos {
        void beforeGizmos(LevelRenderContext context);
    }
}
