/*
 * Holds an ordered set of add-on gimbal providers. On each camera frame, the first provider that
 * accepts the drone rewrites the camera rotation in place. register checks each id and stores the
 * provider under it. apply picks the provider and derives a time step from its previous call for
 * the same drone. It hands the provider a context holding a copy of the frame pose, and restores
 * the saved rotation if orient throws or leaves an unusable quaternion. The static scratch
 * quaternions, timing fields and counters are shared by every call and changed under the class
 * lock held by register and apply.
 */
package de.synetra.propwash.accessory.client;

import de.synetra.propwash.Constants;
import de.synetra.propwash.api.client.camera.GimbalContext;
import de.synetra.propwash.api.client.camera.GimbalProvider;
import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import net.minecraft.world.entity.Entity;

import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/**
 * Client-side gimbal registry.
 *
 * <p>{@code apply} snapshots the incoming pose, lets the first matching gimbal
 * rewrite it, and falls back to the snapshot if the gimbal throws or produces
 * an unusable rotation. Failures warn once.</p>
 */
public final class AddonCamera {

    /**
     * Ids are namespace:path in lowercase letters, digits, underscore, dot or hyphen, with slashes
     * allowed only in the path; "mymod:cam/tilt" passes, while "MyMod:cam" and "cam" fail.
     */
    private static final Pattern ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Insertion order is kept, so when several providers accept a drone, the one registered first
     * wins.
     */
    private static final Map<String, GimbalProvider> PROVIDERS = new LinkedHashMap<>();
    private static final Quaternionf FRAME = new Quaternionf();
    private static final Quaternionf SAVED = new Quaternionf();
    private static volatile boolean any;
    private static long lastNanos;
    /**
     * -1 matches no drone, so the first apply yields a zero time step.
     */
    private static int lastDrone = -1;
    private static int applied;
    private static boolean failureLogged;

    private AddonCamera() {
    }

    public static synchronized void register(String id, GimbalProvider provider) {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(provider, "provider");
        if (!ID.matcher(id).matches() || id.startsWith("propwash:")) {
            throw new IllegalArgumentException("Gimbal-Id braucht einen eigenen Namensraum: " + id);
        }
        if (PROVIDERS.putIfAbsent(id, provider) != null) {
            throw new IllegalArgumentException("Gimbal doppelt angemeldet: " + id);
        }
        any = true;
    }

    /** Frames, in die tatsächlich eingegriffen wurde. */
    public static int appliedFrames() {
        return applied;
    }

    /**
     * Runs the first matching gimbal over this frame's camera pose.
     *
     * @return {@code true} if the shake must be cancelled (a gimbal claimed it)
     */
    public static synchronized boolean apply(QuadcopterEntity drone, Quaternionfc frame, float uptiltDegrees,
            Quaternionf rotation, boolean spectating) {
        if (!any) {
            return false;
        }
        GimbalProvider provider = null;
        for (GimbalProvider candidate : PROVIDERS.values()) {
            try {
                if (candidate.appliesTo(drone)) {
                    provider = candidate;
                    break;
                }
            } catch (RuntimeException e) {
                logOnce(e);
            }
        }
        if (provider == null) {
            return false;
        }
        long now = System.nanoTime();
        // Example: the same drone as the last call with 16 ms since then gives dt 0.016, while a
        // different drone or a first call gives 0.
        double dt = drone.getId() == lastDrone && lastNanos != 0L ? (now - lastNanos) / 1.0e9 : 0.0;
        // A gap of more than 0.25 s, such as after a pause, is also treated as 0.
        if (dt < 0.0 || dt > 0.25) {
            // Zeitsprung oder Drohnenwechsel: kein Zeitschritt weitergeben.
            dt = 0.0;
        }
        lastNanos = now;
        lastDrone = drone.getId();

        FRAME.set(frame);
        SAVED.set(rotation);
        // The provider gets its own copy of the frame, so changing it cannot alter FRAME.
        GimbalContext context = new Context(drone, new Quaternionf(FRAME), uptiltDegrees, dt, spectating);
        try {
            provider.orient(context, rotation);
        } catch (RuntimeException e) {
            logOnce(e);
            // Ursprüngliche Orientierung wiederherstellen.
            rotation.set(SAVED);
            return false;
        }
        // Nicht-finite oder entartete Ergebnisse verwerfen.
        float sane = rotation.x + rotation.y + rotation.z + rotation.w;
        if (!Float.isFinite(sane) || rotation.lengthSquared() < 1.0e-6F) {
            rotation.set(SAVED);
            return false;
        }
        rotation.normalize();
        applied++;
        // Every failure path returns false, so the shake is cancelled only after an accepted
        // gimbal pose.
        return provider.suppressesShake();
    }

    private static void logOnce(RuntimeException e) {
        if (!failureLogged) {
            failureLogged = true;
            Constants.LOG.warn("Gimbal eines Add-ons fehlgeschlagen", e);
        }
    }

    private record Context(Entity drone, Quaternionfc frame, float uptiltDegrees, double deltaSeconds,
            boolean spectating) implements GimbalContext {
    }
}
