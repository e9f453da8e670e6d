package de.synetra.propwash.content;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.part.RecycleYield;
import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.build.BatteryType;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.MotorType;
import de.synetra.propwash.build.PartInfo;
import de.synetra.propwash.build.PropType;
import de.synetra.propwash.build.StackType;
import de.synetra.propwash.build.VideoType;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * What a broken part gives back: raw {@link CraftingMaterial} by default, or a
 * part-specific item when its definition sets a {@code recycle} result.
 */
public final class Recycling {

    private Recycling() {}

    /** What one part yields per recycled unit. */
    public record Yield(Identifier itemId, int count) {
        /** The item, when it is registered and not air. */
        public Optional<Item> item() {
            // Air is filtered out, so a yield never produces an empty stack.
            return BuiltInRegistries.ITEM.getOptional(itemId)
                    .filter(item -> item != Items.AIR);
        }
    }

    /** What a part yields; empty for missing parts, a configured {@code none}, and categories without a default. */
    public static Optional<Yield> yieldOf(PartInfo part) {
        // Missing parts never yield anything, whatever their definition says.
        if (part.missing()) return Optional.empty();
        final Optional<RecycleYield> own = part.definition().basics().recycle();
        if (own.isPresent()) {
            final RecycleYield result = own.get();
            // An explicit "none" in the definition overrides the category default.
            return result.none() ? Optional.empty()
                    : Optional.of(new Yield(result.item(), result.count()));
        }
        return categoryDefault(part).map(material ->
                new Yield(Constants.id(material.key()), 1));
    }

    /** The propwash default result per category; empty for props and accessories. */
    public static Optional<CraftingMaterial> categoryDefault(PartInfo part) {
        // There is no default branch, so the compiler makes these cases cover every PartInfo
        // subtype; a new part type must be added here.
        return switch (part) {
            case FrameType f -> Optional.of(CraftingMaterial.CARBON_PLATE);
            case StackType s -> Optional.of(CraftingMaterial.CIRCUIT_BOARD);
            case MotorType m -> Optional.of(CraftingMaterial.COPPER_COIL);
            case VideoType v -> Optional.of(CraftingMaterial.CIRCUIT_BOARD);
            case BatteryType b -> Optional.of(CraftingMaterial.LIPO_CELL);
            case PropType p -> Optional.empty();
            case AccessoryType a -> Optional.empty();
        };
    }

    public static boolean recyclable(PartInfo part) {
        return yieldOf(part).isPresent();
    }

    /** Broken stack of a recyclable part, the grinder's whole input test. */
    public static boolean accepts(ItemStack stack) {
        return !stack.isEmpty() && PartCondition.broken(stack)
                && DroneAssembly.part(stack).map(Recycling::recyclable).orElse(false);
    }

    /**
     * The part's yield times the stack count; empty when the stack is not accepted
     * or the yielded item no longer exists.
     */
    public static List<ItemStack> recycle(ItemStack input) {
        if (!accepts(input)) return List.of();
        // accepts has already checked that the part exists and has a yield, so neither orElseThrow
        // is reached empty.
        final Yield result = yieldOf(DroneAssembly.part(input).orElseThrow()).orElseThrow();
        final Optional<Item> item = result.item();
        if (item.isEmpty()) return List.of();
        final ItemStack out = new ItemStack(item.get());
        // The output scales with the input count: a yield of 2 from a stack of 3 gives 6.
        out.setCount(result.count() * input.getCount());
        return List.of(out);
    }
}
