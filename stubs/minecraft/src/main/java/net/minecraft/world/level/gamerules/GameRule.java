// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.function.ToIntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;

/** A world rule: its kind, command argument, codec and default value. Compared by identity. */
public final class GameRule<T> {
    private final GameRuleCategory category;
    private final GameRuleType gameRuleType;
    private final ArgumentType<T> argument;
    private final VisitorCaller<T> visitorCaller;
    private final Codec<T> valueCodec;
    private final ToIntFunction<T> commandResult;
    private final T defaultValue;
    private final FeatureFlagSet requiredFeatures;

    public GameRule(GameRuleCategory category, GameRuleType gameRuleType, ArgumentType<T> argument,
                    VisitorCaller<T> visitorCaller, Codec<T> valueCodec, ToIntFunction<T> commandResult,
                    T defaultValue, FeatureFlagSet requiredFeatures) {
        this.category = category;
        this.gameRuleType = gameRuleType;
        this.argument = argument;
        this.visitorCaller = visitorCaller;
        this.valueCodec = valueCodec;
        this.commandResult = commandResult;
        this.defaultValue = defaultValue;
        this.requiredFeatures = requiredFeatures;
    }

    public GameRuleCategory category() {
        return category;
    }

    public GameRuleType gameRuleType() {
        return gameRuleType;
    }

    public ArgumentType<T> argument() {
        return argument;
    }

    public Codec<T> valueCodec() {
        return valueCodec;
    }

    public T defaultValue() {
        return defaultValue;
    }

    public FeatureFlagSet requiredFeatures() {
        return requiredFeatures;
    }

    public int getCommandResult(T value) {
        return commandResult.applyAsInt(value);
    }

    @SuppressWarnings("unchecked")
    public Class<T> valueClass() {
        return (Class<T>) defaultValue.getClass();
    }

    public Identifier getIdentifier() {
        Identifier key = BuiltInRegistries.GAME_RULE.getKey(this);
        if (key == null) throw new IllegalStateException("Game rule is not registered");
        return key;
    }

    /** The short id: the path for the vanilla namespace, the full id otherwise. */
    public String id() {
        Identifier key = getIdentifier();
        return "minecraft".equals(key.getNamespace()) ? key.getPath() : key.toString();
    }

    public String getDescriptionId() {
        return "gamerule." + id();
    }

    public String serialize(T value) {
        return String.valueOf(value);
    }

    /** Parses the text form (true/false or a number) and checks it with the codec's range. */
    public DataResult<T> deserialize(String text) {
        com.google.gson.JsonPrimitive parsed;
        if (gameRuleType == GameRuleType.BOOL) {
            if (!text.equals("true") && !text.equals("false")) {
                return DataResult.error(() -> "Not a boolean: " + text);
            }
            parsed = new com.google.gson.JsonPrimitive(Boolean.parseBoolean(text));
        } else {
            try {
                parsed = new com.google.gson.JsonPrimitive(Integer.parseInt(text.trim()));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Not a number: " + text);
            }
        }
        return valueCodec.parse(com.mojang.serialization.JsonOps.INSTANCE, parsed);
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.GAME_RULE.getKey(this);
        return key == null ? "GameRule[unregistered]" : key.toString();
    }

    /** Calls the visitor method that fits the rule's kind. */
    @FunctionalInterface
    public interface VisitorCaller<T> {
        void call(GameRuleTypeVisitor visitor, GameRule<T> rule);
    }
}
