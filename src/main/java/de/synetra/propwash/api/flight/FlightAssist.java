package de.synetra.propwash.api.flight;

/**
 * Ein Modul, das aus dem Flugzustand Vorgaben für den Flugcontroller schreibt.
 */
@FunctionalInterface
public interface FlightAssist
{
    /**
     * Reads the state and writes this tick's setpoints into out.
     */
    void update(FlightState state, AssistOutput out);

    /** Gewünschte Sensorreichweite; standardmäßig 0. */
    default double sensorRange()
    {
        return 0;
    }

    /** Setzt internen Zustand zurück; standardmäßig ohne Wirkung. */
    default void reset()
    {
    }
}
