// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item;

import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureElement;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** An item type: its default components and what using it does. */
public class Item implements FeatureElement, ItemLike {
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final int ABSOLUTE_MAX_STACK_SIZE = 99;
    public static final int MAX_BAR_WIDTH = 13;

    private final DataComponentMap components;
    private final @Nullable Item craftingRemainingItem;
    private final FeatureFlagSet requiredFeatures;
    private final String descriptionId;
    private final @Nullable ResourceKey<Item> key;

    public Item(Properties properties) {
        this.key = properties.id;
        this.descriptionId = properties.effectiveDescriptionId();
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.requiredFeatures = properties.requiredFeatures;
        // The game's defaults also hold empty lore and enchantments, zero repair cost, attribute
        // modifiers and a break sound; this stub sets none of them.
        DataComponentMap.Builder builder = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE)
                .set(DataComponents.RARITY, Rarity.COMMON)
                .set(DataComponents.TOOLTIP_DISPLAY, TooltipDisplay.DEFAULT)
                .set(DataComponents.ITEM_NAME, Component.translatable(descriptionId));
        if (key != null) {
            builder.set(DataComponents.ITEM_MODEL, key.identifier());
        }
        builder.addAll(properties.components.build());
        this.components = builder.build();
    }

    public DataComponentMap components() {
        return components;
    }

    public @Nullable ResourceKey<Item> getKey() {
        return key;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getName() {
        return components.getOrDefault(DataComponents.ITEM_NAME, Component.translatable(descriptionId));
    }

    public Component getName(ItemStack stack) {
        return stack.getOrDefault(DataComponents.ITEM_NAME, Component.translatable(descriptionId));
    }

    /** A held item worn in an equipment slot (swappable) is put there; what was worn there goes into the hand. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Unlike the game, using an item here only swaps equipment: nothing is eaten or blocked
        // with, and the swap skips the game's slot, binding-curse and same-item checks and its
        // sound.
        ItemStack stack = player.getItemInHand(hand);
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null || !equippable.swappable()) {
            return InteractionResult.PASS;
        }
        player.setItemInHand(hand, player.getItemBySlot(equippable.slot()));
        player.setItemSlot(equippable.slot(), stack);
        return InteractionResult.SUCCESS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity owner, @Nullable EquipmentSlot slot) {
    }

    public boolean isFoil(ItemStack stack) {
        // The game also makes enchanted items glint; here only a true glint override does.
        return Boolean.TRUE.equals(stack.get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE));
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        int max = stack.getMaxDamage();
        return max <= 0 ? 0 : Math.clamp(Math.round(MAX_BAR_WIDTH - stack.getDamageValue() * (float) MAX_BAR_WIDTH / max), 0, MAX_BAR_WIDTH);
    }

    public int getBarColor(ItemStack stack) {
        int max = stack.getMaxDamage();
        float left = max <= 0 ? 1.0F : Math.max(0.0F, (max - stack.getDamageValue()) / (float) max);
        // Hue runs from red (worn out) to green (new) at full saturation and value.
        float hue = left / 3.0F * 6.0F;
        int sector = (int) hue;
        float f = hue - sector;
        int up = Math.round(f * 255.0F);
        int down = Math.round((1.0F - f) * 255.0F);
        return switch (sector) {
            case 0 -> 0xFF0000 | up << 8;
            case 1 -> down << 16 | 0xFF00;
            default -> 0x00FF00;
        };
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> builder, TooltipFlag flag) {
    }

    /** Whether the item may be stored inside container items (shulker boxes, bundles). */
    public boolean canFitInsideContainerItems() {
        return true;
    }

    public @Nullable Item getCraftingRemainder() {
        return craftingRemainingItem;
    }

    @Override
    public FeatureFlagSet requiredFeatures() {
        return requiredFeatures;
    }

    @Override
    public String toString() {
        return key != null ? key.identifier().toString() : getClass().getSimpleName();
    }

    /** What a tooltip may look up while it is built. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };

        default net.minecraft.core.HolderLookup.@Nullable Provider registries() {
            return null;
        }

        default float tickRate() {
            return 20.0F;
        }

        static TooltipContext of(@Nullable Level level) {
            if (level == null) {
                return EMPTY;
            }
            // Unlike the game, a context built from a level gives no registries here, only the
            // level's tick rate.
            return new TooltipContext() {
                @Override
                public float tickRate() {
                    return level.tickRateManager().tickrate();
                }
            };
        }

        static TooltipContext of(net.minecraft.core.HolderLookup.Provider registries) {
            return new TooltipContext() {
                @Override
                public net.minecraft.core.HolderLookup.Provider registries() {
                    return registries;
                }
            };
        }
    }

    /** Settings an item is built from. */
    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder();
        private @Nullable Item craftingRemainingItem;
        private FeatureFlagSet requiredFeatures = FeatureFlags.VANILLA_SET;
        private @Nullable ResourceKey<Item> id;
        private @Nullable String descriptionId;
        private boolean blockPrefix;

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties rarity(Rarity rarity) {
            return component(DataComponents.RARITY, rarity);
        }

        public Properties requiredFeatures(FeatureFlagSet features) {
            this.requiredFeatures = features;
            return this;
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties useBlockDescriptionPrefix() {
            this.blockPrefix = true;
            return this;
        }

        public Properties overrideDescription(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        String effectiveDescriptionId() {
            // The game needs the item id even with an overridden description; here an overridden
            // one lets an item be built with no id, and then it gets no model.
            if (descriptionId != null) {
                return descriptionId;
            }
            if (id == null) {
                throw new NullPointerException("Item id not set");
            }
            return id.identifier().toLanguageKey(blockPrefix ? "block" : "item");
        }
    }
}
