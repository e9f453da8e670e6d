package de.synetra.propwash.api.flight;

import java.util.List;
import java.util.function.Function;

/**
 * Registrierung von Assist-Modulen und Kraftquellen.
 */
public interface FlightExtensions
{
    /** Trägt eine Fabrik ein, die je Drohnenprofil ein Assist-Modul liefert. */
    void registerAssist(String area, Function<DroneProfile, FlightAssist> factory);

    /** Trägt eine Fabrik ein, die je Drohnenprofil eine Kraftquelle liefert. */
    void registerForces(String area, Function<DroneProfile, ForceProvider> factory);

    /**
     * Identifiers of the registered assist factories; forceIds is the counterpart for force
     * factories.
     */
    List<String> assistIds();

    List<String> forceIds();
}
