/*
 * Hooks drones into LambDynamicLights when its initializer runs. It forces DroneLedLuminance's
 * type to register, attaches the LED luminance to the drone entity type through the entity light
 * source event, then flags LambDynamicLightsCompat as initialized.
 */
package de.synetra.propwash.compat.lambdynamiclights;

import de.synetra.propwash.Constants;
import de.synetra.propwash.drone.DroneModule;

import dev.lambdaurora.lambdynlights.api.DynamicLightsContext;
import dev.lambdaurora.lambdynlights.api.DynamicLightsInitializer;

/**
 * Registriert die LED-Leuchtkörper der Drohnen bei LambDynamicLights.
 */
public final class PropwashDynamicLights implements DynamicLightsInitializer {
    @Override
    public void onInitializeDynamicLights(final DynamicLightsContext context) {
        // Erzwingt die Initialisierung von DroneLedLuminance und damit die Registrierung des Typs.
        DroneLedLuminance.TYPE.id();

        context.entityLightSourceManager()
                .onRegisterEvent()
                .register(registration -> registration.register(DroneModule.DRONE.get(), DroneLedLuminance.INSTANCE));

        // Set only after the listener has been added, so initialized() turns true only once
        // registration is wired up.
        LambDynamicLightsCompat.markInitialized();
        Constants.LOG.info("LambDynamicLights erkannt: LED-Streifen der Drohnen sind echte Lichtquellen");
    }
}
