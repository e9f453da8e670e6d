/*
 * Builds the simulation's battery placement and plate heights from a frame's airframe geometry by
 * dividing its millimetre values by 1000.
 */
package de.synetra.propwash.sim;

import de.synetra.propwash.api.part.AirframeGeometry;
import de.synetra.propwash.build.FrameType;

/** Batterielage und Ebenenhöhen des Rahmens, Höhen in Metern. */
record FrameGeometry(boolean batteryOnTop, double batteryPlateY, double electronicsY) {

    static FrameGeometry of(FrameType frame) {
        AirframeGeometry g = frame.definition().geometry();
        // For example, a battery plate at 12 mm becomes 0.012.
        return new FrameGeometry(g.batteryOnTop(),
                g.batteryPlateMm() / 1000.0d, g.electronicsMm() / 1000.0d);
    }
}
