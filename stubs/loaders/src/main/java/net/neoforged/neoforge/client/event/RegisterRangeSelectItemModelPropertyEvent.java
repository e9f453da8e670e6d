// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.item.properties.numeric.RangeSelectItemModelProperty;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Collects the codecs of numeric item model properties by id. */
public class RegisterRangeSelectItemModelPropertyEvent extends Event implements IModBusEvent {
    private final Map<Identifier, MapCodec<? extends RangeSelectItemModelProperty>> codecs = new LinkedHashMap<>();

    public void register(Identifier id, MapCodec<? extends RangeSelectItemModelProperty> codec) {
        if (codecs.putIfAbsent(id, codec) != null) throw new IllegalArgumentException("Item model property " + id + " is already registered");
    }
}
