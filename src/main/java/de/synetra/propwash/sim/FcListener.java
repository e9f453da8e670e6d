/*
 * Callback receiving the simulator and one flight-controller sample.
 */
package de.synetra.propwash.sim;

@FunctionalInterface
public interface FcListener {
    void onFcSample(DroneSim sim, FcSample sample);
}
