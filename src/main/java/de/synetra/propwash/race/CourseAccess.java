package de.synetra.propwash.race;

/**
 * Zugriffsrechte für Rennkurse.
 *
 * <ul>
 *   <li>Bearbeiten und Löschen setzen Baurecht in derselben Dimension voraus.</li>
 *   <li>Mit Besitzer bearbeiten Eigentümer und Operatoren. Einen Kurs ohne
 *       Besitzer darf jeder in Reichweite bearbeiten.</li>
 *   <li>Operatoren dürfen jeden Kurs löschen, Eigentümer nur eigene Kurse,
 *       die nicht aus der Welt stammen.</li>
 * </ul>
 */
public enum CourseAccess {
    ALLOWED,
    NO_BUILD,
    OTHER_DIMENSION,
    NOT_OWNER,
    TOO_FAR,
    WORLD_COURSE;

    public boolean allowed() {
        return this == ALLOWED;
    }

    /**
     * The order of checks decides which reason is reported: build rights first, then dimension.
     * Owners and operators skip the distance check. Only ownerless courses require being near.
     */
    public static CourseAccess edit(boolean buildRights, boolean sameDimension, boolean ownerless,
                                    boolean owner, boolean operator, boolean near) {
        if (!buildRights) {
            return NO_BUILD;
        } else if (!sameDimension) {
            return OTHER_DIMENSION;
        } else if (owner || operator) {
            return ALLOWED;
        } else if (!ownerless) {
            return NOT_OWNER;
        }
        return near ? ALLOWED : TOO_FAR;
    }

    /**
     * Deletion ignores distance. Operators may delete any course, including world courses. Owners
     * may delete their own courses unless they are world courses.
     */
    public static CourseAccess delete(boolean buildRights, boolean sameDimension, boolean owner,
                                      boolean operator, boolean worldCourse) {
        if (!buildRights) {
            return NO_BUILD;
        } else if (!sameDimension) {
            return OTHER_DIMENSION;
        } else if (operator) {
            return ALLOWED;
        } else if (!owner) {
            return NOT_OWNER;
        }
        return worldCourse ? WORLD_COURSE : ALLOWED;
    }

    /** Liegt der quadrierte Abstand innerhalb der Reichweite in Blöcken? */
    public static boolean near(double distanceSquared, double blocks) {
        // Compares squared values, so no square root is needed. The bound is inclusive: with
        // blocks 8, a distanceSquared of exactly 64 is still near.
        return distanceSquared <= blocks * blocks;
    }
}
