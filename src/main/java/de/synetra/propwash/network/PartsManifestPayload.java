package de.synetra.propwash.network;

import de.synetra.propwash.Constants;
import de.synetra.propwash.parts.PartsHandshake;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Teile-Manifest: ein Fingerprint plus die Einträge (Art, Id, Hash) aus {@link PartsHandshake}. */
public record PartsManifestPayload(String fingerprint, List<Entry> entries) implements CustomPacketPayload {

    /** Höchstzahl der Einträge beim Dekodieren. */
    public static final int MAX_ENTRIES = 8192;

    public static final Type<PartsManifestPayload> TYPE = new Type<>(Constants.id("parts"));

    /** Ein Manifest-Eintrag: Art, Id und Hash eines Teils. */
    public record Entry(String kind, Identifier id, String hash) {}

    /**
     * The wire order is kind, id, hash, with at most 16 and 64 characters for the strings.
     * Reordering the fields changes the format for both sides.
     */
    public static final StreamCodec<ByteBuf, Entry> ENTRY_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(16), Entry::kind,
            Identifier.STREAM_CODEC, Entry::id,
            ByteBufCodecs.stringUtf8(64), Entry::hash,
            Entry::new);

    /**
     * The fingerprint is limited to 128 characters. A list longer than MAX_ENTRIES fails to
     * decode.
     */
    public static final StreamCodec<ByteBuf, PartsManifestPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(128), PartsManifestPayload::fingerprint,
            ENTRY_CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)), PartsManifestPayload::entries,
            PartsManifestPayload::new);

    /** Hält eine unveränderliche Kopie der Einträge, damit spätere Änderungen am Original den Wert nicht berühren. */
    public PartsManifestPayload {
        // List.copyOf throws NullPointerException for a null list or a null entry, so a manifest
        // never holds nulls.
        entries = List.copyOf(entries);
    }

    /** Das Manifest der eigenen Installation, geliefert von {@link PartsHandshake}. */
    public static PartsManifestPayload local() {
        return PartsHandshake.localManifest();
    }

    @Override
    public Type<PartsManifestPayload> type() {
        return TYPE;
    }
}
