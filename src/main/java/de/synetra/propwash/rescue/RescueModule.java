/*
 * Starts the rescue features: autonomous returns, home points and home resets.
 */
package de.synetra.propwash.rescue;

public final class RescueModule {
    private RescueModule() {}

    public static void init() {
        AutonomousReturns.init();
        HomePoints.init();
        HomeResets.init();
    }
}
