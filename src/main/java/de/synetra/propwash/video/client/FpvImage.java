package de.synetra.propwash.video.client;

import com.mojang.blaze3d.platform.Window;

import de.synetra.propwash.build.VideoSystem;
import de.synetra.propwash.build.VideoType;
import de.synetra.propwash.content.ContentIds;
import de.synetra.propwash.drone.client.FpvView;
import de.synetra.propwash.ui.client.DroneContext;
import de.synetra.propwash.video.ImageArea;
import de.synetra.propwash.video.ImageFormat;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * Image layout state and queries at the client boundary: the configured format, the effective transmitter and the
 * resulting image area. The {@code draft} allows a live preview from the settings screen without saving.
 */
public final class FpvImage {
    /** Live preview from the settings screen, {@code null} means no preview. */
    private static volatile @Nullable ImageFormat draft;

    private FpvImage() {}

    /** The persisted choice exactly as configured. */
    public static ImageFormat setting() {
        return VideoSettings.get().imageFormat;
    }

    /** Whether the FPV view is active. */
    public static boolean active() {
        return FpvView.active();
    }

    /** The effective layout, {@link ImageFormat#AUTO} resolved against the effective transmitter. */
    public static ImageFormat format() {
        return setting().resolve(transmitter());
    }

    /** The video system of the current stream, falling back to the live camera's system. */
    public static @Nullable VideoSystem transmitter() {
        VideoState state = VideoState.INSTANCE;
        VideoSystem system = state.system();
        // The stream's own system takes precedence over the live camera.
        if (system != null) return system;
        VideoType camera = state.camera();
        return camera == null ? null : camera.system;
    }

    /** The image rectangle within the game window. */
    public static ImageArea area() {
        Window window = Minecraft.getInstance().getWindow();
        return area(window.getWidth(), window.getHeight());
    }

    /**
     * The image rectangle of an explicit image size, for code that draws into its own texture instead of the game window.
     */
    public static ImageArea area(int width, int height) {
        // Without an active FPV view the layout format is ignored and the full size is used.
        return active() ? ImageArea.of(format(), width, height) : ImageArea.full(width, height);
    }

    /**
     * The edited layout for the settings screen, {@link ImageFormat#AUTO} resolved against the transmitter that would carry the
     * picture: the live transmitter while active, otherwise the video system the context offers.
     */
    public static ImageFormat editorFormat() {
        // The volatile field is read once, so the null check and the result use the same value.
        ImageFormat chosen = draft;
        if (chosen == null) chosen = setting();
        // Only AUTO needs a transmitter to resolve. Any explicit choice is returned unchanged.
        if (chosen != ImageFormat.AUTO) return chosen;
        return chosen.resolve(active() ? transmitter() : contextSystem());
    }

    /** The effective layout as if data came in through {@code transmitter}. */
    public static ImageFormat formatFor(@Nullable VideoSystem transmitter) {
        return setting().resolve(transmitter);
    }

    /** Sets (or clears with {@code null}) the settings preview. */
    public static void draft(@Nullable ImageFormat format) {
        draft = format;
    }

    /** The video system that would carry the picture: the live camera, the drone in context, or the worn goggles. */
    public static @Nullable VideoSystem contextSystem() {
        Minecraft minecraft = Minecraft.getInstance();
        // Order of preference: live camera, then the drone in context, then the worn goggles. Null
        // when none applies.
        VideoType live = VideoState.INSTANCE.camera();
        if (live != null) return live.system;
        DroneContext context = DroneContext.resolve(minecraft);
        if (context.hasDrone()) return context.build().video().system;
        return minecraft.player == null
                ? null
                : ContentIds.wornGogglesSystem(minecraft.player).orElse(null);
    }

    /** GUI scale of the game window, at least 1. */
    public static float guiScale() {
        // Never below 1, so callers can divide by it.
        return Math.max(1, Minecraft.getInstance().getWindow().getGuiScale());
    }
}
