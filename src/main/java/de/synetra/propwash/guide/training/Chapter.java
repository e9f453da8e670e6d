package de.synetra.propwash.guide.training;

import java.util.List;

/**
 * Ein Kapitel des Kurses: eine nummerierte Gruppe von Lektionen mit Voraussetzungen.
 *
 * <p>Per Konvention liegt seine Darstellung unter {@code propwash.guide.training.chapter.<id>.*}.</p>
 *
 * @param id                      stabiler Bezeichner ({@code basics}, ...); unter anderem
 *                                Schluessel-Namensraum und {@code requires}-Verweis
 * @param number                  Anzeigenummer fuer "Kapitel N"
 * @param icon                    {@code Identifier}-String des Icons im GUI
 * @param requires                Voraussetzungs-Kapitel-{@linkplain #id() ids}; alle muessen
 *                                abgeschlossen sein, bevor dieses Kapitel freigespielt wird
 * @param lessons                 der geordnete Lektionsinhalt dieses Kapitels
 */
public record Chapter(String id, int number, String icon, List<String> requires, List<Lesson> lessons) {

    /** Gemeinsamer Uebersetzungsschluessel-Praefix der Kapitel. */
    public static final String PREFIX = "propwash.guide.training.chapter.";

    /**
     * List.copyOf makes both lists unmodifiable and detached from the caller's lists; a null list
     * or a null element fails here with a NullPointerException.
     */
    public Chapter {
        requires = List.copyOf(requires);
        lessons = List.copyOf(lessons);
    }

    /** Titel-Uebersetzungsschluessel ({@code ...chapter.<id>.title}). */
    public String titleKey() {
        return PREFIX + id + ".title";
    }

    /** Beschreibungs-Uebersetzungsschluessel ({@code ...chapter.<id>.description}). */
    public String descriptionKey() {
        return PREFIX + id + ".description";
    }

    /** Erreichbare Sterne-Obergrenze dieses Kapitels (drei pro Lektion). */
    public int maxStars() {
        // A chapter with four lessons allows twelve stars, and an empty chapter allows none.
        return lessons.size() * 3;
    }
}
