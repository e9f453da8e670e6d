/*
 * Collects filled quads for line segments, rectangles, diamonds and rings into growable parallel
 * arrays, and keeps a running bounding box of every corner. The line, rect, dot and ring methods
 * all end in quad, which grows the buffers and evens out the winding. submit maps the box through
 * the current pose, pads it and clips it to the scissor, then queues a trimmed copy as one
 * LineQuads element. clear resets the count and box so the same buffers can be refilled.
 */
package de.synetra.propwash.ui.client.widget;

import de.synetra.propwash.ui.client.theme.GuiLayerAccess;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/** A batched set of straight line segments, submitted together as one screen element. */
public final class LineBatch {
    // Four corners per segment, ordered so that their shoelace area is never positive.
    private float[] corners = new float[256 * 8];
    /**
     * One color per quad; quad i owns corners[i*8] to corners[i*8+7], and this array's length
     * decides when both grow.
     */
    private int[] colors = new int[256];
    private int count;
    /**
     * Starting at the infinities lets the first quad's corners replace the box outright; submit
     * reads the box only when count is above zero.
     */
    private float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
    private float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY;

    public int count() {
        return count;
    }

    /**
     * Drops every queued segment, keeping the buffers for reuse.
     */
    public void clear() {
        count = 0;
        minX = minY = Float.POSITIVE_INFINITY;
        maxX = maxY = Float.NEGATIVE_INFINITY;
    }

    /**
     * Offsets both ends by a normal half the width long. Example: (0,0) to (10,0), width 2 gives
     * length 10, nx 0, ny 1, so the corners are (0,1), (0,-1), (10,-1) and (10,1).
     */
    public void line(float x0, float y0, float x1, float y1, float width, int color) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float half = width * 0.5f;
        // A near-zero length would divide by zero below, so a square of side width centered on the
        // start is drawn instead.
        if (length < 1.0E-4f) {
            rect(x0 - half, y0 - half, x0 + half, y0 + half, color);
            return;
        }
        // The left normal, half the width long: (-dy, dx) * half / length.
        float nx = -dy / length * half;
        float ny = dx / length * half;
        quad(x0 + nx, y0 + ny, x0 - nx, y0 - ny, x1 - nx, y1 - ny, x1 + nx, y1 + ny, color);
    }

    public void rect(float x0, float y0, float x1, float y1, int color) {
        quad(x0, y0, x0, y1, x1, y1, x1, y0, color);
    }

    /**
     * A filled diamond of the given radius.
     */
    public void dot(float cx, float cy, float radius, int color) {
        quad(cx, cy - radius, cx - radius, cy, cx, cy + radius, cx + radius, cy, color);
    }

    /**
     * The 16 chords start at angle 0 and wrap back to the start. Each chord is its own quad, so
     * the joints only overlap.
     */
    public void ring(float cx, float cy, float radius, float width, int color) {
        int segments = 16;
        float px = cx + radius, py = cy;
        for (int i = 1; i <= segments; i++) {
            double a = Math.PI * 2 * i / segments;
            float x = cx + (float) (Math.cos(a) * radius);
            float y = cy + (float) (Math.sin(a) * radius);
            line(px, py, x, y, width, color);
            px = x;
            py = y;
        }
    }

    // Appends one quad, swapping its second and fourth corner when needed so every stored quad has the same winding.
    private void quad(float ax, float ay, float bx, float by, float cx, float cy, float dx, float dy, int color) {
        // Doubles both arrays together; corners takes count*16 floats, which is 8 for each of the
        // doubled color slots.
        if (count == colors.length) {
            colors = Arrays.copyOf(colors, count * 2);
            corners = Arrays.copyOf(corners, count * 16);
        }
        // Twice the signed shoelace area. For rect(0,0,10,10) the terms are 0, -100, -100 and 0,
        // giving -200, so the order is kept. Swapping b and d while a and c stay put reverses the
        // loop and flips the sign.
        float area = ax * by - bx * ay + (bx * cy - cx * by) + (cx * dy - dx * cy) + (dx * ay - ax * dy);
        int o = count * 8;
        corners[o] = ax;
        corners[o + 1] = ay;
        corners[o + 4] = cx;
        corners[o + 5] = cy;
        if (area <= 0) {
            corners[o + 2] = bx;
            corners[o + 3] = by;
            corners[o + 6] = dx;
            corners[o + 7] = dy;
        } else {
            corners[o + 2] = dx;
            corners[o + 3] = dy;
            corners[o + 6] = bx;
            corners[o + 7] = by;
        }
        colors[count++] = color;
        // The box takes all four corners, so the swap does not change it.
        minX = Math.min(minX, Math.min(Math.min(ax, bx), Math.min(cx, dx)));
        minY = Math.min(minY, Math.min(Math.min(ay, by), Math.min(cy, dy)));
        maxX = Math.max(maxX, Math.max(Math.max(ax, bx), Math.max(cx, dx)));
        maxY = Math.max(maxY, Math.max(Math.max(ay, by), Math.max(cy, dy)));
    }

    /**
     * Queues every segment as one screen element, clipped to the current scissor.
     */
    public void submit(GuiGraphicsExtractor g) {
        if (count == 0 || !(g instanceof GuiLayerAccess access)) {
            return;
        }
        // Copies the pose so later pose changes do not move the queued element.
        Matrix3x2f pose = new Matrix3x2f(g.pose());
        // All four box corners are mapped because under rotation any of them can be the extreme.
        Vector2f a = pose.transformPosition(minX, minY, new Vector2f());
        Vector2f b = pose.transformPosition(maxX, maxY, new Vector2f());
        Vector2f c = pose.transformPosition(minX, maxY, new Vector2f());
        Vector2f d = pose.transformPosition(maxX, minY, new Vector2f());
        // Floor, ceil and one pixel of margin cover edges that fall between pixels.
        int x0 = (int) Math.floor(Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x))) - 1;
        int y0 = (int) Math.floor(Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y))) - 1;
        int x1 = (int) Math.ceil(Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x))) + 1;
        int y1 = (int) Math.ceil(Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y))) + 1;
        ScreenRectangle bounds = new ScreenRectangle(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
        ScreenRectangle scissor = access.propwash$scissor();
        if (scissor != null) {
            // A null intersection means the batch lies wholly outside the scissor, so nothing is
            // queued.
            bounds = scissor.intersection(bounds);
            if (bounds == null) {
                return;
            }
        }
        // Trimmed copies let the batch be cleared and refilled without changing the queued
        // element.
        access.propwash$renderState().addGuiElement(new LineQuads(pose,
                Arrays.copyOf(corners, count * 8), Arrays.copyOf(colors, count), count, scissor, bounds));
    }
}
