package de.synetra.propwash.api.event;

import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

/**
 * Damage of a drone entity about to be dealt. Cancellable and adjustable.
 */
public final class DroneDamage {

    private final Entity drone;
    private final ServerLevel level;
    private final DamageSource source;
    private final float originalAmount;

    private float amount;
    private boolean cancelled;

    public DroneDamage(Entity drone, ServerLevel level, DamageSource source, float amount) {
        this.drone = Objects.requireNonNull(drone, "drone");
        this.level = Objects.requireNonNull(level, "level");
        this.source = Objects.requireNonNull(source, "source");
        // Kept unchanged, so listeners can compare against the amount first passed in even after
        // setAmount.
        this.originalAmount = amount;
        this.amount = amount;
    }

    public Entity drone() {
        return drone;
    }

    public ServerLevel level() {
        return level;
    }

    public DamageSource source() {
        return source;
    }

    /** Damage amount as originally passed in. */
    public float originalAmount() {
        return originalAmount;
    }

    /** Currently planned damage amount. */
    public float amount() {
        return amount;
    }

    /** Sets the damage amount; negative values are clamped to 0, non-finite values are ignored. */
    public void setAmount(float value) {
        // NaN and infinities leave the current amount unchanged.
        if (Float.isFinite(value)) {
            // Clamped from below only; unlike EntityHit, there is no upper limit.
            amount = Math.max(0f, value);
        }
    }

    public boolean cancelled() {
        return cancelled;
    }

    /** Marks the damage as cancelled. */
    public void cancel() {
        // One-way: nothing here resets the flag, so later listeners can see a cancellation but
        // cannot undo it.
        cancelled = true;
    }
}
