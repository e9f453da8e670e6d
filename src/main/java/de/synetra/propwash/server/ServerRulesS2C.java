/*
 * Carries to the client the server rules as they already apply to one player, so the client needs
 * no permission checks of its own. CODEC writes the components in a fixed order and reads them
 * back through the canonical constructor. TYPE names the payload, and type() returns it so the
 * networking layer can route the payload.
 */
package de.synetra.propwash.server;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends the server's rules, as they apply to the receiving player. */
public record ServerRulesS2C(
		boolean mayPilot,
		boolean unlimitedRangeEnabled,
		boolean unlimitedRange,
		int unlimitedRangePermissionLevel,
		double maxPilotDistance,
		double maxDroneSpeed,
		int droneViewDistance,
		int maxStreamedChunks,
		boolean onlyGeneratedChunks,
		int generateChunksPermissionLevel,
		boolean mayGenerateChunks,
		boolean pilotingInSpawnProtection,
		boolean spectating
) implements CustomPacketPayload {
	/**
	 * The payload id is registered under the mod's namespace as "server_rules".
	 */
	public static final Type<ServerRulesS2C> TYPE = new Type<>(Constants.id("server_rules"));

	/**
	 * Pairs must follow the record's component order, because decoded values are passed to the
	 * constructor by position. Permission levels and chunk counts use variable-length ints, while
	 * distance and speed are sent as full doubles.
	 */
	public static final StreamCodec<ByteBuf, ServerRulesS2C> CODEC = StreamCodec.composite(
			ByteBufCodecs.BOOL, ServerRulesS2C::mayPilot,
			ByteBufCodecs.BOOL, ServerRulesS2C::unlimitedRangeEnabled,
			ByteBufCodecs.BOOL, ServerRulesS2C::unlimitedRange,
			ByteBufCodecs.VAR_INT, ServerRulesS2C::unlimitedRangePermissionLevel,
			ByteBufCodecs.DOUBLE, ServerRulesS2C::maxPilotDistance,
			ByteBufCodecs.DOUBLE, ServerRulesS2C::maxDroneSpeed,
			ByteBufCodecs.VAR_INT, ServerRulesS2C::droneViewDistance,
			ByteBufCodecs.VAR_INT, ServerRulesS2C::maxStreamedChunks,
			ByteBufCodecs.BOOL, ServerRulesS2C::onlyGeneratedChunks,
			ByteBufCodecs.VAR_INT, ServerRulesS2C::generateChunksPermissionLevel,
			ByteBufCodecs.BOOL, ServerRulesS2C::mayGenerateChunks,
			ByteBufCodecs.BOOL, ServerRulesS2C::pilotingInSpawnProtection,
			ByteBufCodecs.BOOL, ServerRulesS2C::spectating,
			ServerRulesS2C::new
	);

	@Override
	public Type<ServerRulesS2C> type() {
		return TYPE;
	}
}
