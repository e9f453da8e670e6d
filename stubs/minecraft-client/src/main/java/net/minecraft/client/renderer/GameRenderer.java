// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.item.ItemModelResolver;
import org.joml.Matrix4f;

/** Owns the main camera, the lighting setup and the first-person hands renderer; renders nothing. */
public class GameRenderer implements AutoCloseable {
    private final Camera mainCamera = new Camera();
    private final Lighting lighting = new Lighting();
    private final FirstPersonHandsAndItemsRenderer handsRenderer = new FirstPersonHandsAndItemsRenderer();
    private final ItemModelResolver itemModelResolver;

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

    /** One frame: the level while there is one, then the GUI; nothing is drawn. */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null) {
            renderLevel(deltaTracker);
        }
        minecraft.extractGui();
    }

    /** Places the camera on the camera entity and works out the level's projection. */
    public void renderLevel(DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        mainCamera.setup(minecraft.getCameraEntity(), deltaTracker.getGameTimeDeltaPartialTick(true));
        getProjectionMatrix(mainCamera.getFov());
    }

    public Matrix4f getProjectionMatrix(float fov) {
        Window window = Minecraft.getInstance().getWindow();
        return new Matrix4f().perspective(fov * ((float) Math.PI / 180F),
                (float) window.getWidth() / (float) window.getHeight(), 0.05F, 1024.0F);
    }

    @Override
    public void close() {
    }
}
