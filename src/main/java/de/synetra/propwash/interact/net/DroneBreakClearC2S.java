package de.synetra.propwash.interact.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Fragt beim Server an, ob die genannten Blöcke zerbrochen werden dürfen. Die
 * Antwort kommt als {@link DroneBreakClearS2C}.
 *
 * @param droneId
 *            Sichtnummer der Drohne.
 * @param epoch
 *            Epoche der Drohne.
 * @param positions
 *            Die fraglichen Blöcke.
 */
public record DroneBreakClearC2S(int droneId, int epoch, List<BlockPos> positions) implements CustomPacketPayload {

    /** Höchstzahl an Blöcken in einer Anfrage. */
    public static final int MAX_POSITIONS = 32;

    /** Typkennung des Pakets. */
    public static final Type<DroneBreakClearC2S> TYPE = new Type<>(Constants.id("drone_break_clear"));

    /** Nummer, Epoche, Liste. */
    public static final StreamCodec<ByteBuf, DroneBreakClearC2S> CODEC = CustomPacketPayload.codec(DroneBreakClearC2S::write,
            DroneBreakClearC2S::read);

    /**
     * At most 32 blocks per request; an empty list is allowed. Each position is frozen, and the
     * result of toList is unmodifiable.
     */
    public DroneBreakClearC2S {
        if (positions.size() > MAX_POSITIONS)
            throw new IllegalArgumentException("Zu viele Blöcke in einer Freigabe-Anfrage: " + positions.size());
        positions = positions.stream().map(BlockPos::immutable).toList();
    }

    private void write(ByteBuf buf) {
        VarInt.write(buf, this.droneId);
        VarInt.write(buf, this.epoch);
        // The count precedes the positions, and read depends on it to know how many longs follow.
        VarInt.write(buf, this.positions.size());
        for (BlockPos pos : this.positions)
            buf.writeLong(pos.asLong());
    }

    private static DroneBreakClearC2S read(ByteBuf buf) {
        int droneId = VarInt.read(buf);
        int epoch = VarInt.read(buf);
        int count = VarInt.read(buf);
        // The count is bounded to 0..32 before the list is allocated, so a bad count never sizes
        // it above 32.
        if (count < 0 || count > MAX_POSITIONS)
            throw new IllegalArgumentException("Ungültige Zahl an Blöcken: " + count);
        List<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++)
            positions.add(BlockPos.of(buf.readLong()));
        // Decoded data passes through the constructor and gets the same limit and freezing.
        return new DroneBreakClearC2S(droneId, epoch, positions);
    }

    @Override
    public Type<DroneBreakClearC2S> type() {
        return TYPE;
    }

}
