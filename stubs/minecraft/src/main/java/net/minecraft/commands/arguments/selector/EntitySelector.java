// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/** A parsed player target: a name, or one of @s, @p, @r, @a. */
public class EntitySelector {
    private final String playerName;
    private final char selector;

    public EntitySelector(String playerName, char selector) {
        this.playerName = playerName;
        this.selector = selector;
    }

    /**
     * No permission check is made; the game refuses @ selectors from a source that lacks the
     * permission to use them.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        if (playerName != null) {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(playerName);
            return player == null ? List.of() : List.of(player);
        }
        return switch (selector) {
            case 's' -> source.getEntity() instanceof ServerPlayer self ? List.of(self) : List.of();
            case 'p' -> online.stream()
                    .min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition())))
                    .map(List::of).orElse(List.of());
            case 'r' -> online.isEmpty() ? List.of() : List.of(online.get(new java.util.Random().nextInt(online.size())));
            default -> online;
        };
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) {
            throw EntityArgument.NO_PLAYERS_FOUND.create();
        }
        return players.getFirst();
    }
}
