package de.synetra.propwash.apiimpl;

import de.synetra.propwash.api.PropwashApi;
import de.synetra.propwash.api.build.BuildSpec;
import de.synetra.propwash.api.part.FrameDefinition;
import de.synetra.propwash.api.part.MotorArm;
import de.synetra.propwash.api.part.PropDefinition;
import de.synetra.propwash.sim.FpvRig;

import java.util.List;

/**
 * Grundfläche eines Quads aus Nabenkoordinaten und Propellerradius: größter waagerechter
 * Nabe-zu-Nabe-Abstand plus zwei Propellerradien.
 */
public final class Footprints {

    private Footprints() {
    }

    /**
     * Durchmesser der Grundfläche in Millimetern. Gemessen wird in der x-z-Ebene.
     *
     * @return Durchmesser, oder {@link Double#NaN} bei leeren Naben oder negativem Radius
     */
    public static double diameterMm(double[][] hubMm, double propRadiusMm) {
        // Bad input yields NaN instead of an exception, so callers must check for it.
        if (hubMm.length == 0 || propRadiusMm < 0) {
            return Double.NaN;
        }
        double reach = 0;
        // This takes the maximum over all hub pairs. A single hub gives a reach of 0, so the
        // diameter is just two radii.
        for (int i = 0; i < hubMm.length; i++) {
            for (int j = i + 1; j < hubMm.length; j++) {
                double dx = hubMm[i][0] - hubMm[j][0];
                // Height (y) is ignored; only the top-down spread counts.
                double dz = hubMm[i][2] - hubMm[j][2];
                reach = Math.max(reach, Math.sqrt(dx * dx + dz * dz));
            }
        }
        // For example, a 250 mm wheelbase X with a 127 mm prop gives 250 + 2 × 63.5 = 377 mm.
        return reach + 2.0 * propRadiusMm;
    }

    /** Grundfläche aus den vier Naben und dem Propellerradius eines Rigs. */
    public static double of(FpvRig rig) {
        // This assumes the rig exposes exactly hubs 0 to 3.
        double[][] hubs = new double[4][];
        for (int i = 0; i < 4; i++) {
            hubs[i] = rig.hubMm(i);
        }
        return diameterMm(hubs, rig.radiusMm());
    }

    /**
     * Grundfläche aus Rahmen und Prop. Ohne explizite Arme wird ein symmetrisches X angenommen,
     * dessen Diagonale der Radstand ist.
     */
    public static double of(FrameDefinition frame, PropDefinition prop) {
        double[][] hubs = new double[4][];
        List<MotorArm> arms = frame.geometry().arms();
        // Only the first four arms are used, and the list must hold at least four.
        if (frame.geometry().hasExplicitArms()) {
            for (int i = 0; i < 4; i++) {
                hubs[i] = new double[]{arms.get(i).position().x(), arms.get(i).position().y(), arms.get(i).position().z()};
            }
        } else {
            // The hubs sit at ±w/(2√2) on x and z, so opposite hubs are exactly w apart. For 250
            // mm that is ±88.39 mm.
            double hub = frame.wheelbaseMm() / (2.0 * Math.sqrt(2.0));
            hubs[0] = new double[]{-hub, 0, -hub};
            hubs[1] = new double[]{hub, 0, -hub};
            hubs[2] = new double[]{-hub, 0, hub};
            hubs[3] = new double[]{hub, 0, hub};
        }
        // The definition gives a diameter, and diameterMm expects a radius.
        return diameterMm(hubs, prop.diameterMm() * 0.5);
    }

    /**
     * Schlägt Rahmen und Prop des Bauplans in der Teile-Registry nach.
     *
     * @throws IllegalArgumentException bei unbekanntem Rahmen oder Prop
     */
    public static double fromRegistry(BuildSpec build) {
        FrameDefinition frame = PropwashApi.parts()
                .get(FrameDefinition.class, build.frame())
                .orElseThrow(() -> new IllegalArgumentException("Unbekannter Rahmen im Bauplan: " + build.frame()));
        PropDefinition prop = PropwashApi.parts()
                .get(PropDefinition.class, build.prop())
                .orElseThrow(() -> new IllegalArgumentException("Unbekannter Prop im Bauplan: " + build.prop()));
        return of(frame, prop);
    }
}
