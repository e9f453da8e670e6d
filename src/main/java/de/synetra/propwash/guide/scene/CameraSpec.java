package de.synetra.propwash.guide.scene;

import java.util.Objects;

/**
 * Die Bühnen-Kamera: ein Fokuspunkt ({@link #target}) sowie Yaw, Pitch und Zoom. Pitch und Zoom werden
 * auf ihre Grenzen geklemmt.
 */
public record CameraSpec(ScenePos target, float yaw, float pitch, float zoom) {

    public static final float MIN_PITCH = -10f;
    public static final float MAX_PITCH = 89f;
    public static final float MIN_ZOOM = 0.35f;
    public static final float MAX_ZOOM = 6f;

    public CameraSpec {
        Objects.requireNonNull(target, "target");
        // Clamping happens in the constructor, so results of lerp and withOffsets are clamped too.
        pitch = Math.clamp(pitch, MIN_PITCH, MAX_PITCH);
        zoom = Math.clamp(zoom, MIN_ZOOM, MAX_ZOOM);
    }

    /**
     * Interpoliert den Fokuspunkt linear, Yaw auf dem kürzeren Bogen, Pitch linear und Zoom
     * logarithmisch.
     */
    public CameraSpec lerp(CameraSpec to, float t) {
        return new CameraSpec(
                target.lerp(to.target, t),
                yaw + wrapDegrees(to.yaw - yaw) * t,
                pitch + (to.pitch - pitch) * t,
                (float) Math.exp(Math.log(zoom) + (Math.log(to.zoom) - Math.log(zoom)) * t));
    }

    /** Addiert Yaw und Pitch und multipliziert den Zoom mit {@code zoomFactor}. */
    public CameraSpec withOffsets(float yawOffset, float pitchOffset, float zoomFactor) {
        return new CameraSpec(target, yaw + yawOffset, pitch + pitchOffset, zoom * zoomFactor);
    }

    /** Wickelt {@code degrees} auf den Bereich von -180 (einschließlich) bis 180 (ausschließlich). */
    public static float wrapDegrees(float degrees) {
        // % keeps the sign of the dividend: −190 becomes 170 after adding 360, and 540 becomes 180
        // and then −180.
        float d = degrees % 360f;
        if (d >= 180f) {
            d -= 360f;
        }
        if (d < -180f) {
            d += 360f;
        }
        return d;
    }
}
