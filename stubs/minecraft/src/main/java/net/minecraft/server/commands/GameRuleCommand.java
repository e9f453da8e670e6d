// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRules;

/** /gamerule &lt;rule&gt; [value]: answers or sets a registered rule of the server's world. */
public final class GameRuleCommand {
    private GameRuleCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamerule = Commands.literal("gamerule")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (GameRule<?> rule : BuiltInRegistries.GAME_RULE) {
            gamerule.then(ruleNode(rule));
        }
        dispatcher.register(gamerule);
    }

    private static <T> LiteralArgumentBuilder<CommandSourceStack> ruleNode(GameRule<T> rule) {
        return Commands.literal(rule.id())
                .executes(context -> {
                    T value = context.getSource().getServer().getGameRules().get(rule);
                    context.getSource().sendSuccess(() -> Component.translatable("commands.gamerule.query",
                            rule.id(), rule.serialize(value)), false);
                    return rule.getCommandResult(value);
                })
                .then(Commands.argument("value", rule.argument()).executes(context -> {
                    T value = context.getArgument("value", rule.valueClass());
                    GameRules rules = context.getSource().getServer().getGameRules();
                    rules.set(rule, value, context.getSource().getServer());
                    context.getSource().sendSuccess(() -> Component.translatable("commands.gamerule.set",
                            rule.id(), rule.serialize(value)), true);
                    return rule.getCommandResult(value);
                }));
    }
}
