/*
 * A special crafting recipe that joins two damaged props; matches and assemble both defer to
 * PropRepairs.combine, so a grid matches exactly when that call returns a non-empty stack. One
 * shared INSTANCE stands for the recipe, and both codecs are unit codecs that always produce it,
 * so the recipe stores no data. The serializer is registered under TYPE through
 * PropwashRegistries.
 */
package de.synetra.propwash.content;

import com.mojang.serialization.MapCodec;

import de.synetra.propwash.Constants;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * Combining two damaged props of the same model in the crafting grid; the
 * matching rules live in {@link PropRepairs}.
 */
public final class PropRepairRecipe extends CustomRecipe {

    public static final String TYPE = "prop_repair";

    public static final ResourceKey<Recipe<?>> KEY =
            ResourceKey.create(Registries.RECIPE, Constants.id("special/" + TYPE));

    private PropRepairRecipe() {}

    /** Touch point for static init. */
    static void bootstrap() {}

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Builds the result only to test it, which keeps matching and assembly under a single
        // rule.
        return !PropRepairs.combine(input).isEmpty();
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return PropRepairs.combine(input);
    }

    @Override
    public CraftingBookCategory category() {
        return CraftingBookCategory.EQUIPMENT;
    }

    @Override
    public RecipeSerializer<PropRepairRecipe> getSerializer() {
        return SERIALIZER.get();
    }

    /**
     * Static fields initialize in textual order, so INSTANCE must stay above the codecs that wrap
     * it, and the codecs must stay above SERIALIZER.
     */
    public static final PropRepairRecipe INSTANCE = new PropRepairRecipe();
    public static final MapCodec<PropRepairRecipe> MAP_CODEC = MapCodec.unit(INSTANCE);
    public static final StreamCodec<RegistryFriendlyByteBuf, PropRepairRecipe> STREAM_CODEC = StreamCodec.unit(INSTANCE);

    public static final RegHolder<RecipeSerializer<PropRepairRecipe>> SERIALIZER =
            PropwashRegistries.recipeSerializer(TYPE, MAP_CODEC, STREAM_CODEC);
}
