// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

import org.joml.Vector2i;

/** Collects fractional scroll offsets into whole notches. */
public class ScrollWheelHandler {
    private double accumulatedX;
    private double accumulatedY;

    public Vector2i onMouseScroll(double x, double y) {
        if (accumulatedX != 0 && Math.signum(x) != Math.signum(accumulatedX)) {
            accumulatedX = 0;
        }
        if (accumulatedY != 0 && Math.signum(y) != Math.signum(accumulatedY)) {
            accumulatedY = 0;
        }
        accumulatedX += x;
        accumulatedY += y;
        int wholeX = (int) accumulatedX;
        int wholeY = (int) accumulatedY;
        accumulatedX -= wholeX;
        accumulatedY -= wholeY;
        return new Vector2i(wholeX, wholeY);
    }
}
