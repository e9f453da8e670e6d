package de.synetra.propwash.api.client;

import de.synetra.propwash.api.build.TuneSpec;

/**
 * Client-Zugriff auf Stick-Rates, Expo und Motormapping.
 */
public interface ClientTune {

    /** Sind die Werte verfuegbar? */
    boolean available();

    /**
     * The values in use now, as opposed to the fixed defaults().
     */
    TuneSpec current();

    /** Die Vorgabewerte. */
    TuneSpec defaults();

    /** Uebernimmt die Werte; false, wenn das nicht moeglich ist. */
    boolean apply(TuneSpec tune);
}
