// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.searchtree;

import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import java.util.Comparator;
import java.util.Iterator;

/** Merges two iterators that are sorted by the same order, dropping duplicates. */
public class MergingUniqueIterator<T> extends AbstractIterator<T> {
    private final PeekingIterator<T> first;
    private final PeekingIterator<T> second;
    private final Comparator<T> comparator;

    public MergingUniqueIterator(Iterator<T> first, Iterator<T> second, Comparator<T> comparator) {
        this.first = Iterators.peekingIterator(first);
        this.second = Iterators.peekingIterator(second);
        this.comparator = comparator;
    }

    @Override
    protected T computeNext() {
        boolean a = first.hasNext();
        boolean b = second.hasNext();
        if (a && b) {
            int cmp = comparator.compare(first.peek(), second.peek());
            if (cmp == 0) {
                second.next();
                return first.next();
            }
            return cmp < 0 ? first.next() : second.next();
        }
        if (a) {
            return first.next();
        }
        if (b) {
            return second.next();
        }
        return endOfData();
    }
}
