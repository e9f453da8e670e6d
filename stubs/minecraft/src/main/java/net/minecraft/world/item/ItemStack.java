// Stand-in for the game (Minecraft), written from the mod's calls: plain items, menus and data, no rendering.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/**
 * A count of one item plus its components: the item's defaults overlaid by this stack's own
 * changes (set values and removals).
 */
public final class ItemStack implements DataComponentHolder {
    public static final ItemStack EMPTY = new ItemStack((Void) null);
    public static final Codec<ItemStack> CODEC = Codec.lazyInitialized(() -> ItemStackCodecs.CODEC);
    public static final Codec<ItemStack> OPTIONAL_CODEC = Codec.lazyInitialized(() -> ItemStackCodecs.OPTIONAL_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC =
            StreamCodec.lazy(() -> ItemStackCodecs.STREAM_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC =
            StreamCodec.lazy(() -> ItemStackCodecs.OPTIONAL_STREAM_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC =
            StreamCodec.lazy(() -> ItemStackCodecs.OPTIONAL_LIST_STREAM_CODEC);

    private final @Nullable Item item;
    private int count;
    /** This stack's own changes; an empty Optional marks a removed default. */
    private final Map<DataComponentType<?>, Optional<?>> patch;

    private ItemStack(@Nullable Void unused) {
        this.item = null;
        this.patch = new IdentityHashMap<>();
    }

    /** A stack with the given own component changes (empty Optional = removed default). */
    static ItemStack withPatch(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
        ItemStack stack = new ItemStack(item, count);
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            stack.patch.put(entry.getKey(), entry.getValue());
        }
        return stack;
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public ItemStack(Holder<Item> item, int count) {
        this(item.value(), count);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new IdentityHashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(ItemLike other) {
        return getItem() == other.asItem();
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    public boolean is(Predicate<Holder<Item>> predicate) {
        return predicate.test(getItemHolder());
    }

    public Holder<Item> getItemHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem());
    }

    public boolean is(Holder<Item> holder) {
        return getItem() == holder.value();
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && count > max) {
            count = max;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Shrinks by the amount unless the entity never uses up items (creative players). */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) {
            shrink(amount);
        }
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        return new ItemStack(item, count, new IdentityHashMap<>(patch));
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public boolean isDamageableItem() {
        // Unlike the game, which also requires the stack to lack the unbreakable component, this
        // stub counts any stack that has both max damage and damage as damageable.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, Math.max(0, getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, Math.max(0, getMaxDamage())));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    /** Adds wear; at full wear one item breaks off the stack. */
    public void hurtAndBreak(int amount, @Nullable LivingEntity entity, @Nullable EquipmentSlot slot) {
        if (!isDamageableItem() || amount <= 0 || entity != null && entity.hasInfiniteMaterials()) {
            return;
        }
        // Unlike the game, no enchantment changes the amount and no break callback or
        // equipment-broken effect runs. After one item breaks off, the rest of the stack has its
        // wear reset to 0, where the game leaves it at the maximum.
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    // --- components ---

    @Override
    public DataComponentMap getComponents() {
        // Builds a fresh merged map on each call, so later changes to this stack don't show in it.
        // The game instead returns the stack's own patched map.
        if (isEmpty()) {
            return DataComponentMap.EMPTY;
        }
        DataComponentMap.Builder builder = DataComponentMap.builder().addAll(item.components());
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            putRaw(builder, entry.getKey(), entry.getValue().orElse(null));
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void putRaw(DataComponentMap.Builder builder, DataComponentType<T> type, @Nullable Object value) {
        builder.set(type, (T) value);
    }

    /** Types this stack changed from the item's defaults, with their new value (empty = removed). */
    public Map<DataComponentType<?>, Optional<?>> getComponentsPatch() {
        // Returns a plain unmodifiable copy of the change map, where the game returns a
        // DataComponentPatch.
        return java.util.Collections.unmodifiableMap(new IdentityHashMap<>(patch));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T get(DataComponentType<? extends T> type) {
        if (isEmpty()) {
            return null;
        }
        Optional<?> own = patch.get(type);
        if (own != null) {
            return (T) own.orElse(null);
        }
        return item.components().get(type);
    }

    @Override
    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public <T> @Nullable T set(DataComponentType<T> type, @Nullable T value) {
        if (isEmpty()) {
            return null;
        }
        T old = get(type);
        if (value == null) {
            remove(type);
            return old;
        }
        if (Objects.equals(item.components().get(type), value)) {
            patch.remove(type);
        } else {
            patch.put(type, Optional.of(value));
        }
        return old;
    }

    public <T> @Nullable T remove(DataComponentType<? extends T> type) {
        if (isEmpty()) {
            return null;
        }
        T old = get(type);
        if (item.components().has(type)) {
            patch.put(type, Optional.empty());
        } else {
            patch.remove(type);
        }
        return old;
    }

    public <T> @Nullable T update(DataComponentType<T> type, T fallback, UnaryOperator<T> change) {
        return set(type, change.apply(getOrDefault(type, fallback)));
    }

    public <T, U> @Nullable T update(DataComponentType<T> type, T fallback, U argument,
            java.util.function.BiFunction<T, U, T> change) {
        return set(type, change.apply(getOrDefault(type, fallback), argument));
    }

    /** Copies one component value (or its absence) from another stack. */
    public <T> void copyFrom(DataComponentType<T> type, DataComponentHolder from) {
        set(type, from.get(type));
    }

    // --- names and use ---

    public Component getItemName() {
        return getItem().getName(this);
    }

    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItemName();
    }

    public Component getDisplayName() {
        // The game also colours the name by rarity, italicises a custom name and adds item hover
        // text; this stub only adds the brackets.
        return Component.literal("[").append(getHoverName()).append("]");
    }

    public boolean hasFoil() {
        return getItem().isFoil(this);
    }

    public boolean isBarVisible() {
        return getItem().isBarVisible(this);
    }

    public int getBarWidth() {
        return getItem().getBarWidth(this);
    }

    public int getBarColor() {
        return getItem().getBarColor(this);
    }

    public void inventoryTick(Level level, net.minecraft.world.entity.Entity owner, @Nullable EquipmentSlot slot) {
        if (!isEmpty() && level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            getItem().inventoryTick(this, serverLevel, owner, slot);
        }
    }

    public InteractionResult useOn(UseOnContext context) {
        // Forwards straight to the item, without the game's adventure-mode placement check or
        // used-item stat.
        return getItem().useOn(context);
    }

    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    // --- comparison ---

    public static boolean matches(ItemStack a, ItemStack b) {
        if (a == b) {
            return true;
        }
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        if (a.isEmpty() && b.isEmpty()) {
            return true;
        }
        return samePatch(a.patch, b.patch);
    }

    /** Compares two change maps by value (an identity map's own equals compares values by reference). */
    private static boolean samePatch(Map<DataComponentType<?>, Optional<?>> a, Map<DataComponentType<?>, Optional<?>> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : a.entrySet()) {
            if (!Objects.equals(entry.getValue(), b.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static int patchHash(Map<DataComponentType<?>, Optional<?>> patch) {
        int hash = 0;
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : patch.entrySet()) {
            hash += System.identityHashCode(entry.getKey()) ^ entry.getValue().hashCode();
        }
        return hash;
    }

    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!matches(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }
        return 31 * System.identityHashCode(stack.getItem()) + patchHash(stack.patch);
    }

    public static int hashStackList(List<ItemStack> stacks) {
        int hash = 0;
        for (ItemStack stack : stacks) {
            hash = hash * 31 + hashItemAndComponents(stack);
        }
        return hash;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
