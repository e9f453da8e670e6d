/*
 * Defines the client-to-server payload that reports a drone's hardware wear: a burned-ESC flag and
 * heat wear for four motors, tagged with an entity id and an epoch. The compact constructor
 * normalises the wear array. The hand-written write and read methods must keep the same field
 * order.
 */
package de.synetra.propwash.drone.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → Server: meldet Hardware-Verschleiss der Drohne — verbrannter
 * Regler und Hitzeverschleiss je Motor.
 *
 * <p>{@code motorHeatWear} hat immer vier Eintraege im Bereich {@code [0, 1]}.
 */
public record HardwareWearC2S(int entityId, int epoch, boolean escBurned,
        float[] motorHeatWear) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HardwareWearC2S> TYPE =
            new CustomPacketPayload.Type<>(Constants.id("drone_hardware_wear"));

    /**
     * codec expects an encoder that takes the payload first, so the lambda adapts the private
     * instance method.
     */
    public static final StreamCodec<ByteBuf, HardwareWearC2S> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf), HardwareWearC2S::read);

    /** Kopiert auf vier Motoren; nicht endliche Werte werden 0, der Rest wird auf {@code [0, 1]} geklemmt. */
    public HardwareWearC2S {
        // A fresh four-slot array is always built, so the record never shares the caller's array.
        // A null or short input leaves zeros: {0.5, NaN} becomes {0.5, 0, 0, 0}.
        float[] copy = new float[4];
        if (motorHeatWear != null) {
            for (int i = 0; i < Math.min(copy.length, motorHeatWear.length); i++) {
                float v = motorHeatWear[i];
                copy[i] = Float.isFinite(v) ? Math.max(0f, Math.min(1f, v)) : 0f;
            }
        }
        motorHeatWear = copy;
    }

    /** Wahr, wenn der Bericht keinen Schaden meldet. */
    public boolean empty() {
        if (escBurned) {
            return false;
        }
        for (float v : motorHeatWear) {
            if (v > 0f) {
                return false;
            }
        }
        return true;
    }

    private void write(ByteBuf buf) {
        VarInt.write(buf, entityId);
        VarInt.write(buf, epoch);
        buf.writeBoolean(escBurned);
        // Exactly four floats follow, matching the fixed count that read() expects.
        for (float v : motorHeatWear) {
            buf.writeFloat(v);
        }
    }

    private static HardwareWearC2S read(ByteBuf buf) {
        int entityId = VarInt.read(buf);
        int epoch = VarInt.read(buf);
        boolean escBurned = buf.readBoolean();
        float[] wear = new float[4];
        for (int i = 0; i < wear.length; i++) {
            wear[i] = buf.readFloat();
        }
        // Decoded values pass through the constructor again, so NaN or out-of-range floats
        // arriving on the wire are clamped as well.
        return new HardwareWearC2S(entityId, epoch, escBurned, wear);
    }

    @Override
    public CustomPacketPayload.Type<HardwareWearC2S> type() {
        return TYPE;
    }
}
