/*
 * Declares the core's item data components and entity data serializers, each registered through
 * PropwashRegistries. Every component gets a persistent codec for save data and a stream codec for
 * network sync. Registration happens while the static fields initialise. Component types whose
 * values are records or maps also set cacheEncoding; the plain float, boolean and UUID types do
 * not.
 */
package de.synetra.propwash.core;

import com.mojang.serialization.Codec;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.syncher.EntityDataSerializer;

/**
 * Data-Components und Entity-Daten-Serializer des Kerns.
 */
public final class CoreComponents {

    private CoreComponents() {
    }

    /**
     * Build data is stored as part keys and resolved through PartIndex when read, so the parts
     * must be resolvable by the time this component is decoded.
     */
    public static final RegHolder<DataComponentType<DroneBuild>> DRONE_BUILD = PropwashRegistries.component(
            "drone_build", b -> b.persistent(DroneBuildCodecs.CODEC)
                    .networkSynchronized(DroneBuildCodecs.STREAM_CODEC)
                    .cacheEncoding());

    /**
     * Charge as a fraction from 0 to 1. floatRange rejects values outside that range only when
     * reading save data. The network form carries a plain float.
     */
    public static final RegHolder<DataComponentType<Float>> BATTERY_CHARGE = PropwashRegistries.component(
            "battery_charge", b -> b.persistent(Codec.floatRange(0f, 1f))
                    .networkSynchronized(ByteBufCodecs.FLOAT));

    /**
     * Encoding is entirely delegated to PartRef's own codecs.
     */
    public static final RegHolder<DataComponentType<PartRef>> PART = PropwashRegistries.component(
            "part", b -> b.persistent(PartRef.CODEC)
                    .networkSynchronized(PartRef.STREAM_CODEC)
                    .cacheEncoding());

    /**
     * A FlightTune that breaks its limits fails to decode here; it is not clamped.
     */
    public static final RegHolder<DataComponentType<FlightTune>> FLIGHT_TUNE = PropwashRegistries.component(
            "flight_tune", b -> b.persistent(FlightTune.CODEC)
                    .networkSynchronized(FlightTune.STREAM_CODEC)
                    .cacheEncoding());

    /**
     * Goes through BoundDrone's codecs, so a too-long stored nickname fails to load while a null
     * one becomes empty.
     */
    public static final RegHolder<DataComponentType<BoundDrone>> BOUND_DRONE = PropwashRegistries.component(
            "bound_drone", b -> b.persistent(BoundDrone.CODEC)
                    .networkSynchronized(BoundDrone.STREAM_CODEC)
                    .cacheEncoding());

    /** Eindeutige Drohnen-ID. */
    public static final RegHolder<DataComponentType<UUID>> DRONE_ID = PropwashRegistries.component(
            "drone_id", b -> b.persistent(UUIDUtil.CODEC)
                    .networkSynchronized(UUIDUtil.STREAM_CODEC));

    /**
     * Same 0 to 1 range rule as the battery charge: checked in save data, not on the wire.
     */
    public static final RegHolder<DataComponentType<Float>> CAMERA_CHARGE = PropwashRegistries.component(
            "camera_charge", b -> b.persistent(Codec.floatRange(0f, 1f))
                    .networkSynchronized(ByteBufCodecs.FLOAT));

    /** Ob ein Akku eingesetzt ist. */
    public static final RegHolder<DataComponentType<Boolean>> BATTERY_INSTALLED = PropwashRegistries.component(
            "battery_installed", b -> b.persistent(Codec.BOOL)
                    .networkSynchronized(ByteBufCodecs.BOOL));

    /** Verschleiß der Bauteile. */
    public static final RegHolder<DataComponentType<PartWear>> PART_WEAR = PropwashRegistries.component(
            "part_wear", b -> b.persistent(WearCodecs.CODEC)
                    .networkSynchronized(WearCodecs.STREAM_CODEC)
                    .cacheEncoding());

    /** Zustand eines Bauteils. */
    public static final RegHolder<DataComponentType<Float>> PART_CONDITION = PropwashRegistries.component(
            "part_condition", b -> b.persistent(WearCodecs.CONDITION)
                    .networkSynchronized(ByteBufCodecs.FLOAT));

    // Entity-Daten

    public static final EntityDataSerializer<DroneBuild> DRONE_BUILD_SERIALIZER =
            PropwashRegistries.entityDataSerializer("drone_build", EntityDataSerializer.forValueType(DroneBuildCodecs.STREAM_CODEC));

    /**
     * The entity data serializers reuse the components' stream codecs and register under the same
     * names in the serializer registry. An entity's synced build, tune and wear are therefore
     * encoded exactly like the item forms.
     */
    public static final EntityDataSerializer<FlightTune> FLIGHT_TUNE_SERIALIZER =
            PropwashRegistries.entityDataSerializer("flight_tune", EntityDataSerializer.forValueType(FlightTune.STREAM_CODEC));

    public static final EntityDataSerializer<PartWear> PART_WEAR_SERIALIZER =
            PropwashRegistries.entityDataSerializer("part_wear", EntityDataSerializer.forValueType(WearCodecs.STREAM_CODEC));

    /**
     * Has an empty body. Calling it only forces this class to load, which runs the static
     * initialisers above that perform every registration.
     */
    static void bootstrap() {
    }
}
