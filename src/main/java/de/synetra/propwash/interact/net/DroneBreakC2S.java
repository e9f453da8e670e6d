package de.synetra.propwash.interact.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Meldet dem Server, dass eine Drohne einen Block zerbricht, mit ihrem Tempo
 * und der getroffenen Seite.
 *
 * @param droneId
 *            Sichtnummer der Drohne.
 * @param epoch
 *            Epoche der Drohne.
 * @param pos
 *            Der betroffene Block.
 * @param vx
 *            Geschwindigkeit auf der X-Achse.
 * @param vy
 *            Geschwindigkeit auf der Y-Achse.
 * @param vz
 *            Geschwindigkeit auf der Z-Achse.
 * @param axis
 *            Achse der getroffenen Seite ({@code 0}, {@code 1} oder {@code 2}).
 * @param positive
 *            Ob die Seite in positiver Richtung der Achse liegt.
 */
public record DroneBreakC2S(int droneId, int epoch, BlockPos pos, float vx, float vy, float vz, int axis,
        boolean positive) implements CustomPacketPayload {

    /** Typkennung des Pakets. */
    public static final Type<DroneBreakC2S> TYPE = new Type<>(Constants.id("drone_break"));

    /** Nummer, Epoche, Block, Tempo, Seite. */
    public static final StreamCodec<ByteBuf, DroneBreakC2S> CODEC = CustomPacketPayload.codec(DroneBreakC2S::write,
            DroneBreakC2S::read);

    /**
     * The axis must stay 0 to 2 so that the packed side byte in write stays 0 to 5.
     */
    public DroneBreakC2S {
        if (axis < 0 || axis > 2)
            throw new IllegalArgumentException("Achse außerhalb 0..2: " + axis);
        // Freezes a mutable pos so the caller cannot change the record afterwards.
        pos = pos.immutable();
    }

    /**
     * The side byte is axis * 2 plus 1 when positive. For example, axis 1 positive gives 3 and
     * axis 2 negative gives 4.
     */
    private void write(ByteBuf buf) {
        VarInt.write(buf, this.droneId);
        VarInt.write(buf, this.epoch);
        buf.writeLong(this.pos.asLong());
        buf.writeFloat(this.vx);
        buf.writeFloat(this.vy);
        buf.writeFloat(this.vz);
        // Achse und Richtung in einem Byte
        buf.writeByte(this.axis * 2 + (this.positive ? 1 : 0));
    }

    private static DroneBreakC2S read(ByteBuf buf) {
        int droneId = VarInt.read(buf);
        int epoch = VarInt.read(buf);
        BlockPos pos = BlockPos.of(buf.readLong());
        float vx = buf.readFloat();
        float vy = buf.readFloat();
        float vz = buf.readFloat();
        // Division by 2 recovers the axis and the low bit the direction; 5 decodes to axis 2,
        // positive.
        int packed = buf.readUnsignedByte();
        // Bytes 6 to 255 are rejected, so the constructor's axis check never fires on wire data.
        if (packed > 5)
            throw new IllegalArgumentException("Ungültige Bruchseite: " + packed);
        return new DroneBreakC2S(droneId, epoch, pos, vx, vy, vz, packed / 2, (packed & 1) != 0);
    }

    @Override
    public Type<DroneBreakC2S> type() {
        return TYPE;
    }

}
