// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/** An entity with health, air, equipment slots and hands. */
public abstract class LivingEntity extends Entity implements ItemOwner {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private int airSupply = getMaxAirSupply();
    protected boolean jumping;
    public int hurtTime;
    public int deathTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    /**
     * Health and the other living-entity values are plain fields here and are not synced to
     * clients, unlike the game, which defines them as synched data.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // --- health -----------------------------------------------------------------------------------

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0f, getMaxHealth());
    }

    /**
     * A fixed 20 in this stub; the game reads it from the entity's max-health attribute.
     */
    public float getMaxHealth() {
        return 20.0f;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0f;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0f;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    /** Absorption is used up first, then health; at zero health the entity dies. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float damage) {
        // No armour, resistance or post-hit invulnerability cooldown applies here, so every
        // positive hit lands in full, unlike the game.
        if (isInvulnerableTo(level, source) || isDeadOrDying() || damage <= 0.0f) {
            return false;
        }
        float left = damage;
        float fromAbsorption = Math.min(absorption, left);
        absorption -= fromAbsorption;
        left -= fromAbsorption;
        setHealth(health - left);
        hurtTime = 10;
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    public void die(DamageSource source) {
        // Only sets the dying pose; the game also drops loot and experience.
        setPose(Pose.DYING);
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (isDeadOrDying() && !isRemoved() && ++deathTime >= 20 && !level().isClientSide()) {
            remove(RemovalReason.KILLED);
        }
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public float getVisualRotationYInDegrees() {
        return yBodyRot;
    }

    @Override
    public LivingEntity asLivingEntity() {
        return this;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    public boolean hasInfiniteMaterials() {
        return false;
    }

    /** Pushes away from the direction (x, z); the strength is halved against the old motion. */
    public void knockback(double strength, double x, double z) {
        // The knockback-resistance attribute, which the game uses to scale the strength down, is
        // not applied here.
        if (strength <= 0.0 || x * x + z * z < 1.0E-5) {
            return;
        }
        hasImpulse = true;
        Vec3 old = getDeltaMovement();
        Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(old.x / 2.0 - push.x, onGround() ? Math.min(0.4, old.y / 2.0 + strength) : old.y,
            old.z / 2.0 - push.z);
    }

    public void knockback(double strength, double x, double z, DamageSource source, float damage) {
        knockback(strength, x, z);
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public boolean isFallFlying() {
        return hasPose(Pose.FALL_FLYING);
    }

    // --- equipment and hands ----------------------------------------------------------------------

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** The slots whose item changed since the last call, each with a copy of its item now (what the tracking clients are sent). */
    public List<Pair<EquipmentSlot, ItemStack>> collectEquipmentChanges() {
        List<Pair<EquipmentSlot, ItemStack>> changes = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!ItemStack.matches(stack, lastEquipment.getOrDefault(slot, ItemStack.EMPTY))) {
                lastEquipment.put(slot, stack.copy());
                changes.add(Pair.of(slot, stack.copy()));
            }
        }
        return changes;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public ItemStack getItemHeldByArm(HumanoidArm arm) {
        return getMainArm() == arm ? getMainHandItem() : getOffhandItem();
    }

    /**
     * Does nothing in this stub; the game starts the arm-swing animation.
     */
    public void swing(InteractionHand hand) {
    }

    public boolean isUsingItem() {
        // Always false here; the game reports whether an item is being used.
        return false;
    }

    // --- persistence ------------------------------------------------------------------------------

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        setHealth(input.getFloatOr("Health", getMaxHealth()));
        absorption = input.getFloatOr("AbsorptionAmount", 0.0f);
        airSupply = input.getIntOr("Air", getMaxAirSupply());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", health);
        output.putFloat("AbsorptionAmount", absorption);
        output.putInt("Air", airSupply);
    }
}
