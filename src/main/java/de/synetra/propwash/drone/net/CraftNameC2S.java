/*
 * Defines the client-to-server payload for renaming a drone. It carries the entity id, a hand flag
 * and the new name, and these are encoded field by field in declaration order.
 */
package de.synetra.propwash.drone.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → Server: Spieler benennt eine Drohne um.
 *
 * <p>{@code offHand} waehlt die Hand; {@code name} ist auf hoechstens 96
 * Zeichen begrenzt.
 */
public record CraftNameC2S(int entityId, boolean offHand, String name) implements CustomPacketPayload {

    public static final int HELD_ITEM = -1;

    public static final CustomPacketPayload.Type<CraftNameC2S> TYPE =
            new CustomPacketPayload.Type<>(Constants.id("drone_craft_name"));

    /**
     * stringUtf8(96) limits the name to 96 characters. A longer name makes encoding or decoding
     * throw; it is not cut short.
     */
    public static final StreamCodec<ByteBuf, CraftNameC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CraftNameC2S::entityId,
            ByteBufCodecs.BOOL, CraftNameC2S::offHand,
            ByteBufCodecs.stringUtf8(96), CraftNameC2S::name,
            CraftNameC2S::new);

    @Override
    public CustomPacketPayload.Type<CraftNameC2S> type() {
        return TYPE;
    }
}
