// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.platform.Lighting;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.item.ItemModelResolver;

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

    @Override
    public void close() {
    }
}
