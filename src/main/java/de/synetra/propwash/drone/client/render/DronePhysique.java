package de.synetra.propwash.drone.client.render;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joml.Quaternionfc;

/**
 * Physische Maße einer Drohne für den Renderer, aus dem Flugmodell
 * ({@link AirframeSpec}) abgeleitet und je Build gecacht.
 *
 * <p>Liefert das Flugmodell nichts Brauchbares, springt {@link #fallback} mit
 * Schätzwerten ein.
 */
public final class DronePhysique {

    /**
     * Keyed by build, so each distinct build is derived at most once. Nothing shown ever removes
     * entries. derive runs inside computeIfAbsent and must not touch CACHE itself.
     */
    private static final Map<DroneBuild, DronePhysique> CACHE = new ConcurrentHashMap<>();

    /** Höhe des Schwerpunkts, in Millimetern. */
    private final float comHeightMm;
    /** Abstand des Schwerpunkts über dem Fußpunkt der Hitbox. */
    private final float comAboveFoot;
    /**
     * Eckpunkte der Flugmodell-Hülle in Renderer-Koordinaten (X und Z
     * gespiegelt). Leer, wenn nur Schätzwerte vorliegen.
     */
    private final float[] hullX;
    private final float[] hullY;
    private final float[] hullZ;

    /**
     * The three arrays are stored as passed and must have the same length, because lowestPoint
     * indexes all of them by hullX.length.
     */
    DronePhysique(float comHeightMm, float comAboveFoot, float[] hullX, float[] hullY, float[] hullZ) {
        this.comHeightMm = comHeightMm;
        this.comAboveFoot = comAboveFoot;
        this.hullX = hullX;
        this.hullY = hullY;
        this.hullZ = hullZ;
    }

    /** Die Maße zu einem Build, gecacht. */
    public static DronePhysique of(DroneBuild build) {
        return CACHE.computeIfAbsent(build, DronePhysique::derive);
    }

    /**
     * Renderer-Maße aus dem Flugmodell. Nicht endliche Werte oder ein negativer
     * Fußabstand führen zu den Schätzwerten.
     */
    static DronePhysique derive(DroneBuild build) {
        try {
            AirframeSpec s = AirframeSpec.of(build);
            // X und Z des Flugmodells spiegeln, Y bleibt.
            int n = s.hullCount();
            float[] hx = new float[n];
            float[] hy = new float[n];
            float[] hz = new float[n];
            for (int i = 0; i < n; i++) {
                hx[i] = (float) -s.hullX(i);
                hy[i] = (float) s.hullY(i);
                hz[i] = (float) -s.hullZ(i);
            }
            // Scaled by 1000 into millimetres, e.g. a comHeight of 0.025 gives 25.
            float com = (float) (s.comHeight * 1_000.0);
            // The sign is flipped so that a positive result means the centre of mass sits above
            // the foot. A positive hitboxFootOffset therefore ends in the fallback.
            float foot = (float) -s.hitboxFootOffset;
            if (!Float.isFinite(com) || !Float.isFinite(foot) || foot < 0f) return fallback(build);
            return new DronePhysique(com, foot, hx, hy, hz);
        } catch (RuntimeException e) {
            Constants.LOG.warn("Drohnen-Renderer: Flugmodell-Maße für {} nicht verfügbar ({}), benutze Schätzwerte",
                    build, e.toString());
            return fallback(build);
        }
    }

    /** Schätzwerte aus dem Radstand, ohne Hülle. */
    static DronePhysique fallback(DroneBuild build) {
        // The centre of mass is 6 % of the wheelbase, but at least 4 mm. For example, 250 mm gives
        // 15 mm, and comAboveFoot becomes (15 + 4) / 1000 = 0.019. That is the unscaled unit of
        // hitboxFootOffset, not millimetres.
        float com = Math.max(4f, build.frame().wheelbaseMm * 0.06f);
        return new DronePhysique(com, (com + 4f) / 1000f, new float[0], new float[0], new float[0]);
    }

    public float comHeightMm() {
        return comHeightMm;
    }

    /** Abstand des Schwerpunkts über dem Fußpunkt der Hitbox. */
    public float comAboveFoot() {
        return comAboveFoot;
    }

    /** Ob eine Hülle aus dem Flugmodell vorliegt (sonst: nur {@link #comAboveFoot}). */
    public boolean hasHull() {
        return hullX.length > 0;
    }

    /**
     * Die Höhe der niedrigsten Hüllecke unter der Pose, relativ zum Ursprung.
     * Nie größer als 0; ohne Hülle immer 0.
     */
    public float lowestPoint(Quaternionfc pose) {
        // Starting at 0 keeps the result at or below 0, even when every corner lies above the
        // origin. With no hull the loop is skipped and 0 comes back.
        float lowest = 0f;
        for (int i = 0; i < hullX.length; i++) {
            lowest = Math.min(lowest, rotatedY(pose, hullX[i], hullY[i], hullZ[i]));
        }
        return lowest;
    }

    /** Y-Komponente des um {@code q} gedrehten Vektors (x, y, z). */
    public static float rotatedY(Quaternionfc q, float x, float y, float z) {
        // This is the Y row of the rotation matrix and holds only for a unit quaternion. For the
        // identity (0, 0, 0, 1) it returns y unchanged.
        float qx = q.x(), qy = q.y(), qz = q.z(), qw = q.w();
        return 2f * (qx * qy + qw * qz) * x
                + (1f - 2f * (qx * qx + qz * qz)) * y
                + 2f * (qy * qz - qw * qx) * z;
    }
}
