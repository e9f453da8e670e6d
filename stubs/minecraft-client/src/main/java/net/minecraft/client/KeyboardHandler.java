// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

/** Routes key presses to the open screen, or to key mappings in game; holds the clipboard. */
public class KeyboardHandler {
    public static final int RELEASE = 0;
    public static final int PRESS = 1;
    public static final int REPEAT = 2;
    private final Minecraft minecraft;
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        this.clipboard = text == null ? "" : text;
    }

    public void keyPress(long window, int action, KeyEvent event) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        minecraft.getFramerateLimitTracker().onInputReceived();
        InputConstants.setKeyDown(event.key(), action != RELEASE);
        InputConstants.Key key = InputConstants.getKey(event);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            if (action == RELEASE) {
                screen.keyReleased(event);
            } else {
                screen.keyPressed(event);
            }
            if (action == RELEASE) {
                KeyMapping.set(key, false);
            }
            return;
        }
        // Unlike the game, no built-in shortcuts such as Escape for the pause menu, F2 for
        // screenshots or the F3 debug keys are handled here before the mappings get the key.
        if (action == RELEASE) {
            KeyMapping.set(key, false);
        } else {
            KeyMapping.set(key, true);
            if (action == PRESS) {
                KeyMapping.click(key);
            }
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        Screen screen = minecraft.gui.screen();
        if (screen != null && minecraft.getOverlay() == null) {
            screen.charTyped(event);
        }
    }
}
