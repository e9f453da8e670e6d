/*
 * Defines the client-to-server payload that asks for a rule preset by its id. The codec writes and
 * reads that id as a UTF-8 string, and the canonical constructor rejects null, so both decoding
 * and the preset-based constructor yield a non-null id.
 */
package de.synetra.propwash.server;

import de.synetra.propwash.Constants;
import de.synetra.propwash.server.rules.RulePreset;

import io.netty.buffer.ByteBuf;

import java.util.Objects;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * A client's request to apply a rule preset. It travels as the preset id rather than as a value list.
 */
public record WorldRulePresetC2S(String preset) implements CustomPacketPayload {

    public static final Type<WorldRulePresetC2S> TYPE = new Type<>(Constants.id("world_rule_preset"));

    /**
     * The id may be at most 32 characters on the wire.
     */
    public static final StreamCodec<ByteBuf, WorldRulePresetC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(32),
            WorldRulePresetC2S::preset,
            WorldRulePresetC2S::new
    );

    public WorldRulePresetC2S {
        Objects.requireNonNull(preset, "preset");
    }

    /**
     * Delegates to the canonical constructor, so the preset's id still passes its null check.
     */
    public WorldRulePresetC2S(RulePreset preset) {
        this(preset.id());
    }

    @Override
    public Type<WorldRulePresetC2S> type() {
        return TYPE;
    }
}
