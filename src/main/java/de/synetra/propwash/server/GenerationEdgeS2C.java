package de.synetra.propwash.server;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Sends the generation boundary to the client as an {@link EdgeMask}: a centre chunk and three
 * bit words.
 *
 * <p>{@link #OFF} carries no restriction; {@link #mask()} turns it into {@link EdgeMask#NONE}.
 */
public record GenerationEdgeS2C(boolean restricted, int centerX, int centerZ, long low, long mid,
		long high) implements CustomPacketPayload {

	public static final GenerationEdgeS2C OFF = new GenerationEdgeS2C(false, 0, 0, 0L, 0L, 0L);

	public static final Type<GenerationEdgeS2C> TYPE =
			new Type<>(Constants.id("generation_edge"));

	/**
	 * Field order here is the wire order, and both sides decode by it. The centre goes as VAR_INT
	 * and the three words as fixed 8-byte longs.
	 */
	public static final StreamCodec<ByteBuf, GenerationEdgeS2C> CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL, GenerationEdgeS2C::restricted,
			ByteBufCodecs.VAR_INT, GenerationEdgeS2C::centerX,
			ByteBufCodecs.VAR_INT, GenerationEdgeS2C::centerZ,
			ByteBufCodecs.LONG, GenerationEdgeS2C::low,
			ByteBufCodecs.LONG, GenerationEdgeS2C::mid,
			ByteBufCodecs.LONG, GenerationEdgeS2C::high,
			GenerationEdgeS2C::new);

	/** A restricted payload carrying the given mask. */
	public static GenerationEdgeS2C of(EdgeMask mask) {
		return new GenerationEdgeS2C(true, mask.centerX(), mask.centerZ(),
				mask.low(), mask.mid(), mask.high());
	}

	public EdgeMask mask() {
		// Without the restricted flag the carried numbers are ignored, so the zeros in OFF never
		// turn into a mask.
		return restricted ? new EdgeMask(centerX, centerZ, low, mid, high) : EdgeMask.NONE;
	}

	@Override
	public Type<GenerationEdgeS2C> type() {
		// Packet routing relies on the same TYPE instance shared by all payloads of this record.
		return TYPE;
	}
}
