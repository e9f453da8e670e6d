package de.synetra.propwash.video.record;

/**
 * Wandelt ein Eingangssignal je nach Art der Umschaltlogik in Aufnahmebefehle.
 *
 * <p>{@link Kind#SWITCH} folgt einem Kippschalter (Start bei an, Stopp bei aus),
 * {@link Kind#BUTTON} schaltet die Aufnahme beim Drücken um, {@link Kind#LATCH}
 * schaltet bei jeder Flanke um.
 */
public final class RecordTrigger {

    /** Zuletzt gesehener Signalzustand. */
    private boolean last;
    private boolean primed;

    /** Setzt den Zustand zurück. */
    public void reset() {
        last = false;
        primed = false;
    }

    /**
     * Wertet den Signalzustand {@code active} aus; ohne {@code session} wird der Zustand
     * zurückgesetzt. Beim ersten Aufruf startet nur ein bereits aktiver Schalter die
     * Aufnahme, danach zählen nur Flanken. Liefert den auszuführenden Befehl.
     */
    public Action update(Kind kind, boolean session, boolean active) {
        // Leaving the session resets the trigger, so the next session begins by priming again.
        if (!session) {
            reset();
            return Action.NONE;
        }
        boolean previous = last;
        last = active;
        // The first update after a reset only records the state, so a held button or a latch
        // already on does not toggle. Only an active SWITCH starts.
        if (!primed) {
            primed = true;
            return kind == Kind.SWITCH && active ? Action.START : Action.NONE;
        }
        if (active == previous) {
            return Action.NONE;
        }
        return switch (kind) {
            case NONE -> Action.NONE;
            case SWITCH -> active ? Action.START : Action.STOP;
            // A button acts on press only and ignores release. LATCH toggles on both edges.
            case BUTTON -> active ? Action.TOGGLE : Action.NONE;
            case LATCH -> Action.TOGGLE;
        };
    }

    /** Art der Umschaltlogik. */
    public enum Kind {
        NONE, SWITCH, BUTTON, LATCH
    }

    /** Befehl, den ein Update auslösen kann. */
    public enum Action {
        NONE, START, STOP, TOGGLE
    }
}
