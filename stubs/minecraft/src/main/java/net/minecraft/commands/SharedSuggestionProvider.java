// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/** Gives the names commands can suggest, and helpers to suggest matching strings. */
public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();

    static boolean matchesSubStr(String input, String candidate) {
        int i = 0;
        while (!candidate.startsWith(input, i)) {
            int next = candidate.indexOf('_', i);
            if (next < 0) {
                return false;
            }
            i = next + 1;
        }
        return true;
    }

    static CompletableFuture<Suggestions> suggest(Iterable<String> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String candidate : candidates) {
            if (matchesSubStr(remaining, candidate.toLowerCase(Locale.ROOT))) {
                builder.suggest(candidate);
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggest(Stream<String> candidates, SuggestionsBuilder builder) {
        return suggest(candidates.toList(), builder);
    }

    static CompletableFuture<Suggestions> suggest(String[] candidates, SuggestionsBuilder builder) {
        return suggest(java.util.Arrays.asList(candidates), builder);
    }

    /**
     * Suggests an id only if the typed text is a plain prefix of the whole id or, for the default
     * namespace, of its path. The game applies the underscore word matching of matchesSubStr here
     * too, so in the game "stone" also suggests "minecraft:cobbled_stone".
     */
    static CompletableFuture<Suggestions> suggestResource(Iterable<Identifier> candidates, SuggestionsBuilder builder) {
        String remaining = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (Identifier id : candidates) {
            if (id.toString().startsWith(remaining) || (Identifier.DEFAULT_NAMESPACE.equals(id.getNamespace()) && id.getPath().startsWith(remaining))) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> suggestResource(Stream<Identifier> candidates, SuggestionsBuilder builder) {
        return suggestResource(candidates.toList(), builder);
    }
}
