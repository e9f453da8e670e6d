package de.synetra.propwash.network;

import de.synetra.propwash.Constants;
import de.synetra.propwash.platform.Services;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.VarInt;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Netzwerk-Protokollversion und Mod-Version einer Seite. {@link #compatibleWith} vergleicht nur
 * die Protokollnummer.
 */
public record ProtocolVersionPayload(int protocol, String modVersion) implements CustomPacketPayload {
    
    /** Höchstlänge der Mod-Version auf dem Draht; {@link #local()} kürzt darauf. */
    private static final int MAX_VERSION_LENGTH = 64;

    public static final Type<ProtocolVersionPayload> TYPE = new Type<>(Constants.id("protocol_version"));

    public static final StreamCodec<ByteBuf, ProtocolVersionPayload> CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The wire order is protocol VarInt, then the mod version of at most 64
                // characters. A longer version fails to encode or decode.
                VarInt.write(buf, payload.protocol);
                ByteBufCodecs.stringUtf8(MAX_VERSION_LENGTH).encode(buf, payload.modVersion);
            },
            buf -> new ProtocolVersionPayload(
                    VarInt.read(buf),
                    ByteBufCodecs.stringUtf8(MAX_VERSION_LENGTH).decode(buf)));

    /** Übersetzungsschlüssel der Meldung bei abweichender Protokollversion. */
    public static final String MISMATCH_KEY = "propwash.network.version_mismatch";

    /** Übersetzungsschlüssel der Meldung, wenn die Versionsangabe fehlt. */
    public static final String MISSING_KEY = "propwash.network.version_missing";

    /** Eigene Netzwerk-Protokollversion. */
    private static volatile int localProtocol = 16;

    /**
     * The field is volatile, so a value set with overrideLocalProtocol is visible on every thread.
     */
    public static int localProtocol() {
        return localProtocol;
    }

    /** Ersetzt die eigene Protokollversion. */
    public static void overrideLocalProtocol(final int protocol) {
        // Any int is accepted. Payloads built earlier keep the old number. Only later calls to
        // local() use the new one.
        localProtocol = protocol;
    }

    /** Eigene Versionsdaten; die Mod-Version wird auf {@link #MAX_VERSION_LENGTH} Zeichen gekürzt. */
    public static ProtocolVersionPayload local() {
        String version = Services.PLATFORM.getModVersion();
        // Truncating to the codec limit keeps the local payload encodable. A longer version would
        // throw on encode.
        if (version.length() > MAX_VERSION_LENGTH) {
            version = version.substring(0, MAX_VERSION_LENGTH);
        }
        return new ProtocolVersionPayload(localProtocol, version);
    }

    public boolean compatibleWith(final ProtocolVersionPayload server) {
        // The mod version is ignored. Two sides with different mod versions but the same protocol
        // count as compatible.
        return protocol == server.protocol;
    }

    /** Meldung bei abweichender Protokollversion, mit den Versionen beider Seiten. */
    public static Component mismatchMessage(final ProtocolVersionPayload server, final ProtocolVersionPayload local) {
        // The arguments are server version, server protocol, local version, local protocol.
        // Translations for MISMATCH_KEY must use that order.
        return Component.translatableWithFallback(
                MISMATCH_KEY,
                "Propwash FPV version mismatch.\nServer: %s (network protocol %s)"
                        + "\nYou: %s (network protocol %s)\nInstall the same Propwash FPV version as the server.",
                server.modVersion, String.valueOf(server.protocol), local.modVersion, String.valueOf(local.protocol));
    }

    /** Meldung, wenn die Versionsangabe fehlt; nennt die vom Server verlangte Version. */
    public static Component missingMessage(final ProtocolVersionPayload server) {
        // The arguments are server version, then server protocol. Translations for MISSING_KEY
        // must keep that order.
        return Component.translatableWithFallback(
                MISSING_KEY,
                "This server requires Propwash FPV %s (network protocol %s). Install exactly this version.",
                server.modVersion, String.valueOf(server.protocol));
    }

    @Override
    public Type<ProtocolVersionPayload> type() {
        return TYPE;
    }
}
