package de.synetra.propwash.input;

import org.jspecify.annotations.Nullable;

/**
 * Wählt den Turtle-Modus per Schalter oder Taste.
 */
public final class TurtleSelector
{
    /** Ob Turtle gewählt ist. */
    private boolean selected;

    /** Ob die aktuelle Auswahl von der Taste stammt. Nur solche Auswahlen hebt das Loslassen
     *  der Taste wieder auf. */
    private boolean fromKey;

    /** Die Stellung, die der Kanal zuletzt meldete, oder {@code null}, solange der Kanal
     *  Turtle nicht meldet. Reagiert wird nur, wenn sie sich aendert. */
    private @Nullable Boolean lastSwitch;

    public boolean selected()
    {
        return selected;
    }

    public boolean fromKey()
    {
        return fromKey;
    }

    /**
     * @param active  Bitmaske der Schalter, die gerade angezogen sind.
     * @param readable  Bitmaske der Schalter, die der Kanal überhaupt liefert.
     *
     * @return {@code null}: Der Kanal meldet Turtle nicht.
     * */
    public static @Nullable Boolean fromSwitches(int active, int readable)
    {
        if (!SwitchEvaluator.isSet(readable, SwitchFunction.TURTLE)) return null;

        return SwitchEvaluator.isSet(active, SwitchFunction.TURTLE);
    }

    /** Uebernimmt eine frisch ausgewertete Schalterlage
     *
     * @return Ob sich die Auswahl dadurch geaendert hat. */
    public boolean observe(boolean device, int active, int readable)
    {
        // Without a device nothing is recorded, so lastSwitch still holds the last real position.
        if (!device) return false;

        Boolean fromSwitch = fromSwitches(active, readable);
        // Null-aware comparison. Only a change acts, so a switch left in one position doesn't
        // override a key toggle on every call.
        if (fromSwitch == null ? lastSwitch == null : fromSwitch.equals(lastSwitch)) return false;

        // Stored before acting so the same position is never applied twice.
        this.lastSwitch = fromSwitch;

        // Der Kanal meldet die Stellung: sie gilt.
        if (fromSwitch != null) return set(fromSwitch, false);

        // Der Kanal meldet nichts mehr: eine per Taste gewaehlte Auswahl bleibt, sonst wird
        // abgewaehlt.
        return !fromKey && set(false, false);
    }

    /** Taste: Turtle umschalten. */
    public boolean toggle()
    {
        set(!selected, true);
        // Returns the new state, not whether it changed.
        return selected;
    }

    /** Laesst die Taste los: eine per Taste gewaehlte Auswahl wird aufgehoben.
     *
     * @return Ob sich die Auswahl dadurch geaendert hat. */
    public boolean releaseKey()
    {
        // set() is called with key true, so fromKey stays true after the release.
        return fromKey && selected && set(false, true);
    }

    /** Setzt die Auswahl zurueck. */
    public void reset()
    {
        selected = false;
        fromKey = false;
        // With lastSwitch null, the next readable switch position is applied even if the switch
        // hasn't moved.
        lastSwitch = null;
    }

    /**
     * @param key  Ob das Setzen von der Taste kommt.
     * @return Ob die Auswahl eben dadurch wirklich wechselte. */
    private boolean set(boolean turtle, boolean key)
    {
        boolean changed = turtle != selected;
        selected = turtle;
        // fromKey follows the last caller even when the selection itself didn't change.
        fromKey = key;
        return changed;
    }
}
