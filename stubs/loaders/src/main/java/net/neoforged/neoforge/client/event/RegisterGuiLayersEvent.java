// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayer;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * The ordered HUD layers: starts with the vanilla layers (which draw nothing here) and takes
 * layers placed above or below others, and wrappers.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    private final List<Identifier> order = new ArrayList<>(VanillaGuiLayers.ALL);
    private final Map<Identifier, GuiLayer> layers = new LinkedHashMap<>();

    public RegisterGuiLayersEvent() {
        for (Identifier id : VanillaGuiLayers.ALL) layers.put(id, (graphics, deltaTracker) -> { });
    }

    public void registerBelow(Identifier other, Identifier id, GuiLayer layer) {
        add(indexOf(other), id, layer);
    }

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        add(indexOf(other) + 1, id, layer);
    }

    public void wrapLayer(Identifier id, UnaryOperator<GuiLayer> wrapper) {
        GuiLayer original = layers.get(id);
        if (original == null) throw new IllegalArgumentException("No GUI layer " + id);
        layers.put(id, wrapper.apply(original));
    }

    /** Layer ids in drawing order. */
    public List<Identifier> order() {
        return List.copyOf(order);
    }

    public GuiLayer getLayer(Identifier id) {
        return layers.get(id);
    }

    private int indexOf(Identifier id) {
        int index = order.indexOf(id);
        if (index < 0) throw new IllegalArgumentException("No GUI layer " + id);
        return index;
    }

    private void add(int index, Identifier id, GuiLayer layer) {
        if (layers.containsKey(id)) throw new IllegalArgumentException("GUI layer " + id + " is already registered");
        order.add(index, id);
        layers.put(id, layer);
    }
}
