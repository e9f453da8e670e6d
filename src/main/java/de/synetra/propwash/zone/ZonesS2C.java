/*
 * Carries every zone of one dimension from server to client, plus whether the receiver may edit
 * them. The codec writes the flag, the dimension and a zone count, then hands each zone to
 * ZoneWire. Read follows the same order and builds the record through its compact constructor.
 */
package de.synetra.propwash.zone;

import de.synetra.propwash.Constants;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Die Zonen einer Dimension plus, ob der Empfänger sie bearbeiten darf.
 *
 * <p>{@code editable} steht mit im Paket, damit die Ansicht weiß, ob sie
 * Bearbeitungsknöpfe zeigen soll.
 */
public record ZonesS2C(boolean editable, String dimension, List<Zone> zones)
        implements CustomPacketPayload {

    public static final Type<ZonesS2C> TYPE = new Type<>(Constants.id("zones"));

    public static final StreamCodec<FriendlyByteBuf, ZonesS2C> CODEC =
            StreamCodec.of(ZonesS2C::write, ZonesS2C::read);

    /**
     * List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not reach
     * the payload, and it rejects null elements.
     */
    public ZonesS2C {
        zones = List.copyOf(zones);
    }

    private static void write(FriendlyByteBuf buf, ZonesS2C p) {
        buf.writeBoolean(p.editable);
        buf.writeUtf(p.dimension, ZoneWire.MAX_NAME_BYTES);
        buf.writeVarInt(p.zones.size());
        for (Zone zone : p.zones) {
            ZoneWire.write(buf, zone);
        }
    }

    private static ZonesS2C read(FriendlyByteBuf buf) {
        boolean editable = buf.readBoolean();
        String dimension = buf.readUtf(ZoneWire.MAX_NAME_BYTES);
        int count = buf.readVarInt();
        // Caps a payload at 128 zones; a negative or larger count stops decoding before any list
        // is allocated.
        if (count < 0 || count > 128) {
            throw new DecoderException("Zu viele Zonen: " + count);
        }
        List<Zone> zones = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            zones.add(ZoneWire.read(buf));
        }
        return new ZonesS2C(editable, dimension, zones);
    }

    @Override
    public Type<ZonesS2C> type() {
        return TYPE;
    }
}
