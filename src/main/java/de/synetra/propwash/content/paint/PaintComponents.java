package de.synetra.propwash.content.paint;

import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.syncher.EntityDataSerializer;

/** Das {@code DRONE_PAINT}-Item-Komponent plus der passende
 *  Entity-Data-Serializer. */
public final class PaintComponents {

    /**
     * Saving uses CODEC and network sync uses STREAM_CODEC, so both formats must describe the same
     * DronePaint.
     */
    public static final RegHolder<DataComponentType<DronePaint>> DRONE_PAINT = PropwashRegistries.component(
            "drone_paint",
            builder -> builder.persistent(PaintCodecs.CODEC)
                    .networkSynchronized(PaintCodecs.STREAM_CODEC)
                    .cacheEncoding());

    /** Serializer, um {@link DronePaint} über Entity-Daten zu synchronisieren. */
    public static final EntityDataSerializer<DronePaint> DRONE_PAINT_SERIALIZER = PropwashRegistries
            .entityDataSerializer("drone_paint", EntityDataSerializer.forValueType(PaintCodecs.STREAM_CODEC));

    private PaintComponents() {}

    /** Lädt die Klasse und löst damit die Registrierung der Felder aus. */
    public static void bootstrap() {}
}
