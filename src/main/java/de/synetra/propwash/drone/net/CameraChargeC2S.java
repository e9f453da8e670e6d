/*
 * Defines the client-to-server payload that reports a drone's camera charge. It pairs the entity
 * id with a float.
 */
package de.synetra.propwash.drone.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → Server: meldet den Kamera-Ladestand {@code charge} der Drohne
 * {@code entityId}.
 */
public record CameraChargeC2S(int entityId, float charge) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CameraChargeC2S> TYPE =
            new CustomPacketPayload.Type<>(Constants.id("drone_camera_charge"));

    /**
     * Fields go on the wire in declaration order: a VarInt id, then a four-byte float. The codec
     * neither clamps nor checks the charge, so NaN or out-of-range values pass through unchanged.
     */
    public static final StreamCodec<ByteBuf, CameraChargeC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CameraChargeC2S::entityId,
            ByteBufCodecs.FLOAT, CameraChargeC2S::charge,
            CameraChargeC2S::new);

    @Override
    public CustomPacketPayload.Type<CameraChargeC2S> type() {
        return TYPE;
    }
}
