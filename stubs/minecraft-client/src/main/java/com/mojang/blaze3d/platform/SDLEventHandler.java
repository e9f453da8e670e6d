// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package com.mojang.blaze3d.platform;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;
import org.lwjgl.sdl.SDLEvents;
import org.lwjgl.sdl.SDL_Event;

/**
 * Takes platform events off SDL's queue once per frame and hands them on. The stand-in has no SDL
 * window, so tests push mouse events with {@link #push}.
 */
public class SDLEventHandler {
    private final Deque<SDL_Event> queue = new ArrayDeque<>();
    private Consumer<SDL_Event> motionListener = e -> { };
    private Consumer<SDL_Event> wheelListener = e -> { };

    public void setMouseListeners(Consumer<SDL_Event> motion, Consumer<SDL_Event> wheel) {
        this.motionListener = motion;
        this.wheelListener = wheel;
    }

    public void push(SDL_Event event) {
        queue.add(event);
    }

    public void pollEvents() {
        SDL_Event event;
        while ((event = queue.poll()) != null) {
            dispatch(event);
        }
        try (SDL_Event polled = SDL_Event.malloc()) {
            while (SDLEvents.SDL_PollEvent(polled)) {
                dispatch(polled);
            }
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
        motionListener.accept(event);
    }

    private void handleMouseWheelEvent(SDL_Event event) {
        wheelListener.accept(event);
    }
}
