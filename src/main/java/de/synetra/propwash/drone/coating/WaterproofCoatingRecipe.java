package de.synetra.propwash.drone.coating;

import com.mojang.serialization.MapCodec;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.core.CoreComponents;
import de.synetra.propwash.drone.DroneModule;
import de.synetra.propwash.registry.PropwashRegistries;
import de.synetra.propwash.registry.RegHolder;

import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

/**
 * A drone and a Waterproofing Spray, combined, return the drone coated.
 *
 * <p>The spray is returned with one use spent, unless that was its last.
 */
public final class WaterproofCoatingRecipe extends CustomRecipe {

    /**
     * Stable name of this special
     */
    public static final String TYPE = "waterproof_coating";

    /**
     * This recipe's own key
     */
    public static final ResourceKey<Recipe<?>> KEY =
            ResourceKey.create(Registries.RECIPE, Constants.id("special/" + TYPE));

    /**
     * The recipe holds no data, so one shared instance serves every lookup, and both codecs just
     * return it.
     */
    public static final WaterproofCoatingRecipe INSTANCE = new WaterproofCoatingRecipe();

    public static final MapCodec<WaterproofCoatingRecipe> MAP_CODEC = MapCodec.unit(INSTANCE);
    public static final StreamCodec<RegistryFriendlyByteBuf, WaterproofCoatingRecipe> STREAM_CODEC =
            StreamCodec.unit(INSTANCE);

    public static final RegHolder<RecipeSerializer<WaterproofCoatingRecipe>> SERIALIZER =
            PropwashRegistries.recipeSerializer("waterproof_coating", MAP_CODEC, STREAM_CODEC);

    private WaterproofCoatingRecipe() {
    }

    /**
     * Registers the serializer. Called from {@code CoatingModule.init}.
     */
    static void bootstrap() {
        // The static above registers it.
    }

    /**
     * Which grid slot holds the drone and which holds the spray.
     */
    record Parts(int drone, int spray) {
    }

    /**
     * The pairing {@link #matches}, {@link #assemble} and {@link #getRemainingItems} stand on, or {@code null} when the
     * grid is not exactly one uncoated built drone and one usable spray.
     */
    static Parts find(CraftingInput input) {
        // Cheap reject before scanning; the loop still checks that the two stacks are the right
        // items.
        if (input.ingredientCount() != 2) return null;
        int drone = -1;
        int spray = -1;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            // The first drone and the first spray take the slots; any repeat falls through to the
            // rejecting branch.
            if (stack.is(DroneModule.DRONE_ITEM.get()) && drone < 0) {
                drone = i;
            } else if (stack.is(DroneModule.WATERPROOF_SPRAY.get()) && spray < 0) {
                spray = i;
            } else {
                // A second drone, a second spray, or anything that is neither.
                return null;
            }
        }
        if (drone < 0 || spray < 0) return null;

        ItemStack droneStack = input.getItem(drone);
        // Already sealed over the electronics it carries: a second coat is wasted durability.
        if (CoatingComponents.coated(droneStack)) return null;
        // A bare shell is not a drone worth sealing.
        if (droneStack.get(CoreComponents.DRONE_BUILD.get()) == null) return null;
        // A spray whose wear has already reached DURABILITY cannot be used.
        if (CoatingRules.usedUp(input.getItem(spray).getDamageValue())) return null;
        return new Parts(drone, spray);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return find(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        // The search runs again, so the result agrees with matches on the same grid and is empty
        // on any mismatch.
        Parts parts = find(input);
        if (parts == null) return ItemStack.EMPTY;
        // One drone comes out, even if the slot's stack holds more.
        ItemStack drone = input.getItem(parts.drone()).copyWithCount(1);
        // Sealed over the drone's own build, so the coat is live at once.
        CoatingComponents.coat(drone, drone.get(CoreComponents.DRONE_BUILD.get()), true);
        return drone;
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        // Every slot except the spray's is consumed.
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        Parts parts = find(input);
        if (parts == null) return remaining;

        // The copy leaves the grid's stack untouched; its wear goes up by one COST, so 40 becomes
        // 50.
        ItemStack spray = input.getItem(parts.spray()).copyWithCount(1);
        int damage = CoatingRules.damageAfterUse(spray.getDamageValue());
        // A spray used down to nothing is not kept around as a damaged husk.
        if (CoatingRules.usedUp(damage)) return remaining;
        // Otherwise the spray comes back in the slot it was taken from.
        spray.setDamageValue(damage);
        remaining.set(parts.spray(), spray);
        return remaining;
    }

    @Override
    public CraftingBookCategory category() {
        return CraftingBookCategory.EQUIPMENT;
    }

    @Override
    public RecipeSerializer<WaterproofCoatingRecipe> getSerializer() {
        return SERIALIZER.get();
    }
}
