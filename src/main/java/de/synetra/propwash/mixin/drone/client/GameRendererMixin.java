/*
 * Hooks the game renderer for the drone's first-person view. getProjectionMatrix has its
 * near-plane constant routed through the eye guard, and renderLevel hands the projection it
 * fetches to FpvPropPass. At the end of that same renderLevel call, the prop pass draws using the
 * camera state and feature dispatcher shadowed from the renderer, so it works with the projection
 * captured earlier in the call. After the player state and the lightmap state are extracted, each
 * is cleared of pilot effects, but only while FpvView reports active.
 */
package de.synetra.propwash.mixin.drone.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.pipeline.RenderTarget;

import de.synetra.propwash.drone.client.FpvEyeGuard;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.render.FpvPropPass;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    /**
     * The shadowed render states are filled by the renderer and only read or cleared here; the
     * prop pass takes its camera state from this level state.
     */
    @Shadow
    @Final
    private LevelRenderState levelRenderState;

    /**
     * Filled by extractPlayerState and cleared in place afterwards while FPV is active.
     */
    @Shadow
    @Final
    private PlayerRenderState playerRenderState;

    /**
     * Filled by extractLightmap and cleared in place afterwards while FPV is active.
     */
    @Shadow
    @Final
    private LightmapRenderState lightmapRenderState;

    /**
     * Handed to the prop pass together with the camera state.
     */
    @Shadow
    @Final
    private FeatureRenderDispatcher featureRenderDispatcher;

    // The FPV eye guard may pull the near plane in, so blocks right at the lens are not cut open.
    @ModifyConstant(method = "getProjectionMatrix", constant = @Constant(floatValue = 0.05F))
    private float propwash$fpvNearPlane(float vanillaNear) {
        // Only the literal 0.05F in getProjectionMatrix is replaced; the guard receives the
        // vanilla value and returns the near distance to use.
        return FpvEyeGuard.INSTANCE.near(vanillaNear);
    }

    // The FPV props are drawn later with the level's own projection.
    @ModifyExpressionValue(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;getProjectionMatrix(F)Lorg/joml/Matrix4f;"))
    private Matrix4f propwash$captureLevelProjection(Matrix4f projection) {
        // The matrix is stored and returned unchanged, so the level itself still renders with the
        // vanilla projection.
        FpvPropPass.captureProjection(projection);
        return projection;
    }

    // The FPV props get their own pass after the level.
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void propwash$fpvProps(DeltaTracker deltaTracker, CallbackInfo ci) {
        // The main target and its depth view are handed over after the level has drawn into them.
        RenderTarget target = Minecraft.getInstance().getMainRenderTarget();
        FpvPropPass.render(levelRenderState.cameraRenderState, featureRenderDispatcher, target, target.getDepthTextureView());
    }

    // The drone camera sees none of the pilot body's overlays, distortions or light effects.
    @Inject(method = "extractPlayerState", at = @At("TAIL"))
    private void propwash$clearPilotScreenEffects(CallbackInfo ci) {
        // Outside FPV the extracted state is left exactly as vanilla filled it.
        if (FpvView.active()) {
            FpvView.clearPilotScreenEffects(playerRenderState);
        }
    }

    /**
     * Runs at TAIL, so it clears what extractLightmap has just written.
     */
    @Inject(method = "extractLightmap", at = @At("TAIL"))
    private void propwash$clearPilotLightEffects(CallbackInfo ci) {
        if (FpvView.active()) {
            FpvView.clearPilotLightEffects(lightmapRenderState);
        }
    }
}
