package de.synetra.propwash.rescue;

/** Was unter der Drohne liegt. */
public enum Ground {
    NONE,
    SOLID,
    FOLIAGE,
    WATER,
    LAVA,
    HAZARD,
    UNKNOWN;

    /** Nur fester Boden eignet sich zum Landen. */
    public boolean landable() {
        return this == SOLID;
    }
    /**
     * Lava and hazards count as lethal. They are also never landable.
     */
    public boolean lethal() {
        return this == LAVA || this == HAZARD;
    }
}
