package de.synetra.propwash.server;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Statusmeldung vom Server an den Client: ob gesteuert wird, ob die Drohne
 * verankert ist, die höchste Pilotendistanz und der Senderadius.
 */
public record RangeStatusS2C(
		boolean piloting,
		boolean anchored,
		double maxDistance,
		int streamRadius
) implements CustomPacketPayload {

	/** Ruhezustand, gesendet beim Abkoppeln: nichts gesteuert, keine Distanzgrenze. */
	public static final RangeStatusS2C IDLE = new RangeStatusS2C(false, false, Double.POSITIVE_INFINITY, 0);

	public static final CustomPacketPayload.Type<RangeStatusS2C> TYPE =
			new CustomPacketPayload.Type<>(Constants.id("range_status"));

	/**
	 * Fields are written and read in this order, and both sides must match it. maxDistance goes
	 * over the wire as a full double, so IDLE's infinity arrives intact.
	 */
	public static final StreamCodec<ByteBuf, RangeStatusS2C> CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL, RangeStatusS2C::piloting,
			ByteBufCodecs.BOOL, RangeStatusS2C::anchored,
			ByteBufCodecs.DOUBLE, RangeStatusS2C::maxDistance,
			ByteBufCodecs.VAR_INT, RangeStatusS2C::streamRadius,
			RangeStatusS2C::new);

	@Override
	public CustomPacketPayload.Type<RangeStatusS2C> type() {
		return TYPE;
	}
}
