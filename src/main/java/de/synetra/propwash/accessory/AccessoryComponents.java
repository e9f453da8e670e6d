package de.synetra.propwash.accessory;

import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.syncher.EntityDataSerializer;

/**
 * Datenkomponente und Datenserialisierer für den Zubehör-Inhalt.
 */
public final class AccessoryComponents {

    /** Inhalt aller Zubehör-Inventare an einem Drohnen-Gegenstand. */
    public static final RegHolder<DataComponentType<AccessoryContents>> CONTENTS =
            PropwashRegistries.component("accessory_contents", b -> b
                    .persistent(AccessoryContents.CODEC)
                    .networkSynchronized(AccessoryContents.STREAM_CODEC)
                    .cacheEncoding());

    /** Serialisierer für das Datenfeld am Drohnen-Objekt. */
    public static final EntityDataSerializer<AccessoryContents> CONTENTS_SERIALIZER =
            PropwashRegistries.entityDataSerializer("accessory_contents",
                    EntityDataSerializer.forValueType(AccessoryContents.STREAM_CODEC));

    /**
     * The class holds static registrations only. Calling bootstrap() loads the class, and that
     * runs both registrations at that moment.
     */
    private AccessoryComponents() {}

    /** Lädt die Klasse und löst damit die statischen Anmeldungen aus. */
    static void bootstrap() {}
}
