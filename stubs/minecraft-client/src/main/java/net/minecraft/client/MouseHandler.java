// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

/** Tracks the pointer in window pixels and routes buttons, drags and the wheel as the game does. */
public class MouseHandler {
    private final Minecraft minecraft;
    private boolean isLeftPressed;
    private boolean isMiddlePressed;
    private boolean isRightPressed;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private long lastClickTime;
    private int lastClickButton = -1;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isLeftPressed() {
        return isLeftPressed;
    }

    public boolean isMiddlePressed() {
        return isMiddlePressed;
    }

    public boolean isRightPressed() {
        return isRightPressed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public double getScaledXPos(Window window) {
        return xpos * window.getGuiScaledWidth() / window.getScreenWidth();
    }

    public double getScaledYPos(Window window) {
        return ypos * window.getGuiScaledHeight() / window.getScreenHeight();
    }

    /** The game grabs the cursor in the world while no screen is open. */
    public boolean isMouseGrabbed() {
        // The game keeps a flag that it sets when it grabs or releases the cursor; this stub
        // derives it from a loaded level and no open screen.
        return minecraft.level != null && minecraft.gui.screen() == null;
    }

    /** A button change; button numbers follow SDL (1 left, 2 middle, 3 right), action 1 press / 0 release. */
    public void onButton(long window, MouseButtonInfo info, int action) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        minecraft.getFramerateLimitTracker().onInputReceived();
        boolean down = action == 1;
        switch (info.button()) {
            case 1 -> isLeftPressed = down;
            case 2 -> isMiddlePressed = down;
            case 3 -> isRightPressed = down;
            default -> { }
        }
        Screen screen = minecraft.gui.screen();
        Window w = minecraft.getWindow();
        MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(w), getScaledYPos(w), info);
        if (down) {
            activeButton = info.button();
        } else if (activeButton == info.button()) {
            activeButton = -1;
        }
        if (screen != null) {
            if (down) {
                long now = System.nanoTime() / 1_000_000L;
                boolean doubleClick = lastClickButton == info.button() && now - lastClickTime < 250;
                lastClickTime = now;
                lastClickButton = info.button();
                screen.mouseClicked(event, doubleClick);
            } else {
                screen.mouseReleased(event);
            }
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(info.button());
        KeyMapping.set(key, down);
        if (down) {
            KeyMapping.click(key);
        }
    }

    /** The pointer moved to window pixel coordinates; drags go to the screen. */
    public void onMove(long window, double x, double y) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        Window w = minecraft.getWindow();
        double oldX = getScaledXPos(w);
        double oldY = getScaledYPos(w);
        xpos = x;
        ypos = y;
        // With no screen open, the game turns the camera by this movement while the cursor is
        // grabbed; this stub only stores the position.
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            double nx = getScaledXPos(w);
            double ny = getScaledYPos(w);
            screen.mouseMoved(nx, ny);
            if (activeButton != -1) {
                screen.mouseDragged(new MouseButtonEvent(nx, ny, new MouseButtonInfo(activeButton, 0)), nx - oldX, ny - oldY);
            }
        }
    }

    public void onScroll(long window, double xOffset, double yOffset) {
        if (window != minecraft.getWindow().handle()) {
            return;
        }
        Screen screen = minecraft.gui.screen();
        // The game scales the offsets by wheel sensitivity and the discrete-scroll option, and
        // with no screen open it moves the hotbar selection; this stub does neither.
        if (screen != null) {
            Window w = minecraft.getWindow();
            screen.mouseScrolled(getScaledXPos(w), getScaledYPos(w), xOffset, yOffset);
        }
    }
}
