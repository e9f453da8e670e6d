package de.synetra.propwash.rescue;

import java.util.Locale;

/** Was die Drohne tut, wenn die Funkverbindung abreißt. */
public enum FailsafeAction {
    /** Selbstständig heimfliegen und landen. */
    RETURN_HOME,
    /** Motoren aus, die Drohne fällt. */
    DROP;

    /** Übersetzungsschlüssel der Aktion. */
    public String translationKey() {
        // Example: RETURN_HOME gives "propwash.rescue.failsafe.return_home". Renaming a constant
        // changes its key.
        return "propwash.rescue.failsafe." + name().toLowerCase(Locale.ROOT);
    }
}
