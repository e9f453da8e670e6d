/*
 * Resolves string ids from scene scripts into item stacks and block states through the built-in
 * registries, and caches every result, including misses. Plain stacks are cached per id, worn part
 * copies per id and wear step, and block states per spec. Warnings are deduplicated by message
 * text, and that set survives clear().
 */
package de.synetra.propwash.guide.client.render;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.content.PartCondition;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.guide.scene.BlockSpec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jspecify.annotations.Nullable;

/**
 * Resolves scene ids against the live registries for rendering, cached. Missing
 * ids resolve to empty and are warned about once each.
 */
public final class SceneAssets {
    /**
     * Misses are stored as ItemStack.EMPTY, so a missing id is parsed, looked up and warned about
     * only once until clear().
     */
    private static final Map<String, ItemStack> ITEMS = new HashMap<>();
    /** Worn variants keyed by id and wear step; the part component carries wear. */
    private static final Map<String, ItemStack> WORN_ITEMS = new HashMap<>();
    private static final Map<BlockSpec, Optional<BlockState>> BLOCKS = new HashMap<>();
    private static final Set<String> WARNED = new HashSet<>();

    private SceneAssets() {
    }

    /** Single-count item stack for an id, EMPTY when missing. */
    public static ItemStack item(String id) {
        // A null or empty id returns EMPTY without touching the cache or logging anything.
        if (id == null || id.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack cached = ITEMS.get(id);
        if (cached != null) {
            return cached;
        }
        ItemStack stack = ItemStack.EMPTY;
        // tryParse gives null for a malformed id, which is then handled the same way as an
        // unregistered one.
        Identifier key = Identifier.tryParse(id);
        Optional<Item> resolved = key == null ? Optional.empty() : BuiltInRegistries.ITEM.getOptional(key);
        if (resolved.isPresent()) {
            stack = new ItemStack(resolved.get());
        } else {
            warn("Item " + id);
        }
        // Every later call returns this same instance, so a caller that modifies it changes what
        // all later lookups of the id see.
        ITEMS.put(id, stack);
        return stack;
    }

    /**
     * Item stack carrying the given wear. Only parts get a worn copy, cached per
     * wear step; anything else is the plain {@link #item} stack.
     */
    public static ItemStack item(String id, float condition) {
        ItemStack base = item(id);
        int percent = PartWear.toSteps(condition);
        // Empty stacks, step values of 1000 or more, and stacks without the PART component all get
        // the shared plain stack back.
        if (base.isEmpty() || percent >= 1000 || !base.has(CoreComponents.PART.get())) {
            return base;
        }
        // The key joins the id and the step count, for example "x@750", and the base is copied so
        // the cached plain stack stays unworn.
        return WORN_ITEMS.computeIfAbsent(id + "@" + percent,
                key -> PartCondition.with(base.copy(), PartWear.fromSteps(percent)));
    }

    /** Block state with its scripted properties applied; null when the block is missing. */
    public static @Nullable BlockState block(BlockSpec spec) {
        // Misses are wrapped in Optional.empty() because HashMap.computeIfAbsent stores nothing
        // when the function returns null, which would make a missing block resolve and warn on
        // every call.
        return BLOCKS.computeIfAbsent(spec, SceneAssets::resolve).orElse(null);
    }

    private static Optional<BlockState> resolve(BlockSpec spec) {
        Identifier key = Identifier.tryParse(spec.id());
        Optional<Block> resolved = key == null ? Optional.empty() : BuiltInRegistries.BLOCK.getOptional(key);
        if (resolved.isEmpty()) {
            warn("Block " + spec.id());
            return Optional.empty();
        }
        BlockState state = resolved.get().defaultBlockState();
        // Properties are applied in the spec map's iteration order, and each one builds on the
        // state left by the previous one.
        for (Map.Entry<String, String> property : spec.properties().entrySet()) {
            Property<?> typed = resolved.get().getStateDefinition().getProperty(property.getKey());
            // An unknown property name is warned about and skipped, and the rest of the spec is
            // still applied.
            if (typed == null) {
                warn("Blockeigenschaft " + spec.id() + "[" + property.getKey() + "]");
                continue;
            }
            state = with(state, typed, property.getValue(), spec.id());
        }
        return Optional.of(state);
    }

    /**
     * The type parameter ties the parsed value to its property so setValue type-checks; if the
     * value cannot be parsed, it warns and returns the state unchanged.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value, String id) {
        Optional<T> parsed = property.getValue(value);
        if (parsed.isEmpty()) {
            warn("Blockwert " + id + "[" + property.getName() + "=" + value + "]");
            return state;
        }
        return state.setValue(property, parsed.get());
    }

    /**
     * WARNED is deliberately kept, so ids that are still missing are not logged again after a
     * cache reset.
     */
    public static void clear() {
        ITEMS.clear();
        WORN_ITEMS.clear();
        BLOCKS.clear();
    }

    private static void warn(String what) {
        // Set.add returns false for a message already seen, which limits each distinct warning to
        // one log line.
        if (WARNED.add(what)) {
            Constants.LOG.warn("Flugschule: {} nicht gefunden", what);
        }
    }
}
