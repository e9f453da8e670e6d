// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Camera;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.jspecify.annotations.Nullable;

/** Owns the main camera, the lighting setup, the first-person hands renderer and the frame's render states; renders nothing. */
public class GameRenderer implements AutoCloseable {
    private final Camera mainCamera = new Camera();
    private final Lighting lighting = new Lighting();
    private final FirstPersonHandsAndItemsRenderer handsRenderer = new FirstPersonHandsAndItemsRenderer();
    private final ItemModelResolver itemModelResolver;
    private final LevelRenderState levelRenderState = new LevelRenderState();
    private final PlayerRenderState playerRenderState = new PlayerRenderState();
    private final LightmapRenderState lightmapRenderState = new LightmapRenderState();
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();
    private final List<CustomGeometry> customGeometry = new ArrayList<>();

    public GameRenderer(ItemModelResolver itemModelResolver) {
        this.itemModelResolver = itemModelResolver;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public Lighting lighting() {
        return lighting;
    }

    public FirstPersonHandsAndItemsRenderer handsRenderer() {
        return handsRenderer;
    }

    public ItemModelResolver itemModelResolver() {
        return itemModelResolver;
    }

    /** What the last frame submitted. */
    public SubmitNodeStorage submitNodeStorage() {
        return submitNodeStorage;
    }

    public PlayerRenderState playerRenderState() {
        return playerRenderState;
    }

    /** Adds geometry submitted each frame after the entities, before the gizmos (where the loaders fire their level render event). */
    public void addCustomGeometry(CustomGeometry geometry) {
        customGeometry.add(geometry);
    }

    /** One frame: the level while there is one, then the GUI; nothing is drawn. */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            renderLevel(deltaTracker);
        }
        minecraft.extractGui();
    }

    /**
     * Places the camera on the camera entity, works out the level's projection and fills the
     * frame's render states: lightmap, camera, the visible entities and the local player; then
     * submits each entity state through its renderer, then the custom geometry.
     */
    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.setup(minecraft.getCameraEntity(), partialTick);
        Matrix4f projection = getProjectionMatrix(mainCamera.getFov());
        extractLightmap();
        CameraRenderState camera = levelRenderState.cameraRenderState;
        camera.initialized = mainCamera.isInitialized();
        camera.pos = mainCamera.position();
        camera.orientation = new Quaternionf(mainCamera.rotation());
        camera.projectionMatrix.set(projection);
        camera.viewRotationMatrix.rotation(new Quaternionf(camera.orientation).conjugate());
        levelRenderState.gameTime = minecraft.level.getGameTime();
        levelRenderState.partialTick = partialTick;
        Frustum frustum = new Frustum(camera.viewRotationMatrix, projection);
        frustum.prepare(camera.pos.x, camera.pos.y, camera.pos.z);
        levelRenderState.entityRenderStates.clear();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            extractEntity(entity, frustum, camera.pos, partialTick);
        }
        extractPlayerState(minecraft.player, partialTick);
        submitNodeStorage.clear();
        for (EntityRenderState state : levelRenderState.entityRenderStates) {
            minecraft.getEntityRenderDispatcher().submit(state, camera, state.x - camera.pos.x, state.y - camera.pos.y,
                    state.z - camera.pos.z, new PoseStack(), submitNodeStorage);
        }
        for (CustomGeometry geometry : customGeometry) {
            geometry.submit(submitNodeStorage, new PoseStack(), levelRenderState);
        }
    }

    private <T extends Entity> void extractEntity(T entity, Frustum frustum, Vec3 cam, float partialTick) {
        EntityRenderer<? super T, ?> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity);
        if (renderer != null && renderer.shouldRender(entity, frustum, cam.x, cam.y, cam.z, partialTick)) {
            levelRenderState.entityRenderStates.add(renderer.createRenderState(entity, partialTick));
        }
    }

    /** The lightmap inputs: full block and sky light, brightness from the gamma option. */
    private void extractLightmap() {
        // These are fixed in this stub, unlike the game, which works them out each frame from the
        // level's sky darkness, the player's effects and the settings.
        lightmapRenderState.needsUpdate = true;
        lightmapRenderState.blockFactor = 1.0F;
        lightmapRenderState.skyFactor = 1.0F;
        lightmapRenderState.brightness = Minecraft.getInstance().options.gamma().get().floatValue();
    }

    /** The local player for the first-person hands and the screen effects. */
    private void extractPlayerState(@Nullable LocalPlayer player, float partialTick) {
        if (player == null) {
            playerRenderState.avatarRenderState = null;
            return;
        }
        EntityRenderer<? super LocalPlayer, ?> renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
        playerRenderState.avatarRenderState = renderer == null ? null : (AvatarRenderState) renderer.createRenderState(player, partialTick);
        playerRenderState.isEyeInWater = player.isUnderWater();
        playerRenderState.isUnderWater = player.isUnderWater();
        playerRenderState.isOnFire = player.isOnFire();
    }

    public Matrix4f getProjectionMatrix(float fov) {
        Window window = Minecraft.getInstance().getWindow();
        // The near and far planes are fixed at 0.05 and 1024 in this stub, unlike the game, whose
        // far plane follows the render distance.
        return new Matrix4f().perspective(fov * ((float) Math.PI / 180F),
                (float) window.getWidth() / (float) window.getHeight(), 0.05F, 1024.0F);
    }

    @Override
    public void close() {
    }

    @FunctionalInterface
    public interface CustomGeometry {
        void submit(SubmitNodeCollector collector, PoseStack poseStack, LevelRenderState levelRenderState);
    }
}
