package de.synetra.propwash.interact.net;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Die Abnutzung der vier Propeller einer Drohne.
 *
 * @param droneId
 *            Sichtnummer der Drohne.
 * @param epoch
 *            Epoche der Drohne.
 * @param propWear
 *            Abnutzung je Propeller, auf {@code 0} bis {@code 1} begrenzt;
 *            ungültige Werte werden zu {@code 0}.
 */
public record SnagWearC2S(int droneId, int epoch, float[] propWear) implements CustomPacketPayload {

    /** Typkennung des Pakets. */
    public static final Type<SnagWearC2S> TYPE = new Type<>(Constants.id("drone_snag_wear"));

    /** Nummer, Epoche, vier Werte. */
    public static final StreamCodec<ByteBuf, SnagWearC2S> CODEC = CustomPacketPayload.codec(SnagWearC2S::write,
            SnagWearC2S::read);

    /**
     * Always stores a fresh array of exactly four values. Null gives all zeros, a shorter array is
     * zero-padded and a longer one is cut to four. NaN and infinities become 0, and other values
     * are clamped: 1.5 becomes 1 and -0.2 becomes 0.
     */
    public SnagWearC2S {
        float[] copy = new float[4];
        if (propWear != null)
            for (int i = 0; i < Math.min(copy.length, propWear.length); i++)
                copy[i] = Float.isFinite(propWear[i]) ? Math.max(0f, Math.min(1f, propWear[i])) : 0f;
        propWear = copy;
    }

    /** Ob kein Propeller abgenutzt ist. */
    public boolean empty() {
        // Values are never negative after clamping, so any positive entry means wear.
        for (float frac : this.propWear)
            if (frac > 0)
                return false;
        return true;
    }

    private void write(ByteBuf buf) {
        VarInt.write(buf, this.droneId);
        VarInt.write(buf, this.epoch);
        // Always exactly four floats, matching the fixed four that read expects.
        for (float frac : this.propWear)
            buf.writeFloat(frac);
    }

    private static SnagWearC2S read(ByteBuf buf) {
        int droneId = VarInt.read(buf);
        int epoch = VarInt.read(buf);
        float[] wear = new float[4];
        for (int i = 0; i < wear.length; i++)
            wear[i] = buf.readFloat();
        // Raw wire floats go through the constructor and are clamped and cleaned like local
        // values.
        return new SnagWearC2S(droneId, epoch, wear);
    }

    @Override
    public Type<SnagWearC2S> type() {
        return TYPE;
    }

}
