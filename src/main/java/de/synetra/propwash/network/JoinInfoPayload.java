/*
 * Serializes the join info (mod version, protocol, built-in fingerprint and the add-on list with
 * their namespaces) as a custom payload and reads it back. write first encodes every field into a
 * temporary buffer, checks its size, and only then writes a format number, the body length and the
 * body to the output. read checks that header, takes exactly the announced bytes as a slice and
 * decodes the fields in the same order, rejecting oversized add-on and namespace counts.
 */
package de.synetra.propwash.network;

import de.synetra.propwash.Constants;
import de.synetra.propwash.join.AddonInfo;
import de.synetra.propwash.join.JoinInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Propwash-Beitrittsdaten: Version, Protokoll, Fingerprint der eingebauten Inhalte und Add-ons. */
public record JoinInfoPayload(JoinInfo info) implements CustomPacketPayload {

    public static final Type<JoinInfoPayload> TYPE = new Type<>(Constants.id("join_info"));

    /**
     * Written as the first VarInt; read accepts any value of 1 or more and decodes it with this
     * layout.
     */
    public static final int FORMAT = 1;

    /** Obergrenze des Datenteils in Bytes. */
    public static final int MAX_BODY = 1 << 18;

    /**
     * Applies to every text field in both directions; a longer string makes encoding or decoding
     * fail.
     */
    private static final int READ_LIMIT = 1024;

    private static final StreamCodec<ByteBuf, String> TEXT = ByteBufCodecs.stringUtf8(READ_LIMIT);

    public static final StreamCodec<ByteBuf, JoinInfoPayload> CODEC = StreamCodec.of(
            (buf, payload) -> write(buf, payload), JoinInfoPayload::read);

    private static void write(ByteBuf out, JoinInfoPayload payload) {
        JoinInfo info = payload.info();
        // The body goes into its own buffer so its byte length is known before the length prefix
        // is written.
        ByteBuf body = Unpooled.buffer();
        try {
            TEXT.encode(body, info.propwashVersion());
            VarInt.write(body, info.protocol());
            TEXT.encode(body, info.builtinFingerprint());
            VarInt.write(body, info.addons().size());
            for (AddonInfo addon : info.addons()) {
                TEXT.encode(body, addon.modId());
                TEXT.encode(body, addon.name());
                TEXT.encode(body, addon.version());
                TEXT.encode(body, addon.homepage());
                VarInt.write(body, addon.namespaces().size());
                for (String namespace : addon.namespaces()) {
                    TEXT.encode(body, namespace);
                }
            }
            // MAX_BODY is 1 << 18 = 262144 bytes; the check runs before anything is written, so an
            // oversized payload leaves out untouched.
            if (body.readableBytes() > MAX_BODY) {
                throw new IllegalStateException("Propwash-Beitrittsdaten zu groß: " + body.readableBytes() + " Bytes");
            }
            VarInt.write(out, FORMAT);
            VarInt.write(out, body.readableBytes());
            out.writeBytes(body);
        } finally {
            // Frees the temporary buffer both after success and when the size check throws.
            body.release();
        }
    }

    private static JoinInfoPayload read(ByteBuf in) {
        int format = VarInt.read(in);
        int length = VarInt.read(in);
        // Example: a header announcing 500 bytes with only 300 readable fails here with a
        // DecoderException instead of failing inside readSlice.
        if (format < 1 || length < 0 || length > MAX_BODY || length > in.readableBytes()) {
            throw new DecoderException("Propwash-Beitrittsdaten ungültig (Format " + format + ", " + length + " Bytes)");
        }
        // readSlice moves in past the whole body, so bytes the field decoding leaves unread inside
        // the slice are skipped.
        ByteBuf body = in.readSlice(length);
        String version = TEXT.decode(body);
        int protocol = VarInt.read(body);
        String builtins = TEXT.decode(body);
        int count = VarInt.read(body);
        // Bounding the count also bounds the list capacity allocated on the next line.
        if (count < 0 || count > 256) {
            throw new DecoderException("Propwash-Beitrittsdaten: " + count + " Add-ons");
        }
        List<AddonInfo> addons = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            String modId = TEXT.decode(body);
            String name = TEXT.decode(body);
            String addonVersion = TEXT.decode(body);
            String homepage = TEXT.decode(body);
            int namespaceCount = VarInt.read(body);
            if (namespaceCount < 0 || namespaceCount > 32) {
                throw new DecoderException("Propwash-Beitrittsdaten: " + namespaceCount + " Namensräume");
            }
            List<String> namespaces = new ArrayList<>(namespaceCount);
            for (int n = 0; n < namespaceCount; n++) {
                namespaces.add(TEXT.decode(body));
            }
            addons.add(new AddonInfo(modId, name, addonVersion, homepage, namespaces));
        }
        return new JoinInfoPayload(new JoinInfo(version, protocol, builtins, addons));
    }

    @Override
    public Type<JoinInfoPayload> type() {
        return TYPE;
    }
}
