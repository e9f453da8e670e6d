package de.synetra.propwash.drone;

import de.synetra.propwash.api.part.FrameDefinition;
import de.synetra.propwash.api.part.FrameRole;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;

import java.util.Map;
import java.util.TreeMap;

/**
 * Frame-specific action-camera uptilt policy.
 *
 * <p>Each frame role has its own range of camera angles; the frame's geometry gives the default.
 * A frame whose default lies outside its role's range widens the accepted range so the default can
 * never be clamped away.
 */
public final class CameraMount {
    private CameraMount() {}

    public static Range range(FrameType frame) {
        return range(frame.definition());
    }

    public static Range range(FrameDefinition frame) {
        // The frame's geometry gives the default. The role's own default is never used for a real
        // frame.
        float standard = TuneMapping.clampUptilt((float) frame.geometry().cameraTiltDeg());
        Range role = roleRange(frame.role());
        // Widen the role range to include the frame default. For example, a RACE frame (15..70)
        // whose geometry gives 10 yields Range(10, 70, 10), so that default is never clamped away.
        return new Range(Math.min(role.minDeg(), standard), Math.max(role.maxDeg(), standard), standard);
    }

    /** Camera-angle palette for a frame family. */
    public static Range roleRange(FrameRole role) {
        return switch (role) {
            case WHOOP -> new Range(10f, 35f, 15f);
            case TOOTHPICK -> new Range(10f, 40f, 25f);
            case CINEWHOOP -> new Range(0f, 35f, 15f);
            case FREESTYLE -> new Range(0f, 50f, 25f);
            case RACE -> new Range(15f, 70f, 50f);
            case LONG_RANGE -> new Range(0f, 40f, 20f);
            case CINELIFTER -> new Range(0f, 30f, 10f);
            case X_CLASS -> new Range(0f, 50f, 30f);
        };
    }

    /** Range for the full build: frame default, plus the full tilt palette in creative profiles. */
    public static Range range(DroneBuild build) {
        Range frame = range(build.frame());
        if (!build.isCreative()) {
            return frame;
        }
        // Creative builds accept 0..80 but keep the frame's default, so restating the default is
        // still dropped by sanitize.
        return new Range(0f, 80f, frame.defaultDeg());
    }

    public static float defaultUptilt(FrameType frame) {
        return range(frame).defaultDeg();
    }

    public static float uptilt(DroneBuild build, Map<String, Float> tune) {
        Range range = range(build);
        Float value = tune.get("camera.uptiltDeg");
        // A missing, NaN or infinite override falls back to the default.
        return value != null && Float.isFinite(value) ? range.clamp(value) : range.defaultDeg();
    }

    public static boolean custom(DroneBuild build, Map<String, Float> tune) {
        // Exact float comparison: any clamped value that differs from the frame default counts as
        // custom.
        return uptilt(build, tune) != defaultUptilt(build.frame());
    }

    /**
     * Clamp camera overrides into range and omit values that merely restate the frame default.
     * Maps without a camera override are returned as they are.
     */
    public static Map<String, Float> sanitize(Map<String, Float> tune, FrameType frame) {
        return sanitize(tune, range(frame));
    }

    public static Map<String, Float> sanitize(Map<String, Float> tune, DroneBuild build) {
        return sanitize(tune, range(build));
    }

    public static Map<String, Float> withUptilt(Map<String, Float> tune, DroneBuild build, float degrees) {
        // Copy into a TreeMap so the caller's map is never modified and keys stay sorted.
        Map<String, Float> out = new TreeMap<>(tune);
        out.put("camera.uptiltDeg", degrees);
        return sanitize(out, build);
    }

    private static Map<String, Float> sanitize(Map<String, Float> tune, Range range) {
        Float value = tune.get("camera.uptiltDeg");
        // No override means the same map instance is returned, not a copy.
        if (value == null) return tune;
        Map<String, Float> out = new TreeMap<>(tune);
        float clean = Float.isFinite(value) ? range.clamp(value) : range.defaultDeg();
        // Store only deviations. A value equal to the default, including a non-finite value mapped
        // to it, is removed from the map.
        if (clean == range.defaultDeg()) out.remove("camera.uptiltDeg");
        else out.put("camera.uptiltDeg", clean);
        return out;
    }

    public static Map<String, Float> withUptilt(Map<String, Float> tune, FrameType frame, float degrees) {
        Map<String, Float> out = new TreeMap<>(tune);
        out.put("camera.uptiltDeg", degrees);
        return sanitize(out, frame);
    }

    public record Range(float minDeg, float maxDeg, float defaultDeg) {
        public float clamp(float value) {
            // Guards direct callers: NaN or infinity maps to the default instead of passing
            // through max/min.
            if (!Float.isFinite(value)) return defaultDeg;
            return Math.max(minDeg, Math.min(maxDeg, value));
        }

        public boolean contains(float value) {
            // Both ends are inclusive. A non-finite value is never contained.
            return value >= minDeg && value <= maxDeg;
        }
    }
}
