// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** The view position and rotation, set from the entity the player looks through. */
public class Camera {
    private boolean initialized;
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private float fov = 70.0F;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, -1.0F);

    public void setup(Entity entity, float partialTick) {
        this.entity = entity;
        this.initialized = entity != null;
        if (entity != null) {
            // The view always sits at the entity's eye, for every camera type; the game's camera
            // moves back from the entity in third person, which this stub never does.
            this.position = entity.getEyePosition(partialTick);
            setRotation(entity.getYRot(), entity.getXRot());
        }
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.rotation.rotationYXZ((float) Math.PI - yRot * ((float) Math.PI / 180F),
                -xRot * ((float) Math.PI / 180F), 0.0F);
        this.forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Entity entity() {
        return entity;
    }

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public Vector3fc forwardVector() {
        return forwards;
    }

    public float xRot() {
        return xRot;
    }

    public float yRot() {
        return yRot;
    }

    public float getFov() {
        return fov;
    }

    public void setFov(float fov) {
        this.fov = fov;
    }
}
