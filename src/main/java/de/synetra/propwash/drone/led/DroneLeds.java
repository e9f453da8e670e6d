package de.synetra.propwash.drone.led;

import de.synetra.propwash.build.AccessoryType;
import de.synetra.propwash.drone.QuadcopterEntity;

import java.util.Optional;

/** Verbindet eine Drohne und ihr LED-Modul mit dem {@link LedAnimator}. */
public final class DroneLeds {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private DroneLeds() {
    }

    /** Die LED-Einstellungen aus den Tunes der Drohne. */
    public static LedSettings settings(QuadcopterEntity drone) {
        return LedSettings.of(drone.tune().values());
    }

    /** Das verbaute LED-Modul, falls es eines gibt. */
    public static Optional<AccessoryType> strip(QuadcopterEntity drone) {
        return LedSettings.strip(drone.build());
    }

    /** Der Animator-Eingang aus den Daten der Drohne. */
    public static LedAnimator.Input input(QuadcopterEntity drone, double seconds) {
        // The switch-off flag feeds into powered, so a switched-off strip renders every LED fully
        // transparent.
        boolean powered = LedAnimator.powered(
                drone.hasBattery(), drone.batteryCharge(), drone.ledsOff());
        return new LedAnimator.Input(
                drone.isArmed(), powered, drone.batteryCharge(), seconds);
    }

    /** Wird das LED-Modul vom Strom getrennt? Bei einem Modell ohne Modul immer {@code false}. */
    public static boolean switchedOff(QuadcopterEntity drone) {
        // Without a strip there is nothing to disconnect, so the flag alone never counts.
        return drone.ledsOff() && strip(drone).isPresent();
    }

    /**
     * Die aktuelle Lichtstaerke der LEDs; {@code 0} ohne LED-Modul bzw.
     * ohne Strom.
     */
    public static int luminance(QuadcopterEntity drone) {
        Optional<AccessoryType> strip = strip(drone);
        if (strip.isEmpty()) {
            return 0;
        }
        // Ticks become seconds at 20 ticks per second: tick 50 gives 2.5 s.
        return LedAnimator.luminance(settings(drone), strip.get().ledCount,
                input(drone, drone.tickCount / 20.0));
    }
}
