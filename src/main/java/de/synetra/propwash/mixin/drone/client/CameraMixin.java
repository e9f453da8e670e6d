/*
 * Puts the drone camera's pose in place of the player's once vanilla setup has placed the camera.
 * FpvView.cameraPose fills the shared eye vector and writes the rotation in place; when it reports
 * no FPV pose, the eye guard is told to go idle and vanilla's camera stays. Otherwise forwards is
 * rebuilt from the new rotation, FpvEyeGuard gets the eye together with the displayed body, and
 * the position is set last from the eye. The three static scratch objects are reused on every call
 * rather than allocated.
 */
package de.synetra.propwash.mixin.drone.client;

import com.mojang.blaze3d.platform.Window;

import de.synetra.propwash.drone.client.FpvEyeGuard;
import de.synetra.propwash.drone.client.FpvView;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {
    @Shadow
    private Vec3 position;

    @Shadow
    @Final
    private Quaternionf rotation;

    @Shadow
    @Final
    private Vector3f forwards;

    @Shadow
    public abstract float getFov();

    @Unique
    private static final Vector3d propwash$eye = new Vector3d();

    @Unique
    private static final Vector3d propwash$body = new Vector3d();

    @Unique
    private static final Quaternionf propwash$bodyRotation = new Quaternionf();

    // In FPV the view is the drone camera's: its pose replaces the player's, and the eye is kept
    // out of the blocks around it.
    @Inject(method = "setup", at = @At("RETURN"))
    private void propwash$fpvPose(Entity entity, float partialTick, CallbackInfo ci) {
        if (!FpvView.cameraPose(propwash$eye, rotation)) {
            FpvEyeGuard.INSTANCE.idle();
            return;
        }
        // Vanilla built forwards from the player's rotation; it must follow the drone rotation
        // before FpvEyeGuard.apply reads it. Local -Z is the view direction.
        forwards.set(0.0F, 0.0F, -1.0F).rotate(rotation);
        Minecraft minecraft = Minecraft.getInstance();
        // The guard runs only with a loaded level and a displayed body; without them the eye from
        // cameraPose is used as is.
        if (minecraft.level != null && FpvView.displayedBody(propwash$body, propwash$bodyRotation)) {
            Window window = minecraft.getWindow();
            // Up is local +Y and left is local -X, both turned by the rotation; the aspect is
            // window width over height, e.g. 1920 by 1080 gives about 1.78.
            FpvEyeGuard.INSTANCE.apply(minecraft.level, propwash$eye, propwash$body, forwards,
                    new Vector3f(0.0F, 1.0F, 0.0F).rotate(rotation), new Vector3f(-1.0F, 0.0F, 0.0F).rotate(rotation),
                    getFov(), (float) window.getWidth() / (float) window.getHeight());
        }
        // Read from the eye vector after apply has been given it, so the final position is
        // whatever the eye holds then.
        position = new Vec3(propwash$eye.x, propwash$eye.y, propwash$eye.z);
    }
}
