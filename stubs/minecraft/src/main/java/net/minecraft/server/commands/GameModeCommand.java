// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.GameType;

/** /gamemode &lt;mode&gt;: sets the game mode of the player who runs it. */
public final class GameModeCommand {
    private GameModeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> gamemode = Commands.literal("gamemode")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        for (GameType type : GameType.values()) {
            gamemode.then(Commands.literal(type.getName()).executes(context -> {
                if (!context.getSource().getPlayerOrException().setGameMode(type)) {
                    return 0;
                }
                context.getSource().sendSuccess(() -> Component.translatable("commands.gamemode.success.self",
                        Component.translatable("gameMode." + type.getName())), true);
                return 1;
            }));
        }
        dispatcher.register(gamemode);
    }
}
