// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.gamerules;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.flag.FeatureFlagSet;

import org.jspecify.annotations.Nullable;

/** The values of the registered game rules for one world; unset rules read as their default. */
public final class GameRules {
    public static final GameRule<Boolean> ENTITY_DROPS = registerBoolean("entity_drops", GameRuleCategory.DROPS, true);
    public static final GameRule<Boolean> BLOCK_DROPS = registerBoolean("block_drops", GameRuleCategory.DROPS, true);
    public static final GameRule<Boolean> PVP = registerBoolean("pvp", GameRuleCategory.PLAYER, true);
    public static final GameRule<Boolean> MOB_GRIEFING = registerBoolean("mob_griefing", GameRuleCategory.MISC, true);

    private final Map<GameRule<?>, Object> values = new HashMap<>();

    public GameRules() {
    }

    private static GameRule<Boolean> registerBoolean(String name, GameRuleCategory category, boolean defaultValue) {
        GameRule<Boolean> rule = new GameRule<>(category, GameRuleType.BOOL, BoolArgumentType.bool(),
                GameRuleTypeVisitor::visitBoolean, Codec.BOOL, value -> value ? 1 : 0, defaultValue, FeatureFlagSet.of());
        return Registry.register(BuiltInRegistries.GAME_RULE, Identifier.withDefaultNamespace(name), rule);
    }

    /** The value of a registered rule; an unregistered rule is an IllegalArgumentException. */
    @SuppressWarnings("unchecked")
    public <T> T get(GameRule<T> rule) {
        if (BuiltInRegistries.GAME_RULE.getKey(rule) == null) {
            throw new IllegalArgumentException("Tried to access invalid game rule " + rule);
        }
        Object value = values.get(rule);
        return value == null ? rule.defaultValue() : (T) value;
    }

    /**
     * The server argument is ignored here, whereas the game hands each change to the given server
     * so it can react.
     */
    public <T> void set(GameRule<T> rule, T value, @Nullable MinecraftServer server) {
        if (BuiltInRegistries.GAME_RULE.getKey(rule) == null) {
            throw new IllegalArgumentException("Tried to set invalid game rule " + rule);
        }
        values.put(rule, value);
    }

    public GameRules copy() {
        GameRules copy = new GameRules();
        copy.values.putAll(values);
        return copy;
    }
}
