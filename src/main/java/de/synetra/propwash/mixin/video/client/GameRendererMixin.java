package de.synetra.propwash.mixin.video.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.mojang.blaze3d.pipeline.RenderTarget;

import de.synetra.propwash.video.client.CleanFrameTap;
import de.synetra.propwash.video.client.HeadlightPass;
import de.synetra.propwash.video.client.VideoPass;
import de.synetra.propwash.video.client.record.ActionCamRecorder;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererMixin {
    // The headlight shader needs the level's projection to rebuild positions from depth.
    @ModifyExpressionValue(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;getProjectionMatrix(F)Lorg/joml/Matrix4f;"))
    private Matrix4f propwash$captureProjection(Matrix4f projection) {
        HeadlightPass.INSTANCE.captureProjection(projection);
        return projection;
    }

    // After the level, before the GUI: light the scene, hand the clean image to the tap and the
    // action cam, then put the video effect and lens on it.
    @Inject(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/GameRenderer;renderLevel(Lnet/minecraft/client/DeltaTracker;)V",
            shift = At.Shift.AFTER))
    private void propwash$afterLevel(DeltaTracker deltaTracker, boolean advanceGameTime, CallbackInfo ci) {
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        HeadlightPass.INSTANCE.apply(main);
        CleanFrameTap.offer(main);
        ActionCamRecorder.INSTANCE.onRenderedFrame(main);
        VideoPass.INSTANCE.apply(main);
    }
}
