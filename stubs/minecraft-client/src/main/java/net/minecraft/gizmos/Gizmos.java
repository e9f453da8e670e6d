// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.gizmos;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

/** Collects debug shapes for the current frame; nothing is drawn. */
public final class Gizmos {
    private static final List<Gizmo> FRAME = new ArrayList<>();

    private Gizmos() {
    }

    public static synchronized void circle(Vec3 center, float radius, GizmoStyle style) {
        FRAME.add(new Gizmo("circle", center, center, radius, style));
    }

    public static synchronized void line(Vec3 from, Vec3 to, int color, float width) {
        FRAME.add(new Gizmo("line", from, to, 0.0F, GizmoStyle.stroke(color, width)));
    }

    /** Returns and forgets the shapes collected so far. */
    public static synchronized List<Gizmo> drain() {
        List<Gizmo> out = List.copyOf(FRAME);
        FRAME.clear();
        return out;
    }

    /** One collected shape. */
    public record Gizmo(String kind, Vec3 from, Vec3 to, float radius, GizmoStyle style) {
    }
}
