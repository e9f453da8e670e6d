package de.synetra.propwash.api.flight;

/**
 * Quelle zusätzlicher Kräfte und Momente, die je Tick in eine {@link ForceSink} schreibt.
 */
@FunctionalInterface
public interface ForceProvider
{
    /**
     * Writes this tick's extra forces and torques into sink; state is only read.
     */
    void apply(FlightState state, ForceSink sink);
}
