// Stand-in for the game (Minecraft), written from the mod's calls: plain entities and physics, no rendering.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Blends an entity from its current pose towards a pose sent by the other side over some ticks. */
public class InterpolationHandler {
    private final Entity entity;
    private final int steps;
    private int remaining;
    private Vec3 targetPos = Vec3.ZERO;
    private float targetYRot;
    private float targetXRot;

    public InterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = Math.max(1, steps);
    }

    public InterpolationHandler(Entity entity) {
        this(entity, 3);
    }

    public Vec3 position() {
        return targetPos;
    }

    public float yRot() {
        return targetYRot;
    }

    public float xRot() {
        return targetXRot;
    }

    public void interpolateTo(Vec3 pos, float yRot, float xRot) {
        targetPos = pos;
        targetYRot = yRot;
        targetXRot = xRot;
        remaining = steps;
    }

    /** One tick towards the target; does nothing when no interpolation runs. */
    public void interpolate() {
        if (remaining <= 0) {
            return;
        }
        double t = 1.0 / remaining;
        Vec3 pos = entity.position().lerp(targetPos, t);
        float yRotDelta = ((targetYRot - entity.getYRot()) % 360.0f + 540.0f) % 360.0f - 180.0f;
        entity.setPos(pos);
        entity.setYRot(entity.getYRot() + (float) (yRotDelta * t));
        entity.setXRot(entity.getXRot() + (float) ((targetXRot - entity.getXRot()) * t));
        remaining--;
    }

    public void cancel() {
        remaining = 0;
    }
}
