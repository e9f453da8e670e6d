// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package com.mojang.blaze3d.platform;

import org.jspecify.annotations.Nullable;
import org.lwjgl.sdl.SDLHints;
import org.lwjgl.sdl.SDLInit;
import org.lwjgl.sdl.SDLVideo;

/**
 * The game window: a size in pixels and a GUI scale. SDL starts as for the game's window, on its
 * windowless video driver, and the window is a hidden SDL window there: nothing is shown, but SDL
 * sends its events with the window's id.
 */
public final class Window {
    private final long handle;
    private final int width;
    private final int height;
    private int guiScale;
    private boolean focused = true;
    private final Monitor monitor = new Monitor(new VideoMode(1920, 1080, 60));

    public Window(int width, int height) {
        this.width = width;
        this.height = height;
        setGuiScale(calculateScale(0, false));
        SDLHints.SDL_SetHint(SDLHints.SDL_HINT_VIDEO_DRIVER, "dummy");
        SDLInit.SDL_Init(SDLInit.SDL_INIT_VIDEO | SDLInit.SDL_INIT_EVENTS);
        this.handle = SDLVideo.SDL_CreateWindow("Minecraft", width, height, SDLVideo.SDL_WINDOW_HIDDEN);
    }

    /** Shows the drawn frame; there is no screen to show it on. */
    public void updateDisplay() {
    }

    public long handle() {
        return handle;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    /** The largest scale that keeps at least 320x240 GUI pixels, capped at the requested one (0: no cap). */
    public int calculateScale(int requested, boolean forceUnicode) {
        int scale = 1;
        while (scale != requested && scale < width && scale < height
                && width / (scale + 1) >= 320 && height / (scale + 1) >= 240) {
            scale++;
        }
        return scale;
    }

    public void setGuiScale(int scale) {
        this.guiScale = Math.max(1, scale);
    }

    public int getGuiScale() {
        return guiScale;
    }

    public int getGuiScaledWidth() {
        return (width + guiScale - 1) / guiScale;
    }

    public int getGuiScaledHeight() {
        return (height + guiScale - 1) / guiScale;
    }

    public float getPixelDensity() {
        return 1.0F;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public @Nullable Monitor findBestMonitor() {
        return monitor;
    }
}
