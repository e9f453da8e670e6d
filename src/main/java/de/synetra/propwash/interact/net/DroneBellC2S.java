package de.synetra.propwash.interact.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Ein Schlag einer Drohne an eine Glocke, samt getroffener Seite und
 * Trefferpunkt.
 *
 * @param droneId
 *            Sichtnummer der Drohne.
 * @param epoch
 *            Epoche der Drohne.
 * @param pos
 *            Der angeschlagene Block.
 * @param face
 *            Die getroffene Seite.
 * @param hitX
 *            Trefferpunkt auf der X-Achse.
 * @param hitY
 *            Trefferpunkt auf der Y-Achse.
 * @param hitZ
 *            Trefferpunkt auf der Z-Achse.
 * @param speed
 *            Geschwindigkeit der Drohne beim Schlag.
 */
public record DroneBellC2S(int droneId, int epoch, BlockPos pos, Direction face, float hitX, float hitY, float hitZ,
        float speed) implements CustomPacketPayload {

    /** Typkennung des Pakets. */
    public static final Type<DroneBellC2S> TYPE = new Type<>(Constants.id("drone_bell"));

    /** Nummer, Epoche, Block, Seite, Trefferpunkt, Speed. */
    public static final StreamCodec<ByteBuf, DroneBellC2S> CODEC = CustomPacketPayload.codec(DroneBellC2S::write,
            DroneBellC2S::read);

    /**
     * A null face is rejected here. A null pos fails on immutable(), and a mutable pos is frozen
     * so later changes to it cannot reach the record.
     */
    public DroneBellC2S {
        if (face == null)
            throw new IllegalArgumentException("Seite fehlt");
        pos = pos.immutable();
    }

    private void write(ByteBuf buf) {
        VarInt.write(buf, this.droneId);
        VarInt.write(buf, this.epoch);
        // The block position is packed into one long and restored with BlockPos.of in read.
        buf.writeLong(this.pos.asLong());
        // The face is sent as its 3D data value, 0 to 5.
        buf.writeByte(this.face.get3DDataValue());
        buf.writeFloat(this.hitX);
        buf.writeFloat(this.hitY);
        buf.writeFloat(this.hitZ);
        buf.writeFloat(this.speed);
    }

    private static DroneBellC2S read(ByteBuf buf) {
        int droneId = VarInt.read(buf);
        int epoch = VarInt.read(buf);
        BlockPos pos = BlockPos.of(buf.readLong());
        int face = buf.readUnsignedByte();
        // Values above 5 are rejected before from3DDataValue, so a bad byte is never turned into a
        // face.
        if (face > 5)
            throw new IllegalArgumentException("Ungültige Glockenseite: " + face);
        // Hit point and speed are not range-checked; NaN or infinite values pass through
        // unchanged.
        float hitX = buf.readFloat();
        float hitY = buf.readFloat();
        float hitZ = buf.readFloat();
        float speed = buf.readFloat();
        return new DroneBellC2S(droneId, epoch, pos, Direction.from3DDataValue(face), hitX, hitY, hitZ, speed);
    }

    @Override
    public Type<DroneBellC2S> type() {
        return TYPE;
    }

}
