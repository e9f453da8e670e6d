package de.synetra.propwash.drone.coating;

/**
 * Wiring for the waterproof coat.
 */
public final class CoatingModule {

    private CoatingModule() {
    }

    /**
     * Registers the coating component and the coating recipe's serializer.
     */
    public static void init() {
        // Each call only loads its class; the static fields do the registering.
        CoatingComponents.bootstrap();
        WaterproofCoatingRecipe.bootstrap();
    }
}
