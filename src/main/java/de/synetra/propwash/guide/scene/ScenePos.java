/*
 * Immutable float vector for scene positions in block units; each arithmetic method returns a new
 * instance, and distance is built from subtract and length.
 */
package de.synetra.propwash.guide.scene;

/**
 * A position in scene world space, in block units.
 */
public record ScenePos(float x, float y, float z) {

    public static final ScenePos ZERO = new ScenePos(0f, 0f, 0f);

    /**
     * Narrows each double to float, so extra precision is lost.
     */
    public static ScenePos of(double x, double y, double z) {
        return new ScenePos((float) x, (float) y, (float) z);
    }

    public ScenePos add(ScenePos other) {
        return new ScenePos(x + other.x, y + other.y, z + other.z);
    }

    public ScenePos add(float dx, float dy, float dz) {
        return new ScenePos(x + dx, y + dy, z + dz);
    }

    public ScenePos subtract(ScenePos other) {
        return new ScenePos(x - other.x, y - other.y, z - other.z);
    }

    public ScenePos scale(float factor) {
        return new ScenePos(x * factor, y * factor, z * factor);
    }

    /**
     * Unclamped linear blend: t 0.5 from (0,0,0) to (4,2,0) gives (2,1,0); t outside 0..1
     * extrapolates.
     */
    public ScenePos lerp(ScenePos to, float t) {
        return new ScenePos(x + (to.x - x) * t, y + (to.y - y) * t, z + (to.z - z) * t);
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    public float distance(ScenePos other) {
        return subtract(other).length();
    }

    /**
     * Exact comparison, so tiny nonzero values don't count, while -0f does.
     */
    public boolean isZero() {
        return x == 0f && y == 0f && z == 0f;
    }
}
