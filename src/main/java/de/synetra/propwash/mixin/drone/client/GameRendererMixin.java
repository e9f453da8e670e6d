package de.synetra.propwash.mixin.drone.client;

import de.synetra.propwash.drone.client.FpvEyeGuard;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    // The FPV eye guard may pull the near plane in, so blocks right at the lens are not cut open.
    @ModifyConstant(method = "getProjectionMatrix", constant = @Constant(floatValue = 0.05F))
    private float propwash$fpvNearPlane(float vanillaNear) {
        return FpvEyeGuard.INSTANCE.near(vanillaNear);
    }
}
