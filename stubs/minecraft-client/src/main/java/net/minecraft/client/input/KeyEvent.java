// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.input;

import org.lwjgl.sdl.SDLScancode;

/** A key press; key is an SDL scancode. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    @Override
    public int input() {
        return key;
    }

    /** The key code (SDL keycode, US layout) the scancode stands for: letters and digits as ASCII. */
    public int shortcutKey() {
        if (key >= SDLScancode.SDL_SCANCODE_A && key <= SDLScancode.SDL_SCANCODE_Z) {
            return 'a' + key - SDLScancode.SDL_SCANCODE_A;
        }
        if (key >= SDLScancode.SDL_SCANCODE_1 && key <= SDLScancode.SDL_SCANCODE_9) {
            return '1' + key - SDLScancode.SDL_SCANCODE_1;
        }
        return switch (key) {
            case SDLScancode.SDL_SCANCODE_0 -> '0';
            case SDLScancode.SDL_SCANCODE_SPACE -> ' ';
            case SDLScancode.SDL_SCANCODE_RETURN -> '\r';
            case SDLScancode.SDL_SCANCODE_ESCAPE -> 0x1B;
            case SDLScancode.SDL_SCANCODE_TAB -> '\t';
            case SDLScancode.SDL_SCANCODE_BACKSPACE -> '\b';
            default -> key | 0x40000000;
        };
    }

    public boolean isEscape() {
        return key == SDLScancode.SDL_SCANCODE_ESCAPE;
    }

    public boolean isConfirmation() {
        return key == SDLScancode.SDL_SCANCODE_RETURN || key == SDLScancode.SDL_SCANCODE_SPACE
                || key == SDLScancode.SDL_SCANCODE_KP_ENTER;
    }

    public boolean isSelection() {
        return key == SDLScancode.SDL_SCANCODE_RETURN || key == SDLScancode.SDL_SCANCODE_SPACE
                || key == SDLScancode.SDL_SCANCODE_KP_ENTER;
    }

    public boolean isCycleFocus() {
        return key == SDLScancode.SDL_SCANCODE_TAB;
    }

    public boolean isLeft() {
        return key == SDLScancode.SDL_SCANCODE_LEFT;
    }

    public boolean isRight() {
        return key == SDLScancode.SDL_SCANCODE_RIGHT;
    }

    public boolean isUp() {
        return key == SDLScancode.SDL_SCANCODE_UP;
    }

    public boolean isDown() {
        return key == SDLScancode.SDL_SCANCODE_DOWN;
    }

    public boolean isSelectAll() {
        return key == SDLScancode.SDL_SCANCODE_A && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }

    public boolean isCopy() {
        return key == SDLScancode.SDL_SCANCODE_C && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }

    public boolean isPaste() {
        return key == SDLScancode.SDL_SCANCODE_V && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }

    public boolean isCut() {
        return key == SDLScancode.SDL_SCANCODE_X && hasControlDownWithQuirk() && !hasShiftDown() && !hasAltDown();
    }
}
