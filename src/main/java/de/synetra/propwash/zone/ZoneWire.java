/*
 * Encodes one zone into a packet buffer and decodes it again. Both sides use the same fixed field
 * order: id, dimension, name, shape, the six box bounds, priority, race flag, transition tenths,
 * then a counted list of rule overrides. Read must mirror write step for step.
 */
package de.synetra.propwash.zone;

import de.synetra.propwash.server.rules.PhysicsRules;

import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Netzcodec für eine {@link Zone}.
 */
public final class ZoneWire {

    /**
     * Length limit for dimension and zone names on both sides; ZonesS2C reuses it for its
     * dimension.
     */
    public static final int MAX_NAME_BYTES = 128;
    public static final int MAX_SPEC_NAME  = 48;

    private ZoneWire() {}

    public static void write(FriendlyByteBuf buf, Zone zone) {
        buf.writeVarInt(zone.id());
        buf.writeUtf(zone.dimension(), MAX_NAME_BYTES);
        buf.writeUtf(zone.name(), MAX_NAME_BYTES);
        // The shape travels as its enum ordinal in one byte, so the wire format follows the
        // declaration order of ZoneShape.
        buf.writeByte(zone.shape().ordinal());

        ZoneBox box = zone.box();
        buf.writeDouble(box.minX());
        buf.writeDouble(box.minY());
        buf.writeDouble(box.minZ());
        buf.writeDouble(box.maxX());
        buf.writeDouble(box.maxY());
        buf.writeDouble(box.maxZ());

        buf.writeInt(zone.priority());
        buf.writeBoolean(zone.raceLegal());
        // writeByte keeps only the low eight bits and read takes the byte unsigned, so the value
        // returns in 0 to 255.
        buf.writeByte(zone.transitionTenths());

        buf.writeVarInt(zone.overrides().size());
        for (Map.Entry<String, Integer> entry : zone.overrides().entrySet()) {
            buf.writeUtf(entry.getKey(), MAX_SPEC_NAME);
            buf.writeVarInt(entry.getValue());
        }
    }

    public static Zone read(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        String dimension = buf.readUtf(MAX_NAME_BYTES);
        String name = buf.readUtf(MAX_NAME_BYTES);
        int shapeOrdinal = buf.readUnsignedByte();
        ZoneBox box = new ZoneBox(
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readDouble(), buf.readDouble(), buf.readDouble());
        int priority = buf.readInt();
        boolean raceLegal = buf.readBoolean();
        int transitionTenths = buf.readUnsignedByte();

        int count = buf.readVarInt();
        // The count cannot exceed the number of known rule specs, so a bad count fails before the
        // loop starts.
        if (count < 0 || count > PhysicsRules.SPECS.size()) {
            throw new DecoderException("Zu viele Zonen-Werte: " + count);
        }
        // Keeps the wire order; a repeated rule name overwrites its earlier value, leaving fewer
        // entries than count.
        Map<String, Integer> overrides = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            overrides.put(buf.readUtf(MAX_SPEC_NAME), buf.readVarInt());
        }

        ZoneShape[] shapes = ZoneShape.values();
        // An ordinal past the last constant falls back to BOX instead of failing.
        ZoneShape shape = shapeOrdinal < shapes.length ? shapes[shapeOrdinal] : ZoneShape.BOX;

        return new Zone(id, dimension, name, shape, box, priority,
                raceLegal, transitionTenths, overrides);
    }
}
