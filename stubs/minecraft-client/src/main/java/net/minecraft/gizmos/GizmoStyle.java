// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.gizmos;

/** Colour and line width of a debug shape. */
public record GizmoStyle(int strokeColor, float strokeWidth, int fillColor) {
    public static GizmoStyle stroke(int color, float width) {
        return new GizmoStyle(color, width, 0);
    }

    public static GizmoStyle fill(int color) {
        return new GizmoStyle(0, 0.0F, color);
    }
}
