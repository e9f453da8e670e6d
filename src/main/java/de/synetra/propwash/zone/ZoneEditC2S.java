package de.synetra.propwash.zone;

import de.synetra.propwash.Constants;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Ein Editor-Befehl des Clients: speichern (neu mit {@code id==0}, sonst
 * ändern) oder löschen. Bei neuen Zonen ergänzt der Server die aktuelle
 * Dimension. Nur mit Berechtigung wird wirklich gespeichert; andernfalls nur
 * ein Hinweis.
 */
public record ZoneEditC2S(Action action, Zone zone) implements CustomPacketPayload {

	public static final Type<ZoneEditC2S> TYPE = new Type<>(Constants.id("zone_edit"));

	public static final StreamCodec<FriendlyByteBuf, ZoneEditC2S> CODEC =
			StreamCodec.of(ZoneEditC2S::write, ZoneEditC2S::read);

	public enum Action {
		SAVE,
		DELETE
	}

	private static void write(FriendlyByteBuf buf, ZoneEditC2S packet) {
		// The ordinal goes out as a single byte, so reordering or inserting Action constants
		// changes the wire format for both sides.
		buf.writeByte(packet.action.ordinal());
		ZoneWire.write(buf, packet.zone);
	}

	private static ZoneEditC2S read(FriendlyByteBuf buf) {
		int action = buf.readUnsignedByte();
		Action[] actions = Action.values();
		// The byte is read unsigned, so a negative index cannot occur; only values past the last
		// constant need rejecting, and they fail as a DecoderException rather than an array index
		// error.
		if (action >= actions.length)
			throw new DecoderException("Unbekannte Zonen-Aktion: " + action);
		return new ZoneEditC2S(actions[action], ZoneWire.read(buf));
	}

	@Override
	public Type<ZoneEditC2S> type() {
		return TYPE;
	}
}
