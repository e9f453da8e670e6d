// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import org.jspecify.annotations.Nullable;

/** The in-game GUI: the HUD, the open screen, an overlay and the toasts. */
public class Gui {
    private final Minecraft minecraft;
    private final ToastManager toastManager;
    public final Hud hud = new Hud();
    private @Nullable Screen screen;
    private @Nullable Overlay overlay;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.toastManager = new ToastManager(minecraft);
    }

    public @Nullable Screen screen() {
        return screen;
    }

    /** Closes the open screen (removed()) and opens the new one at the GUI size (init()). */
    public void setScreen(@Nullable Screen newScreen) {
        Screen old = this.screen;
        if (old != null && newScreen != old) {
            old.removed();
        }
        this.screen = newScreen;
        if (newScreen != null) {
            newScreen.added();
            newScreen.init(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public @Nullable Overlay overlay() {
        return overlay;
    }

    public void setOverlay(@Nullable Overlay overlay) {
        this.overlay = overlay;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public void tick() {
        if (screen != null) {
            screen.tick();
        }
        toastManager.update();
    }

    /** Records one GUI frame: HUD layers (when a level is loaded), the screen, then toasts. */
    public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, int mouseX, int mouseY) {
        if (minecraft.level != null) {
            hud.extractRenderState(graphics, deltaTracker);
        }
        if (screen != null) {
            screen.extractRenderState(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        if (overlay != null) {
            overlay.extractRenderState(graphics, mouseX, mouseY, deltaTracker.getGameTimeDeltaPartialTick(false));
        }
        graphics.extractDeferredElements();
        graphics.nextStratum();
        toastManager.extractRenderState(graphics);
    }
}
