package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.synetra.propwash.Constants;
import de.synetra.propwash.compat.flashback.client.ReplayView;
import de.synetra.propwash.compat.iris.client.IrisCompat;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.drone.client.PilotSession;
import de.synetra.propwash.video.client.SpectateSession;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Draws quadcopters. In the normal pass the drone the local player flies or spectates in FPV draws
 * only its props. In the shadow pass it can still be drawn as a body.
 */
public class QuadcopterRenderer extends EntityRenderer<QuadcopterEntity, DroneRenderState> {

    /// Stärke des Schlagschattens.
    public static final float SHADOW_STRENGTH = 0.55f;

    /// Zählt, wie oft die eigene FPV-Drohne im Schattendurchlauf als Körper gezeichnet wurde.
    private static int fpvShadowBodies;

    private final ItemModelResolver itemModelResolver;

    public QuadcopterRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemModelResolver = context.getItemModelResolver();
        this.shadowRadius = 0.3f;
        this.shadowStrength = SHADOW_STRENGTH;
        // Render-Ressourcen direkt beim Anlegen des Renderers laden
        try {
            // A loading failure is logged, not thrown, so the renderer is still created.
            DroneRenderResources.INSTANCE.onResourceManagerReload(context.getResourceManager());
        } catch (RuntimeException e) {
            Constants.LOG.error("Drohnen-Renderer: Laden der Render-Ressourcen fehlgeschlagen", e);
        }
    }

    @Override
    public DroneRenderState createRenderState() {
        return new DroneRenderState();
    }

    @Override
    public boolean shouldRender(QuadcopterEntity entity, Frustum culler, double camX, double camY, double camZ, float partialTicks) {
        // In the shadow pass the own FPV drone returns true before the replay, distance and
        // frustum checks, so it still casts a shadow when it would otherwise be culled.
        if (IrisCompat.renderingShadowPass()) {
            // Schatten abgeschaltet: im Schattendurchlauf nichts zeichnen.
            if (!DroneRenderConfig.get().shadow) return false;
            // Die eigene FPV-Drohne wirft weiterhin ihren Schatten.
            if (isOwnFpvDrone(entity)) return true;
        } else if (isOwnFpvDrone(entity)) {
            // Outside the shadow pass the own FPV drone depends only on FpvProps.enabled(). No
            // replay, distance or frustum test applies to it.
            return FpvProps.enabled();
        }
        // Im Replay ausgeblendete Drohnen nicht zeichnen.
        if (ReplayView.hides(entity, camX, camY, camZ,
                Minecraft.getInstance().gameRenderer.mainCamera().forwardVector())) return false;
        // Hard distance gate: the configured render distance, scaled by the entity-distance multiplier.
        double dx = entity.getX() - camX;
        double dy = entity.getY() - camY;
        double dz = entity.getZ() - camZ;
        double maxRange = DroneRenderConfig.get().renderDistance * Entity.getViewScale();
        // Comparing squared distances avoids a square root. For example, render distance 64 with
        // view scale 1 hides drones beyond 64 blocks.
        if (dx * dx + dy * dy + dz * dz > maxRange * maxRange) return false;

        AABB box = getBoundingBoxForCulling(entity, partialTicks).inflate(0.5);
        // A NaN or zero-size box is not frustum-tested, and the drone is drawn.
        if (box.hasNaN() || box.getSize() == 0.0) return true;
        return culler.isVisible(box);
    }

    /// Ob diese Drohne gerade selbst per FPV geflogen oder per FPV zugeschaut wird.
    public static boolean isOwnFpvDrone(QuadcopterEntity entity) {
        PilotSession session = PilotSession.INSTANCE;
        return (session.isFpv() && session.drone() == entity)
                || (FpvView.spectating() && SpectateSession.INSTANCE.drone() == entity);
    }

    @Override
    protected AABB getBoundingBoxForCulling(QuadcopterEntity entity, float partialTicks) {
        // Um den geschätzten Sichtradius vergrößern, damit der Frustum-Test große Drohnen
        // nicht am Bildrand verwirft
        AABB box = super.getBoundingBoxForCulling(entity, partialTicks);
        float radius = DroneVisuals.estimatedRadiusBlocks(entity.build());
        return box.inflate(radius, radius, radius);
    }

    @Override
    public void extractRenderState(QuadcopterEntity entity, DroneRenderState state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // Drone geometry after vanilla's extraction, so it can't be overwritten.
        DroneVisuals.fillFromEntity(state, entity, partialTicks);
        // The fields below are reset on every extraction so nothing from an earlier extraction
        // into this state carries over.
        boolean own = isOwnFpvDrone(entity);
        state.shadowPass = IrisCompat.renderingShadowPass();
        state.hidden = own;
        state.fpvGeometry = null;
        state.fpvGuards = FpvGuardMesh.EMPTY;

        // Im Schattendurchlauf wird die eigene FPV-Drohne an ihrer angezeigten Pose als Körper gezeichnet.
        if (own && state.shadowPass && DroneVisuals.placeAtDisplayedPose(state, entity)) {
            // If no displayed pose can be placed, the drone stays hidden and is not counted.
            state.hidden = false;
            fpvShadowBodies++;
        }
        // Cargo is rendered with the drone; a hidden drone shows none.
        ItemStack cargo = entity.cargoDisplay();
        // A hidden drone never shows cargo. The cargo state is cleared so no earlier item is
        // drawn.
        state.hasCargo = !cargo.isEmpty() && !state.hidden;
        if (state.hasCargo) {
            itemModelResolver.updateForNonLiving(state.cargo, cargo, ItemDisplayContext.GROUND, entity);
        } else {
            state.cargo.clear();
        }
        if (own) {
            // The own FPV drone needs no name tag, shadow, leash or fire.
            state.nameTag = null;
            // This also applies when the own drone is drawn as a body in the shadow pass.
            state.shadowPieces.clear();
            state.leashStates = null;
            state.displayFireAnimation = false;
        }
        // Versteckte eigene Drohne: nur die FPV-Props vorbereiten.
        if (state.hidden) {
            // Prepared only when hidden, because submit draws FPV props only for hidden drones.
            FpvProps.prepare(state, entity);
        }
    }

    /// Wie oft die eigene FPV-Drohne bisher im Schattendurchlauf als Körper gezeichnet wurde.
    public static int fpvShadowBodies() {
        return fpvShadowBodies;
    }

    /// Schlagschatten der Drohne skaliert mit ihrer sichtbaren Größe.
    @Override
    protected float getShadowRadius(DroneRenderState state) {
        // With shadows disabled or the drone hidden, the radius is 0 and no shadow is drawn.
        if (!DroneRenderConfig.get().shadow || state.hidden) return 0f;
        // 0.75 of the visual radius, kept within 0.12 to 0.7. For example, 0.4 gives 0.3, 2.0
        // gives 0.7 and 0.1 gives 0.12.
        return Math.max(0.12f, Math.min(0.7f, state.visualRadius * 0.75f));
    }

    @Override
    public void submit(DroneRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera) {
        // The own FPV drone only draws its props, unless the prop pass already took them.
        if (state.hidden) {
            // When FpvPropPass.take claims the props, they are not submitted here a second time. A
            // hidden drone never reaches super.submit, so nothing else of it is drawn.
            if (!FpvPropPass.take(state)) {
                FpvProps.submit(state, poseStack, submitNodeCollector, camera);
            }
            return;
        }
        DroneVisuals.submit(state, poseStack, submitNodeCollector);
        super.submit(state, poseStack, submitNodeCollector, camera);
    }
}
