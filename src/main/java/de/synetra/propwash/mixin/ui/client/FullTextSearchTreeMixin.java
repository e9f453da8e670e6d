/*
 * After a plain-text search finishes, may add the items the id tree finds in the propwash
 * namespace to the result list. ModSearch decides from the query text whether to do so. The merge
 * follows the tree's addition order and skips repeats, so items already found appear once.
 */
package de.synetra.propwash.mixin.ui.client;

import com.google.common.collect.ImmutableList;

import de.synetra.propwash.ui.client.ModSearch;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.client.searchtree.FullTextSearchTree;
import net.minecraft.client.searchtree.IdSearchTree;
import net.minecraft.client.searchtree.MergingUniqueIterator;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Merges every item of the {@code propwash} namespace into plain-text search results when
 * {@link ModSearch} asks for them.
 */
@Mixin(FullTextSearchTree.class)
public abstract class FullTextSearchTreeMixin<T> extends IdSearchTree<T> {
    /**
     * Present only to satisfy the IdSearchTree constructor for compilation.
     */
    private FullTextSearchTreeMixin(Function<T, Stream<Identifier>> idGetter, List<T> contents) {
        super(idGetter, contents);
    }

    @Inject(method = "searchPlainText", at = @At("RETURN"), cancellable = true)
    private void propwash$modItems(String text, CallbackInfoReturnable<List<T>> cir) {
        if (!ModSearch.wantsModItems(text)) {
            return;
        }

        // The lookup uses the inherited id tree, matched by namespace rather than by the query
        // text.
        var modItems = identifierSearchTree.searchNamespace("propwash");
        // With nothing to add, vanilla's list is returned unchanged.
        if (modItems.isEmpty()) {
            return;
        }

        // MergingUniqueIterator interleaves both iterators by additionOrder and drops duplicates;
        // ImmutableList.copyOf drains it into the new result.
        cir.setReturnValue(ImmutableList.copyOf(new MergingUniqueIterator(
                cir.getReturnValue().iterator(), modItems.iterator(), additionOrder)));
    }
}
