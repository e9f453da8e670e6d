/*
 * Tells the client that the server refused to break one block, with the block and the reason for
 * the refusal. The constructor stores an immutable position and rejects BREAK, because a denial
 * has to name a reason. On the wire, the packed position as a long is followed by the outcome's
 * ordinal byte.
 */
package de.synetra.propwash.interact.net;

import de.synetra.propwash.Constants;
import de.synetra.propwash.interact.BreakRules;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Der Server hat den Bruch eines Blocks abgelehnt.
 *
 * @param pos
 *            Der verschonte Block.
 * @param outcome
 *            Grund der Ablehnung, nie {@code BREAK}.
 */
public record DroneBreakDeniedS2C(BlockPos pos, BreakRules.Outcome outcome) implements CustomPacketPayload {

    /** Typkennung des Pakets. */
    public static final Type<DroneBreakDeniedS2C> TYPE = new Type<>(Constants.id("drone_break_denied"));

    /** Block und Urteil. */
    public static final StreamCodec<ByteBuf, DroneBreakDeniedS2C> CODEC = CustomPacketPayload.codec(DroneBreakDeniedS2C::write,
            DroneBreakDeniedS2C::read);

    public DroneBreakDeniedS2C {
        pos = pos.immutable();
        if (outcome == BreakRules.Outcome.BREAK)
            throw new IllegalArgumentException("Kein Grund für eine Ablehnung");
    }

    private void write(ByteBuf buf) {
        buf.writeLong(this.pos.asLong());
        buf.writeByte(this.outcome.ordinal());
    }

    private static DroneBreakDeniedS2C read(ByteBuf buf) {
        BlockPos pos = BlockPos.of(buf.readLong());
        BreakRules.Outcome outcome = BreakRules.Outcome.byId(buf.readUnsignedByte());
        // A BREAK byte from the stream becomes PROTECTED instead of being passed on, so decoding
        // cannot trip the constructor's rejection of BREAK.
        return new DroneBreakDeniedS2C(pos, outcome == BreakRules.Outcome.BREAK ? BreakRules.Outcome.PROTECTED : outcome);
    }

    @Override
    public Type<DroneBreakDeniedS2C> type() {
        return TYPE;
    }

}
