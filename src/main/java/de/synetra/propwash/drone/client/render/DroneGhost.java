/*
 * Draws a tinted copy of a drone from a cached render state for each build and paint pair. state()
 * fills each state once with pristine wear, a full battery and fixed rotor angles and outputs. It
 * clears the cache when the resource generation or the config object changes, or when eight
 * entries are reached. submit() writes the given orientation into that shared state and replaces
 * unusable values with identity. It then places the state, forces full brightness and no outline,
 * and submits through a collector that tints everything in the given colour. A failing submit is
 * logged only the first time and returns false.
 */
package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.DronePaint;
import de.synetra.propwash.build.PartWear;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.LightCoordsUtil;

import org.joml.Quaternionfc;
import org.jspecify.annotations.Nullable;

/**
 * Der Geist: dieselbe Drohne, getoent gezeichnet. Er nutzt einen eigenen,
 * zwischengespeicherten Zustand je Bauplan und Lackierung.
 */
public final class DroneGhost {
    /** Schub der Motoren der Geister-Drohne. */
    public static final float THROTTLE = 0.55F;

    /**
     * When the cache is full, the whole map is cleared instead of evicting a single entry.
     */
    private static final int MAX_CACHED = 8;
    private static final Map<Key, DroneRenderState> STATES = new HashMap<>();
    /**
     * Starting value. The cache is cleared whenever the resource generation differs from it or the
     * config object changes.
     */
    private static int generation = Integer.MIN_VALUE;
    private static @Nullable DroneRenderConfig config;
    /**
     * Never reset, so only the first failure is logged.
     */
    private static boolean warned;

    private DroneGhost() { }

    /**
     * Zeichnet den Geist mit der gegebenen Lage und Toenung; false, wenn das
     * Zeichnen scheiterte.
     */
    public static boolean submit(DroneBuild build, DronePaint paint, Quaternionfc orientation,
                                 int color, PoseStack poseStack, SubmitNodeCollector collector) {
        try {
            DroneRenderState state = state(build, paint);
            // Writes into the cached state's own quaternion, which other callers with the same
            // build and paint also share.
            state.orientation.set(orientation.x(), orientation.y(), orientation.z(), orientation.w());
            // A non-finite x or w, or a squared length below 1e-6, resets to identity before
            // normalising. For example, (0, 0, 0, 0) becomes identity.
            if (!Float.isFinite(state.orientation.x) || !Float.isFinite(state.orientation.w)
                    || state.orientation.lengthSquared() < 1.0E-6F) state.orientation.identity();
            state.orientation.normalize();
            DroneVisuals.placeInWorld(state);
            // Volle Helligkeit.
            state.lightCoords = LightCoordsUtil.FULL_BRIGHT;
            // Kein Umriss.
            state.outlineColor = 0;
            // Every node the drone submits passes through the tinting wrapper.
            DroneVisuals.submit(state, poseStack, new GhostCollector(collector, color));
            return true;
        } catch (RuntimeException e) {
            // Fehler nur einmal protokollieren; der Geist bleibt dann weg.
            if (!warned) {
                warned = true;
                Constants.LOG.error("Geist-Drohne konnte nicht gezeichnet werden", e);
            }
            return false;
        }
    }

    /** Collector, der alles in der Geisterfarbe toent. */
    public static SubmitNodeCollector tinted(SubmitNodeCollector collector, int color) {
        // The same tinting wrapper, for callers that submit their own geometry.
        return new GhostCollector(collector, color);
    }

    static synchronized DroneRenderState state(DroneBuild build, DronePaint paint) {
        DroneRenderResources res = DroneVisuals.resources();
        DroneRenderConfig current = DroneRenderConfig.get();
        // Cache verwerfen, wenn Ressourcen neu geladen oder die Konfiguration gewechselt wurde.
        if (res.generation() != generation || current != config) {
            generation = res.generation();
            config = current;
            STATES.clear();
        }
        // A null build or paint is replaced by its default before lookup, so it shares a cache
        // entry with that default.
        Key key = new Key(build == null ? DroneBuild.FREESTYLE : build, paint == null ? DronePaint.DEFAULT : paint);
        DroneRenderState state = STATES.get(key);
        if (state == null) {
            state = fill(key.build(), key.paint());
            // Clearing before put keeps the map at eight entries or fewer.
            if (STATES.size() >= MAX_CACHED) STATES.clear();
            STATES.put(key, state);
        }
        return state;
    }

    private static DroneRenderState fill(DroneBuild build, DronePaint paint) {
        DroneRenderState state = new DroneRenderState();
        state.paint = paint;
        state.wear = PartWear.PRISTINE;
        // Unbeschaedigt und voll geladen.
        state.batteryCharge = 1.0F;
        state.batteryMissing = false;
        state.orientation.identity();

        // Rotoren mit versetzten Winkeln, alle mit demselben Schub.
        float[] angles = new float[4];
        float[] outputs = new float[4];
        for (int slot = 0; slot < 4; slot++) {
            // The angles come out as 0.35, 1.05, 1.75 and 2.45 for slots 0 to 3.
            angles[slot] = 0.35F + slot * 0.7F;
            // Matches THROTTLE.
            outputs[slot] = 0.55F;
        }
        DroneVisuals.fill(state, build, true, false, angles, outputs, 0.0F);
        // Set after fill, so the ghost state is always drawn, whatever fill left there.
        state.hidden = false;
        state.isInvisible = false;
        return state;
    }

    /**
     * Record equality compares build and paint with their equals methods.
     */
    private record Key(DroneBuild build, DronePaint paint) { }
}
