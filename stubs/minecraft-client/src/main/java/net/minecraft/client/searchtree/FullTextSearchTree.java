// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.searchtree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/** Searches entries by their display texts as well as their ids. */
public class FullTextSearchTree<T> extends IdSearchTree<T> {
    private final List<T> contents;
    private final Function<T, Stream<String>> filler;

    public FullTextSearchTree(Function<T, Stream<String>> filler, Function<T, Stream<Identifier>> idGetter, List<T> contents) {
        super(idGetter, contents);
        this.contents = contents;
        this.filler = filler;
    }

    @Override
    protected List<T> searchPlainText(String text) {
        String needle = text.toLowerCase(Locale.ROOT);
        List<T> out = new ArrayList<>();
        for (T entry : contents) {
            if (filler.apply(entry).anyMatch(s -> s.toLowerCase(Locale.ROOT).contains(needle))) {
                out.add(entry);
            }
        }
        List<T> byId = super.searchPlainText(text);
        List<T> merged = new ArrayList<>();
        new MergingUniqueIterator<>(out.iterator(), byId.iterator(), additionOrder).forEachRemaining(merged::add);
        return merged;
    }
}
