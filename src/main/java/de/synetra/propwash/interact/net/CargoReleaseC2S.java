package de.synetra.propwash.interact.net;

import de.synetra.propwash.Constants;
import de.synetra.propwash.interact.CargoReleaseReason;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Der Fahrer lässt die Fracht der Drohne mit der {@link #epoch Epoche} los.
 *
 * @param droneId
 *            Sichtnummer der Drohne.
 * @param epoch
 *            Epoche der Drohne.
 * @param reason
 *            Warum die Fracht abgeworfen wird.
 */
public record CargoReleaseC2S(int droneId, int epoch, CargoReleaseReason reason) implements CustomPacketPayload {

    /** Typkennung des Pakets. */
    public static final Type<CargoReleaseC2S> TYPE = new Type<>(Constants.id("cargo_release"));

    /** Nummer, Epoche, Grundbyte. */
    public static final StreamCodec<ByteBuf, CargoReleaseC2S> CODEC = CustomPacketPayload.codec(CargoReleaseC2S::write,
            CargoReleaseC2S::read);

    /**
     * Field order here must match read exactly: drone id, epoch, then the reason byte.
     */
    private void write(ByteBuf buf) {
        VarInt.write(buf, this.droneId);
        VarInt.write(buf, this.epoch);
        // The reason travels as its ordinal in one byte, so reordering the enum changes what
        // existing senders mean.
        buf.writeByte(reason.ordinal());
    }

    private static CargoReleaseC2S read(ByteBuf buf) {
        int droneId = VarInt.read(buf);
        int epoch = VarInt.read(buf);
        int reason = buf.readUnsignedByte();
        // Only COMMAND and CRASH are accepted from the wire; every other value fails decoding with
        // an exception.
        if (reason != CargoReleaseReason.COMMAND.ordinal() && reason != CargoReleaseReason.CRASH.ordinal())
            throw new IllegalArgumentException("Ungültiger Abwurfgrund: " + reason);
        return new CargoReleaseC2S(droneId, epoch, CargoReleaseReason.byOrdinal(reason));
    }

    @Override
    public Type<CargoReleaseC2S> type() {
        return TYPE;
    }

}
