package de.synetra.propwash.join;

import de.synetra.propwash.Constants;
import de.synetra.propwash.build.PartAvailability;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Laufende Add-on-Sitzung eines Clients: welche Add-ons nur beim Client vorhanden und auf diesem Server
 * für die Sitzung inaktiv sind. Änderungen werden über {@link #onChange} gemeldet, die Filterung selbst
 * übernimmt {@link PartAvailability}.
 */
public final class AddonSession {
    /**
     * Starts as true so that no announcement can be taken before the first session is activated.
     */
    private static final AtomicBoolean ANNOUNCED = new AtomicBoolean(true);
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile ClientOnlyAddons current = ClientOnlyAddons.NONE;

    private AddonSession() {}

    public static ClientOnlyAddons current() {
        return current;
    }

    /** Aktiv, wenn dieser Namensraum auf diesem Server mitläuft. */
    public static boolean active(String namespace) {
        return PartAvailability.active(namespace);
    }

    public static void onChange(Runnable listener) {
        LISTENERS.add(listener);
    }

    /** Neue Sitzung anwenden; die Listener hören nur bei einer Änderung davon. */
    public static synchronized void activate(ClientOnlyAddons addons) {
        ClientOnlyAddons before = current;
        current = addons;
        PartAvailability.set(addons.namespaces());
        // Eine Sitzung ohne Inaktive braucht keine Ankündigung
        ANNOUNCED.set(addons.isEmpty());
        if (!addons.isEmpty()) {
            Constants.LOG.info("Propwash: Add-ons nur bei dir, auf diesem Server für diese Sitzung inaktiv: {} "
                    + "(Namensräume {}, {} Teile)", String.join(", ", addons.names()), addons.sortedNamespaces(),
                    addons.parts());
        }
        // Listeners run only when the new session is not equal to the old one, so reapplying the
        // same result stays silent.
        if (!before.equals(addons)) {
            fire();
        }
    }

    /** Verbindung beendet: alles wieder an. */
    public static synchronized void clear() {
        ClientOnlyAddons before = current;
        // With nothing inactive and no filtering active there is nothing to reset, so a fresh
        // connection logs nothing and fires no listeners.
        if (before.isEmpty() && !PartAvailability.filtering()) {
            return;
        }
        current = ClientOnlyAddons.NONE;
        PartAvailability.clear();
        // Keine offene Ankündigung in die nächste Verbindung mitnehmen
        ANNOUNCED.set(true);
        Constants.LOG.info("Propwash: Verbindung beendet, alle Add-ons wieder aktiv ({})",
                String.join(", ", before.names()));
        fire();
    }

    /**
     * Darf die Chatansage jetzt raus? Höchstens einmal pro Sitzung und nur, wenn Add-ons inaktiv sind.
     */
    public static boolean takeAnnouncement() {
        // getAndSet uses up the flag even when the session turns out to be empty.
        return !ANNOUNCED.getAndSet(true) && !current.isEmpty();
    }

    private static void fire() {
        for (Runnable listener : LISTENERS) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                Constants.LOG.error("Propwash: Reaktion auf geänderte Add-on-Sitzung fehlgeschlagen", e);
            }
        }
    }
}
