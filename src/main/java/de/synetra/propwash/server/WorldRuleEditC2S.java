package de.synetra.propwash.server;

import de.synetra.propwash.Constants;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A client's request to change world rules, sent as a list of rule entries. The list
 * is capped at {@link #MAX_ENTRIES} when decoded and copied into an immutable list.
 */
public record WorldRuleEditC2S(List<WorldRulesS2C.Entry> entries) implements CustomPacketPayload {

    public static final int MAX_ENTRIES = 64;

    public static final Type<WorldRuleEditC2S> TYPE = new Type<>(Constants.id("world_rule_edit"));

    /**
     * Decoding fails once the incoming list exceeds MAX_ENTRIES, before any entry reaches the
     * handler.
     */
    public static final StreamCodec<ByteBuf, WorldRuleEditC2S> CODEC = StreamCodec.composite(
            WorldRulesS2C.Entry.CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)),
            WorldRuleEditC2S::entries,
            WorldRuleEditC2S::new
    );

    public WorldRuleEditC2S {
        // An immutable copy, so later changes to the caller's list don't show here; a null list or
        // null entry throws.
        entries = List.copyOf(entries);
    }

    @Override
    public Type<WorldRuleEditC2S> type() {
        return TYPE;
    }
}
