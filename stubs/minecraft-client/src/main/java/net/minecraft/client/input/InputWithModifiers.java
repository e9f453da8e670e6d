// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.input;

import org.lwjgl.sdl.SDLKeycode;

public interface InputWithModifiers {
    int NO_MODIFIERS = 0;

    int modifiers();

    int input();

    default boolean hasShiftDown() {
        return (modifiers() & SDLKeycode.SDL_KMOD_SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (modifiers() & SDLKeycode.SDL_KMOD_CTRL) != 0;
    }

    default boolean hasAltDown() {
        return (modifiers() & SDLKeycode.SDL_KMOD_ALT) != 0;
    }

    default boolean hasControlDownWithQuirk() {
        return InputQuirks.REPLACE_CTRL_KEY_WITH_CMD_KEY
                ? (modifiers() & SDLKeycode.SDL_KMOD_GUI) != 0 : hasControlDown();
    }
}
