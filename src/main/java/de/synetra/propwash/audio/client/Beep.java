package de.synetra.propwash.audio.client;

/**
 * Die Piep-Ereignisse des Audio-Moduls; abgespielt über {@link BeepPlayer}.
 */
public enum Beep {
    /**
     * A new constant needs a case in each switch in BeepPlayer. The arrays there size themselves
     * from values().
     */
    ARM,
    DISARM,
    LOW_BATTERY,
    GATE,
    LAP,
    COUNTDOWN,
    FINISH,
    CRASH,
    GO
}
