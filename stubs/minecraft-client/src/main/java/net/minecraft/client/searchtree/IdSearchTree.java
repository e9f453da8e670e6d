// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.searchtree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;

/** Searches entries by their ids: "ns:path" matches namespace and path prefixes, plain text matches paths. */
public class IdSearchTree<T> implements SearchTree<T> {
    protected final Comparator<T> additionOrder;
    protected final ResourceLocationSearchTree<T> identifierSearchTree;

    public IdSearchTree(Function<T, Stream<Identifier>> idGetter, List<T> contents) {
        Map<T, Integer> order = new IdentityHashMap<>();
        for (int i = 0; i < contents.size(); i++) {
            order.putIfAbsent(contents.get(i), i);
        }
        this.additionOrder = Comparator.comparingInt(t -> order.getOrDefault(t, Integer.MAX_VALUE));
        this.identifierSearchTree = new ResourceLocationSearchTree<>(contents, idGetter);
    }

    @Override
    public List<T> search(String text) {
        int colon = text.indexOf(':');
        return colon < 0 ? searchPlainText(text)
                : identifierSearchTree.searchNamespaceAndPath(text.substring(0, colon).trim(), text.substring(colon + 1).trim());
    }

    protected List<T> searchPlainText(String text) {
        return identifierSearchTree.searchPath(text);
    }

    /** The entries with their ids, matched by namespace and path prefix. */
    public static final class ResourceLocationSearchTree<T> {
        private final List<T> contents;
        private final Function<T, Stream<Identifier>> idGetter;

        ResourceLocationSearchTree(List<T> contents, Function<T, Stream<Identifier>> idGetter) {
            this.contents = contents;
            this.idGetter = idGetter;
        }

        private List<T> filter(java.util.function.Predicate<Identifier> test) {
            List<T> out = new ArrayList<>();
            for (T entry : contents) {
                if (idGetter.apply(entry).anyMatch(test)) {
                    out.add(entry);
                }
            }
            return out;
        }

        public List<T> searchNamespace(String namespace) {
            String ns = namespace.toLowerCase(Locale.ROOT);
            return filter(id -> id.getNamespace().startsWith(ns));
        }

        public List<T> searchPath(String path) {
            String p = path.toLowerCase(Locale.ROOT);
            return filter(id -> id.getPath().contains(p));
        }

        /**
         * Here both parts must be prefixes; the game's id tree matches namespace and path as
         * substrings and intersects the two result lists, so it finds entries this one misses.
         */
        public List<T> searchNamespaceAndPath(String namespace, String path) {
            String ns = namespace.toLowerCase(Locale.ROOT);
            String p = path.toLowerCase(Locale.ROOT);
            return filter(id -> id.getNamespace().startsWith(ns) && id.getPath().startsWith(p));
        }
    }
}
