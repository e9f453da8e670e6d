// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** A player: profile, inventory, abilities, game mode, menus and messages (printed to stdout). */
public abstract class Player extends LivingEntity {
    public static final float DEFAULT_EYE_HEIGHT = 1.62f;
    private static final double INTERACTION_BUFFER = 1.0;
    private static final ResourceKey<DamageType> PLAYER_ATTACK =
            ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace("player_attack"));

    private final GameProfile gameProfile;
    private final Inventory inventory;
    private final Abilities abilities = new Abilities();
    private @Nullable GameType gameType = GameType.SURVIVAL;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        setUUID(gameProfile.id());
        this.gameProfile = gameProfile;
        this.inventory = new Inventory(this);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public NameAndId nameAndId() {
        return new NameAndId(gameProfile.id(), gameProfile.name());
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    // --- game mode and permissions ----------------------------------------------------------------

    public @Nullable GameType gameMode() {
        return gameType;
    }

    /** Sets the game mode and the abilities it grants. */
    protected void applyGameMode(GameType type) {
        this.gameType = type;
        abilities.instabuild = type == GameType.CREATIVE;
        abilities.mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.invulnerable = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        abilities.mayBuild = type == GameType.SURVIVAL || type == GameType.CREATIVE;
        if (!abilities.mayfly) {
            abilities.flying = false;
        }
        if (type == GameType.SPECTATOR) {
            abilities.flying = true;
        }
        onUpdateAbilities();
    }

    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean preventsBlockDrops() {
        return hasInfiniteMaterials();
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public PermissionSet permissions() {
        return PermissionSet.NO_PERMISSIONS;
    }

    /** True when the game mode forbids acting on the block at {@code pos}. */
    public boolean blockActionRestricted(Level level, BlockPos pos, GameType type) {
        return type == GameType.SPECTATOR || type == GameType.ADVENTURE && !mayBuild();
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    @Override
    public boolean isPushable() {
        return !abilities.flying && super.isPushable();
    }

    // --- reach ------------------------------------------------------------------------------------

    public double blockInteractionRange() {
        // These reach values are fixed in this stub. Minecraft reads block and entity reach from
        // the player's interaction-range attributes, so attribute modifiers change reach there but
        // not here.
        return isCreative() ? 5.0 : 4.5;
    }

    public double entityInteractionRange() {
        return isCreative() ? 5.0 : 3.0;
    }

    public boolean isWithinEntityInteractionRange(Entity entity, double buffer) {
        return !entity.isRemoved() && isWithinEntityInteractionRange(entity.getBoundingBox(), buffer);
    }

    public boolean isWithinEntityInteractionRange(AABB box, double buffer) {
        double reach = entityInteractionRange() + buffer;
        return box.distanceToSqr(getEyePosition()) < reach * reach;
    }

    public boolean isWithinBlockInteractionRange(BlockPos pos, double buffer) {
        double reach = blockInteractionRange() + buffer;
        return new AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    public boolean canInteractWithEntity(Entity entity, double buffer) {
        return isWithinEntityInteractionRange(entity, buffer + INTERACTION_BUFFER);
    }

    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        return isWithinBlockInteractionRange(pos, buffer + INTERACTION_BUFFER);
    }

    /** A hit with the hand (one point of damage, what held items add is left out), dealt as the player's attack. */
    public void attack(Entity target) {
        // There is no attack-strength cooldown, critical hit, knockback, sweep or enchantment
        // bonus in this stub. In Minecraft, all of these shape a player's attack.
        if (level() instanceof ServerLevel level) {
            target.hurtServer(level, new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                    .getOrThrow(PLAYER_ATTACK), this), 1.0f);
        }
    }

    // --- items and menus --------------------------------------------------------------------------

    /** The game ticks every item the player carries, each tick. */
    @Override
    public void baseTick() {
        super.baseTick();
        inventory.tick();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) {
            return inventory.getSelectedItem();
        }
        return super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setSelectedItem(stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    /** Throws {@code stack} in front of the player (or around it when {@code throwRandomly}); the item entity, or null. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) {
            return null;
        }
        Vec3 motion;
        if (throwRandomly) {
            float speed = random.nextFloat() * 0.5f;
            float angle = random.nextFloat() * (float) (Math.PI * 2.0);
            motion = new Vec3(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            // The forward throw gets no random scatter in this stub. In Minecraft, a small random
            // offset is added to the forward throw motion.
            motion = getLookAngle().scale(0.3).add(0.0, 0.1, 0.0);
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack, motion.x, motion.y, motion.z);
        item.setPickUpDelay(40);
        item.setThrower(this);
        if (!level().isClientSide()) {
            level().addFreshEntity(item);
        }
        return item;
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    public boolean hasContainerOpen() {
        return containerMenu != inventoryMenu;
    }

    // --- messages ---------------------------------------------------------------------------------

    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[" + gameProfile.name() + "] " + message.getString());
    }

    /** The action bar line above the hotbar. */
    public void sendOverlayMessage(Component message) {
        System.out.println("[" + gameProfile.name() + " overlay] " + message.getString());
    }

    // --- persistence ------------------------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        int selected = input.getIntOr("SelectedItemSlot", 0);
        inventory.setSelectedSlot(Inventory.isHotbarSlot(selected) ? selected : 0);
        // In this stub each slot is read from its own "Slot" plus index key. Minecraft keeps the
        // whole inventory as one list under "Inventory", so the two formats do not match.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            inventory.setItem(i, input.read("Slot" + i, ItemStack.CODEC).orElse(ItemStack.EMPTY));
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("SelectedItemSlot", inventory.getSelectedSlot());
        // Only non-empty slots are written, each under its own key. This differs from the single
        // "Inventory" list that Minecraft saves.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                output.store("Slot" + i, ItemStack.CODEC, stack);
            }
        }
    }
}
