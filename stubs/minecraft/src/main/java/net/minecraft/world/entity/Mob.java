// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;

/** A living entity driven by its own AI (no AI is simulated here). */
public abstract class Mob extends LivingEntity {
    private final Sensing sensing;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.sensing = new Sensing(this);
    }

    public Sensing getSensing() {
        return sensing;
    }
}
