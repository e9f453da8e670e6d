// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;
import org.lwjgl.sdl.SDLEvents;
import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.sdl.SDL_Event;

/**
 * Takes platform events off SDL's queue once per frame and hands the mouse's motion and wheel to
 * the mouse handler, with the SDL window they belong to.
 */
public class SDLEventHandler {
    /** The one event SDL's queue is read into, frame after frame. */
    private final SDL_Event polled = SDL_Event.malloc();

    public void pollEvents() {
        while (SDLEvents.SDL_PollEvent(polled)) {
            dispatch(polled);
        }
    }

    private void dispatch(SDL_Event event) {
        int type = event.type();
        if (type == SDLEvents.SDL_EVENT_MOUSE_MOTION) {
            handleMouseMotionEvent(event);
        } else if (type == SDLEvents.SDL_EVENT_MOUSE_WHEEL) {
            handleMouseWheelEvent(event);
        }
    }

    private void handleMouseMotionEvent(SDL_Event event) {
        Minecraft.getInstance().mouseHandler.onMove(SDLVideo.SDL_GetWindowFromID(event.motion().windowID()),
                event.motion().x(), event.motion().y());
    }

    private void handleMouseWheelEvent(SDL_Event event) {
        Minecraft.getInstance().mouseHandler.onScroll(SDLVideo.SDL_GetWindowFromID(event.wheel().windowID()),
                event.wheel().x(), event.wheel().y());
    }
}
