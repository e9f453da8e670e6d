package de.synetra.propwash.api.event;

import de.synetra.propwash.api.part.AccessorySlot;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Collision of a drone with a living entity.
 *
 * <p>{@link #setDamage} and {@link #setKnockback} are clamped to
 * {@link #MAX_DAMAGE} / {@link #MAX_KNOCKBACK}.</p>
 */
public final class EntityHit {

    /** Maximum damage of an entity hit. */
    public static final float MAX_DAMAGE = 40.0f;

    /** Maximum knockback of an entity hit. */
    public static final float MAX_KNOCKBACK = 3.0f;

    private final Entity drone;
    private final ServerPlayer pilot;
    private final LivingEntity target;
    private final Vec3 relativeVelocity;
    private final double closingSpeed;
    private final Vec3 normal;
    private final Vec3 framePoint;
    private final Optional<AccessorySlot> slot;
    private final Optional<Identifier> accessory;
    private final float baseDamage;

    /**
     * Only these two values are adjustable by listeners; everything above is fixed at
     * construction.
     */
    private float damage;
    private float knockback;

    public EntityHit(Entity drone, ServerPlayer pilot, LivingEntity target,
                     Vec3 relativeVelocity, double closingSpeed, Vec3 normal, Vec3 framePoint,
                     Optional<AccessorySlot> slot, Optional<Identifier> accessory,
                     float baseDamage, float knockback) {
        // Every reference argument is required, so a hit cannot be built without a pilot.
        this.drone = Objects.requireNonNull(drone, "drone");
        this.pilot = Objects.requireNonNull(pilot, "pilot");
        this.target = Objects.requireNonNull(target, "target");
        this.relativeVelocity = Objects.requireNonNull(relativeVelocity, "relativeVelocity");
        this.closingSpeed = closingSpeed;
        this.normal = Objects.requireNonNull(normal, "normal");
        this.framePoint = Objects.requireNonNull(framePoint, "framePoint");
        // Pass Optional.empty(), never null, when no accessory is involved.
        this.slot = Objects.requireNonNull(slot, "slot");
        this.accessory = Objects.requireNonNull(accessory, "accessory");
        this.baseDamage = baseDamage;
        this.damage = baseDamage;
        this.knockback = knockback;
    }

    /** The drone entity that hit the target. */
    public Entity drone() {
        return drone;
    }

    /** The pilot of the drone. */
    public ServerPlayer pilot() {
        return pilot;
    }

    /** The entity that was hit. */
    public LivingEntity target() {
        return target;
    }

    /** Relative velocity between drone and target. */
    public Vec3 relativeVelocity() {
        return relativeVelocity;
    }

    /** Closing speed of the collision. */
    public double closingSpeed() {
        return closingSpeed;
    }

    /** Collision normal. */
    public Vec3 normal() {
        return normal;
    }

    /** Hit point in drone-frame coordinates. */
    public Vec3 framePoint() {
        return framePoint;
    }

    /** The accessory slot involved in the hit, or empty. */
    public Optional<AccessorySlot> slot() {
        return slot;
    }

    /** The accessory involved in the hit, or empty. */
    public Optional<Identifier> accessory() {
        return accessory;
    }

    /** Impact damage before adjustments. */
    public float baseDamage() {
        return baseDamage;
    }

    /** Currently planned damage (clamped against {@link #MAX_DAMAGE}). */
    public float damage() {
        return damage;
    }

    /** Currently planned knockback (clamped against {@link #MAX_KNOCKBACK}). */
    public float knockback() {
        return knockback;
    }

    /** Sets the damage, clamped against {@code 0..MAX_DAMAGE}. */
    public void setDamage(float value) {
        if (Float.isFinite(value)) {
            // Clamped into range, e.g. 55 becomes 40 and -3 becomes 0; NaN and infinities leave
            // the damage unchanged.
            damage = Math.max(0f, Math.min(MAX_DAMAGE, value));
        }
    }

    /** Adds to the damage, clamped against {@code 0..MAX_DAMAGE}. */
    public void addDamage(float value) {
        // Adds to the current, already clamped value, e.g. 38 plus 5 gives 40. A non-finite addend
        // makes the sum non-finite, so setDamage ignores it.
        setDamage(damage + value);
    }

    /** Sets the knockback, clamped against {@code 0..MAX_KNOCKBACK}. */
    public void setKnockback(float value) {
        if (Float.isFinite(value)) {
            // Same clamping as damage: 5 becomes 3 and negatives become 0; non-finite values are
            // ignored.
            knockback = Math.max(0f, Math.min(MAX_KNOCKBACK, value));
        }
    }
}
