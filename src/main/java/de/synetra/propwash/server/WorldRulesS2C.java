/*
 * Carries the rule values and the player's edit flag from server to client, encoded as a boolean
 * followed by a list of identifier and string pairs. The codec caps the list at MAX_ENTRIES and
 * each value at MAX_VALUE_LENGTH characters; WorldRules.entries stays within both limits when
 * building a payload.
 */
package de.synetra.propwash.server;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Welt-Regeln vom Server an den Client, als Name-Wert-Paare,
 * dazu ob der Spieler sie ändern darf.
 */
public record WorldRulesS2C(boolean editable, List<Entry> entries) implements CustomPacketPayload {

    /** Höchstzahl der Einträge pro Paket. */
    public static final int MAX_ENTRIES = 256;

    public static final Type<WorldRulesS2C> TYPE = new Type<>(Constants.id("world_rules"));

    public static final StreamCodec<ByteBuf, WorldRulesS2C> CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, WorldRulesS2C::editable,
            Entry.CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)), WorldRulesS2C::entries,
            WorldRulesS2C::new);

    public WorldRulesS2C {
        // The copy is unmodifiable, which keeps equals stable for the SENT comparison in
        // WorldRules.send; List.copyOf also rejects null elements.
        entries = List.copyOf(entries);
    }

    @Override
    public Type<WorldRulesS2C> type() {
        return TYPE;
    }

    public record Entry(Identifier id, String value) {

        /** Höchstlänge eines Werts. */
        public static final int MAX_VALUE_LENGTH = 64;

        /**
         * The id uses the identifier's own stream codec, and the value is a UTF-8 string bounded
         * by MAX_VALUE_LENGTH.
         */
        public static final StreamCodec<ByteBuf, Entry> CODEC = StreamCodec.composite(
                Identifier.STREAM_CODEC, Entry::id,
                ByteBufCodecs.stringUtf8(MAX_VALUE_LENGTH), Entry::value,
                Entry::new);
    }
}
