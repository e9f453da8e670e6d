/*
 * Defines the client-to-server payload that reports drone impacts: an entity id, an epoch, an
 * overall strength and at most eight impact samples. The constructor caps and copies the list.
 * write() sends the count followed by eight fields per sample, and read() checks the count before
 * reading the samples in the same order.
 */
package de.synetra.propwash.drone.net;

import de.synetra.propwash.Constants;
import de.synetra.propwash.sim.ImpactSample;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → Server: meldet Aufpralle der Drohne mit ihrer Staerke und bis zu
 * {@value #MAX_IMPACTS} Einzelmessungen.
 */
public record ImpactC2S(int entityId, int epoch, float strength,
        List<ImpactSample> impacts) implements CustomPacketPayload {

    public static final int MAX_IMPACTS = 8;

    public static final CustomPacketPayload.Type<ImpactC2S> TYPE =
            new CustomPacketPayload.Type<>(Constants.id("drone_impact"));

    public static final StreamCodec<ByteBuf, ImpactC2S> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf), ImpactC2S::read);

    /** Kuerzt die Liste auf {@value #MAX_IMPACTS} Eintraege. */
    public ImpactC2S {
        // List.copyOf gives an unmodifiable copy and throws on null elements. With ten samples,
        // only the first eight are kept.
        impacts = impacts.size() > MAX_IMPACTS
                ? List.copyOf(impacts.subList(0, MAX_IMPACTS))
                : List.copyOf(impacts);
    }

    private void write(ByteBuf buf) {
        VarInt.write(buf, entityId);
        VarInt.write(buf, epoch);
        buf.writeFloat(strength);
        VarInt.write(buf, impacts.size());
        for (ImpactSample impact : impacts) {
            buf.writeFloat(impact.speed());
            buf.writeFloat(impact.tangential());
            buf.writeFloat(impact.normalX());
            buf.writeFloat(impact.normalY());
            buf.writeFloat(impact.normalZ());
            VarInt.write(buf, impact.contacts());
            // writeByte keeps only the low eight bits of struck, and read() restores it unsigned,
            // in the range 0 to 255.
            buf.writeByte(impact.struck());
            buf.writeFloat(impact.strikeSpin());
        }
    }

    private static ImpactC2S read(ByteBuf buf) {
        int entityId = VarInt.read(buf);
        int epoch = VarInt.read(buf);
        float strength = buf.readFloat();
        int count = VarInt.read(buf);
        // A negative count, or one above eight, throws before anything is allocated. This keeps a
        // bad count from the wire from driving the loop.
        if (count < 0 || count > MAX_IMPACTS) {
            throw new IllegalArgumentException("Zu viele Aufpralle: " + count);
        }
        List<ImpactSample> impacts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates arguments left to right, so the reads take the fields in exactly the
            // order write() emitted them.
            impacts.add(new ImpactSample(buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    VarInt.read(buf), buf.readUnsignedByte(), buf.readFloat()));
        }
        return new ImpactC2S(entityId, epoch, strength, impacts);
    }

    @Override
    public CustomPacketPayload.Type<ImpactC2S> type() {
        return TYPE;
    }
}
