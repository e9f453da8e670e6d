/*
 * Payload a piloting client sends with its own simulated state of one drone, tagged with the reset
 * epoch it belongs to. Write and read use the same order: two VarInts, three doubles, ten floats
 * and booleans, with the motor count as a fixed four-byte int.
 */
package de.synetra.propwash.drone.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client → Server: der vom Piloten simulierte Zustand seiner Drohne — Fußposition, Lage,
 * Geschwindigkeit, Akku, Motoren und Schalter. Gilt nur in der Reset-Epoche {@code epoch}.
 */
public record DroneStateC2S(int entityId, int epoch, double x, double y, double z,
        float qx, float qy, float qz, float qw, float vx, float vy, float vz,
        boolean armed, float battery, int motors, boolean physicsModified, boolean ledsOff,
        boolean beeper) implements CustomPacketPayload {

    /**
     * The channel id is formed with the mod's Constants.id helper.
     */
    public static final CustomPacketPayload.Type<DroneStateC2S> TYPE =
            new CustomPacketPayload.Type<>(Constants.id("drone_state"));

    /**
     * Hand-written codec for the eighteen fields; write and read must keep the same field order.
     */
    public static final StreamCodec<ByteBuf, DroneStateC2S> CODEC = CustomPacketPayload.codec(
            (payload, buf) -> payload.write(buf), DroneStateC2S::read);

    /**
     * The two ids are VarInts, so small values take fewer bytes than a fixed int.
     */
    private void write(ByteBuf buf) {
        VarInt.write(buf, entityId);
        VarInt.write(buf, epoch);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeFloat(qx);
        buf.writeFloat(qy);
        buf.writeFloat(qz);
        buf.writeFloat(qw);
        buf.writeFloat(vx);
        buf.writeFloat(vy);
        buf.writeFloat(vz);
        buf.writeBoolean(armed);
        buf.writeFloat(battery);
        // The motor count is a full four-byte int, not a VarInt, and read must match that.
        buf.writeInt(motors);
        buf.writeBoolean(physicsModified);
        buf.writeBoolean(ledsOff);
        buf.writeBoolean(beeper);
    }

    /**
     * Java evaluates arguments from left to right, so each read follows the same order as write.
     */
    private static DroneStateC2S read(ByteBuf buf) {
        return new DroneStateC2S(VarInt.read(buf), VarInt.read(buf),
                buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readFloat(), buf.readFloat(), buf.readFloat(),
                buf.readBoolean(), buf.readFloat(), buf.readInt(),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    @Override
    public CustomPacketPayload.Type<DroneStateC2S> type() {
        return TYPE;
    }
}
