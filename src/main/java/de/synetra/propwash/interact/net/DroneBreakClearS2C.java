/*
 * Carries the server's verdict on a clearance request back to the client, one outcome per block.
 * The constructor caps the list at the request's limit and stores an unmodifiable copy. On the
 * wire, a VarInt count is followed by each entry's packed position as a long and its outcome as
 * one byte.
 */
package de.synetra.propwash.interact.net;

import de.synetra.propwash.Constants;
import de.synetra.propwash.interact.BreakRules;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Das Urteil des Servers auf eine Freigabe-Anfrage.
 *
 * @param entries
 *            Urteil je beantragtem Block.
 */
public record DroneBreakClearS2C(List<Entry> entries) implements CustomPacketPayload {

    /**
     * Ein Urteil über einen beantragten Block.
     *
     * @param pos
     *            Der beurteilte Block.
     * @param outcome
     *            Das Urteil für den Block.
     */
    public record Entry(BlockPos pos, BreakRules.Outcome outcome) {

        /**
         * Stores an immutable position, so a mutable position passed in cannot change the entry
         * afterwards.
         */
        public Entry {
            pos = pos.immutable();
        }

        /** Ob der Block zerbrochen werden darf. */
        public boolean cleared() {
            // Only BREAK counts as cleared; every other outcome means the block stays.
            return this.outcome == BreakRules.Outcome.BREAK;
        }

    }

    /** Typkennung des Pakets. */
    public static final Type<DroneBreakClearS2C> TYPE = new Type<>(Constants.id("drone_break_clearance"));

    /** Urteile je Block. */
    public static final StreamCodec<ByteBuf, DroneBreakClearS2C> CODEC = CustomPacketPayload.codec(DroneBreakClearS2C::write,
            DroneBreakClearS2C::read);

    public DroneBreakClearS2C {
        // Uses the request's limit of 32, so an answer never holds more entries than a request can
        // name.
        if (entries.size() > DroneBreakClearC2S.MAX_POSITIONS)
            throw new IllegalArgumentException("Zu viele Blöcke in einer Freigabe: " + entries.size());
        entries = List.copyOf(entries);
    }

    private void write(ByteBuf buf) {
        VarInt.write(buf, this.entries.size());
        for (Entry entry : this.entries) {
            buf.writeLong(entry.pos().asLong());
            buf.writeByte(entry.outcome().ordinal());
        }
    }

    private static DroneBreakClearS2C read(ByteBuf buf) {
        int count = VarInt.read(buf);
        // The count is checked before it sizes the list, so a negative or oversized VarInt throws
        // instead of allocating; for example, 33 is rejected and 0 gives an empty verdict.
        if (count < 0 || count > DroneBreakClearC2S.MAX_POSITIONS)
            throw new IllegalArgumentException("Ungültige Zahl an Blöcken: " + count);
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BlockPos pos = BlockPos.of(buf.readLong());
            entries.add(new Entry(pos, BreakRules.Outcome.byId(buf.readUnsignedByte())));
        }
        return new DroneBreakClearS2C(entries);
    }

    @Override
    public Type<DroneBreakClearS2C> type() {
        return TYPE;
    }

}
