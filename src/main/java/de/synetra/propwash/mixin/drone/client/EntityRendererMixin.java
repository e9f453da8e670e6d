/*
 * Hides an entity when FpvView.hidesBody says so for the camera position, by combining that check
 * with vanilla's visibility result. An entity vanilla already culls stays hidden, and then the &&
 * short-circuits, so FpvView is not asked at all.
 */
package de.synetra.propwash.mixin.drone.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import de.synetra.propwash.drone.client.FpvView;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(EntityRenderer.class)
public abstract class EntityRendererMixin {
    // In FPV the pilot's own body is not drawn in front of the drone camera.
    @ModifyReturnValue(method = "shouldRender", at = @At("RETURN"))
    private boolean propwash$hidePilotBody(boolean visible, Entity entity, Frustum culler,
            double camX, double camY, double camZ, float partialTicks) {
        return visible && !FpvView.hidesBody(entity, camX, camY, camZ);
    }
}
