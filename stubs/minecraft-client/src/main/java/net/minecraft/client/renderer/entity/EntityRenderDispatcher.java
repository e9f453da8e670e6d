// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.jspecify.annotations.Nullable;

/** Finds the renderer of an entity or render state and hands submissions to it. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private @Nullable AvatarRenderer playerRenderer;

    public void setRenderers(Map<EntityType<?>, EntityRenderer<?, ?>> renderers) {
        this.renderers.clear();
        this.renderers.putAll(renderers);
    }

    public void setPlayerRenderer(AvatarRenderer playerRenderer) {
        this.playerRenderer = playerRenderer;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> @Nullable EntityRenderer<? super T, ?> getRenderer(T entity) {
        // Every client player gets the single renderer given to setPlayerRenderer, which is null
        // until it is set; the game keeps one player renderer per skin model (wide or slim) and
        // picks by the player's skin.
        if (entity instanceof AbstractClientPlayer) {
            return (EntityRenderer<? super T, ?>) (EntityRenderer<?, ?>) playerRenderer;
        }
        return (EntityRenderer<? super T, ?>) renderers.get(entity.getType());
    }

    @SuppressWarnings("unchecked")
    public <S extends EntityRenderState> @Nullable EntityRenderer<?, ? super S> getRenderer(S state) {
        if (state instanceof AvatarRenderState) {
            return (EntityRenderer<?, ? super S>) playerRenderer;
        }
        return state.entityType == null ? null : (EntityRenderer<?, ? super S>) renderers.get(state.entityType);
    }

    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                     PoseStack poseStack, SubmitNodeCollector collector) {
        EntityRenderer<?, ? super S> renderer = getRenderer(state);
        if (renderer == null) {
            return;
        }
        // This stub only translates and hands off to the renderer; the game's dispatcher also adds
        // the renderer's render offset and submits fire and the shadow, which are left out here.
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }
}
