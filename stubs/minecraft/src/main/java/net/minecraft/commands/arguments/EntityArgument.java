// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A player argument: a name or a selector (@s, @p, @r, @a). */
public class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER =
            new SimpleCommandExceptionType(Component.translatable("argument.player.toomany"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.translatable("argument.entity.notfound.player"));
    public static final SimpleCommandExceptionType ERROR_SELECTOR_UNKNOWN =
            new SimpleCommandExceptionType(Component.translatable("argument.entity.selector.unknown"));

    private final boolean single;

    protected EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) {
            throw NO_PLAYERS_FOUND.create();
        }
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw ERROR_SELECTOR_UNKNOWN.createWithContext(reader);
            }
            char kind = reader.read();
            if ("sapr".indexOf(kind) < 0) {
                throw ERROR_SELECTOR_UNKNOWN.createWithContext(reader);
            }
            if (single && kind == 'a') {
                throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
            }
            return new EntitySelector(null, kind);
        }
        int start = reader.getCursor();
        // Everything up to the next space becomes the name, even an empty run; the game rejects an
        // empty name or one longer than 16 characters.
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return new EntitySelector(reader.getString().substring(start, reader.getCursor()), ' ');
    }

    @Override
    public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
        // Only player names are offered; the game also suggests the @ selectors.
        if (context.getSource() instanceof SharedSuggestionProvider provider) {
            return SharedSuggestionProvider.suggest(provider.getOnlinePlayerNames(), builder);
        }
        return Suggestions.empty();
    }

    @Override
    public Collection<String> getExamples() {
        return List.of("Player", "@s", "@p");
    }
}
