/*
 * Describes the drone camera's geometry: lens position, tilt, horizontal field of view with aspect
 * ratio, the propeller discs that may reach into the frame, and the allowed tilt range. Each
 * nested record validates its own values in its compact constructor. The outer record stores an
 * unmodifiable copy of the disc list. The vertical field of view is computed on request, and the
 * three uptilt accessors read straight from the range.
 */
package de.synetra.propwash.api.build;

import de.synetra.propwash.api.part.Vec3Mm;

import java.util.List;
import java.util.Objects;

/**
 * Geometrie des Drohnen-Blicks: Linsenposition, Uptilt, Blickfeld und die Propscheiben,
 * die ins Bild ragen können.
 */
public record CameraView(
        Vec3Mm lensMm,
        double uptiltDeg,
        double horizontalFovDeg,
        double aspect,
        List<PropDisc> props,
        double propsInViewPercent,
        UptiltRange uptiltRange) {

    public record PropDisc(Vec3Mm centerMm, double radiusMm, double hubRadiusMm) {
        public PropDisc {
            Objects.requireNonNull(centerMm, "centerMm");
            // The test is written as a positive condition so that NaN values fail it too. For
            // example, radius 60 with hub 0 passes, but hub 70 with radius 60 throws.
            if (!(radiusMm > 0.0 && hubRadiusMm >= 0.0 && hubRadiusMm <= radiusMm)) {
                throw new IllegalArgumentException(
                        "Propscheibe ungültig: " + radiusMm + " / " + hubRadiusMm + " mm");
            }
        }
    }

    /** Erlaubter Uptilt-Bereich der Kamera, höchstens 0–80°. */
    public record UptiltRange(double minDeg, double maxDeg, double defaultDeg) {
        public UptiltRange {
            // A NaN bound makes its comparison false, so it throws as well. For example, 10/40/20
            // passes, but a default of 50 with a maximum of 40 throws.
            if (!(minDeg >= 0.0 && maxDeg <= 80.0 && minDeg <= defaultDeg && defaultDeg <= maxDeg)) {
                throw new IllegalArgumentException("Uptilt-Bereich ungültig: " + minDeg + "–" + maxDeg
                        + "°, Standard " + defaultDeg + "°");
            }
        }

        /** Voller Bereich 0–80°; ein nicht endlicher Standard wird zu 20°. */
        public static UptiltRange unrestricted(double defaultDeg) {
            // Finite input is pinned into 0–80, so 95 becomes 80 and -5 becomes 0; NaN or infinity
            // becomes 20.
            double clamped = Double.isFinite(defaultDeg) ? Math.max(0.0, Math.min(80.0, defaultDeg)) : 20.0;
            return new UptiltRange(0.0, 80.0, clamped);
        }

        public double clamp(double degrees) {
            // Non-finite input returns the range's default rather than a bound. Finite input is
            // pinned, so 50 in a 10–40 range gives 40.
            return Double.isFinite(degrees) ? Math.max(minDeg, Math.min(maxDeg, degrees)) : defaultDeg;
        }

        public boolean contains(double degrees) {
            // NaN fails both comparisons, so it is never contained.
            return degrees >= minDeg && degrees <= maxDeg;
        }
    }

    public CameraView(Vec3Mm lensMm, double uptiltDeg, double horizontalFovDeg, double aspect,
            List<PropDisc> props, double propsInViewPercent) {
        // The range spans the full 0–80°, and its default is the given uptilt pinned into that
        // span.
        this(lensMm, uptiltDeg, horizontalFovDeg, aspect, props, propsInViewPercent,
                UptiltRange.unrestricted(uptiltDeg));
    }

    public CameraView {
        Objects.requireNonNull(lensMm, "lensMm");
        props = List.copyOf(Objects.requireNonNull(props, "props"));
        // The uptilt only has to be finite here; it is not checked against the uptilt range.
        if (!(horizontalFovDeg > 0.0 && horizontalFovDeg < 180.0
                && aspect > 0.0 && Double.isFinite(uptiltDeg))) {
            throw new IllegalArgumentException("Kamera ungültig: "
                    + horizontalFovDeg + "°, Seitenverhältnis " + aspect + ", Uptilt " + uptiltDeg);
        }
        Objects.requireNonNull(uptiltRange, "uptiltRange");
    }

    /** Vertikales Blickfeld aus Horizontal-FOV und Seitenverhältnis. */
    public double verticalFovDeg() {
        // Scales the tangent of the half angle by the aspect ratio. At 90° horizontal and 16:9,
        // tan 45° = 1, divided by 1.78 gives 0.5625, atan gives 29.4°, and doubling gives about
        // 58.7°.
        return Math.toDegrees(2.0 * Math.atan(Math.tan(Math.toRadians(horizontalFovDeg) / 2.0) / aspect));
    }

    public double uptiltMinDeg() {
        return uptiltRange.minDeg();
    }

    public double uptiltMaxDeg() {
        return uptiltRange.maxDeg();
    }

    public double defaultUptiltDeg() {
        return uptiltRange.defaultDeg();
    }
}
