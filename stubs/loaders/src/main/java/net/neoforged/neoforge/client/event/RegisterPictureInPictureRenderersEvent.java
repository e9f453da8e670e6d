// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the factories of picture-in-picture renderers by render state class. */
public class RegisterPictureInPictureRenderersEvent extends Event implements IModBusEvent {
    private final Map<Class<?>, Supplier<? extends PictureInPictureRenderer<?>>> factories = new LinkedHashMap<>();

    public <T extends PictureInPictureRenderState> void register(Class<T> stateClass,
                                                                  Supplier<? extends PictureInPictureRenderer<T>> factory) {
        if (factories.putIfAbsent(stateClass, factory) != null) {
            throw new IllegalArgumentException("Picture-in-picture renderer for " + stateClass + " is already registered");
        }
    }
}
