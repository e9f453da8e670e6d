package de.synetra.propwash.interact.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Der Zusammenstoß einer Drohne mit einem Ziel, samt Geschwindigkeit und
 * getroffener Seite.
 *
 * @param droneId
 *            Sichtnummer der Drohne.
 * @param epoch
 *            Epoche der Drohne.
 * @param targetId
 *            Sichtnummer des Ziels.
 * @param vx
 *            Geschwindigkeit der Drohne auf der X-Achse.
 * @param vy
 *            Geschwindigkeit der Drohne auf der Y-Achse.
 * @param vz
 *            Geschwindigkeit der Drohne auf der Z-Achse.
 * @param axis
 *            Achse der getroffenen Seite ({@code 0}, {@code 1} oder {@code 2}).
 * @param positive
 *            Ob die Seite in positiver Richtung der Achse liegt.
 */
public record DroneStrikeC2S(int droneId, int epoch, int targetId, float vx, float vy, float vz, int axis,
        boolean positive) implements CustomPacketPayload {

    /** Typkennung des Pakets. */
    public static final Type<DroneStrikeC2S> TYPE = new Type<>(Constants.id("drone_strike"));

    /** Nummer, Epoche, Ziel, Speed, Seite. */
    public static final StreamCodec<ByteBuf, DroneStrikeC2S> CODEC = CustomPacketPayload.codec(DroneStrikeC2S::write,
            DroneStrikeC2S::read);

    /**
     * The axis must stay 0 to 2 so that the packed side byte stays 0 to 5.
     */
    public DroneStrikeC2S {
        if (axis < 0 || axis > 2)
            throw new IllegalArgumentException("Achse außerhalb 0..2: " + axis);
    }

    /**
     * Order is drone id, epoch, target id, three velocity floats, then the side byte as axis * 2
     * plus 1 when positive. For example, axis 0 negative gives 0 and axis 2 positive gives 5.
     */
    private void write(ByteBuf buf) {
        VarInt.write(buf, this.droneId);
        VarInt.write(buf, this.epoch);
        VarInt.write(buf, this.targetId);
        buf.writeFloat(this.vx);
        buf.writeFloat(this.vy);
        buf.writeFloat(this.vz);
        // Achse und Richtung in einem Byte
        buf.writeByte(this.axis * 2 + (this.positive ? 1 : 0));
    }

    private static DroneStrikeC2S read(ByteBuf buf) {
        int droneId = VarInt.read(buf);
        int epoch = VarInt.read(buf);
        // The target id travels as a VarInt like the drone id, so read and write must keep the
        // same order.
        int targetId = VarInt.read(buf);
        float vx = buf.readFloat();
        float vy = buf.readFloat();
        float vz = buf.readFloat();
        // Division by 2 gives the axis and the low bit the direction; 3 decodes to axis 1,
        // positive.
        int packed = buf.readUnsignedByte();
        // Bytes 6 to 255 are rejected here, before the constructor sees them.
        if (packed > 5)
            throw new IllegalArgumentException("Ungültige Trefferseite: " + packed);
        return new DroneStrikeC2S(droneId, epoch, targetId, vx, vy, vz, packed / 2, (packed & 1) != 0);
    }

    @Override
    public Type<DroneStrikeC2S> type() {
        return TYPE;
    }

}
