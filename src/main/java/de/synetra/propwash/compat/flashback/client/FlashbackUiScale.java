package de.synetra.propwash.compat.flashback.client;

import com.mojang.blaze3d.platform.Window;

import de.synetra.propwash.video.record.path.FlashbackBudget;

import net.minecraft.client.Minecraft;

import org.lwjgl.sdl.SDLVideo;

/**
 * Schätzt den Maßstab von Flashbacks Editoroberfläche aus dem Minecraft-Fenster und dem Editor-Zoom.
 */
public final class FlashbackUiScale {

    private FlashbackUiScale() {}

    /**
     * Anzeigeskalierung des Monitors geteilt durch die Pixeldichte des Fensters, quantisiert; 1, wenn
     * sie nicht lesbar ist.
     */
    public static float contentScale(Minecraft minecraft) {
        try {
            Window window = minecraft.getWindow();
            long handle = window.handle();
            // A zero handle means no native window yet, so the scale stays 1.
            if (handle == 0L) return 1.0F;
            float display = SDLVideo.SDL_GetWindowDisplayScale(handle);
            float density = window.getPixelDensity();
            // A non-positive display scale falls through to 1, and a non-positive density counts
            // as 1. For example, display 2.0 over density 2.0 gives 1.0 before quantizing.
            if (display > 0.0F) {
                return FlashbackBudget.quantize(display / (density > 0.0F ? density : 1.0F));
            }
        } catch (RuntimeException | LinkageError ignored) {
            // Ohne SDL gilt Maßstab 1.
        }
        return 1.0F;
    }

    /** Inhaltsmaßstab mal Editor-Zoom, der Zoom auf 0,25 bis 4 begrenzt. */
    public static float estimate(Minecraft minecraft) {
        // The zoom is quantized before clamping, so it always ends up between 0.25 and 4. Content
        // scale 1.5 with zoom 2 gives 3.
        float zoom = Math.max(0.25F, Math.min(4.0F, FlashbackBudget.quantize(FlashbackBridge.editorZoom())));
        return contentScale(minecraft) * zoom;
    }

    /** Der für das Keyframe-Budget angenommene Maßstab. */
    public static float budgetScale(Minecraft minecraft) {
        return FlashbackBudget.assumedScale(estimate(minecraft));
    }
}
