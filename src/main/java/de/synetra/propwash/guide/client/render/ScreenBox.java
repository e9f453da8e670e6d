package de.synetra.propwash.guide.client.render;

import de.synetra.propwash.guide.scene.ScenePos;

/**
 * Screen-space bounds of one scene actor or frame block, together with the world box they were
 * projected from.
 *
 * @param actor the actor id, or {@link SceneView#BLOCK_PREFIX} followed by the block cell
 * @param x0 left edge in gui pixels
 * @param y0 top edge in gui pixels
 * @param x1 right edge in gui pixels
 * @param y1 bottom edge in gui pixels
 * @param min lower corner of the world box
 * @param max upper corner of the world box
 */
public record ScreenBox(String actor, float x0, float y0, float x1, float y1, ScenePos min, ScenePos max) {

    /** Whether {@code point} lies in the world box grown by {@code margin} on every side. */
    public boolean contains(ScenePos point, float margin) {
        // Edges count as inside. For example, min x 1 and margin 0.5 accept x 0.5.
        return point.x() >= min.x() - margin && point.x() <= max.x() + margin
                && point.y() >= min.y() - margin && point.y() <= max.y() + margin
                && point.z() >= min.z() - margin && point.z() <= max.z() + margin;
    }

    /** Volume of the world box in cubic blocks. */
    public float volume() {
        return (max.x() - min.x()) * (max.y() - min.y()) * (max.z() - min.z());
    }

    /**
     * Area in gui pixels that the rectangle from ({@code x0}, {@code y0}) to ({@code x1},
     * {@code y1}) shares with the screen box.
     */
    public float overlap(float x0, float y0, float x1, float y1) {
        // Disjoint rectangles give a negative extent on at least one axis, which is clamped to 0.
        // For example, 0..10 against 5..20 overlaps 5 wide.
        float width = Math.min(x1, this.x1) - Math.max(x0, this.x0);
        float height = Math.min(y1, this.y1) - Math.max(y0, this.y0);
        return Math.max(0f, width) * Math.max(0f, height);
    }
}
