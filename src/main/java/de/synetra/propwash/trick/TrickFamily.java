package de.synetra.propwash.trick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The groups the trick repertoire is organised into. Membership is read from each
 * trick, so the repertoire stays in one place.
 */
public enum TrickFamily {
    /**
     * The declaration order sets the section order in TrickCatalog.sections.
     */
    FLIPS_ROLLS, AIR, LOOPS, MATTY_SPLIT, SPINS, DIVES, OBSTACLES, SBANG_DEX, THREE_D;

    /**
     * Derived from the constant name, so renaming a constant changes its translation key.
     */
    private final String key = name().toLowerCase(Locale.ROOT);

    public String key() {
        return key;
    }

    public String translationKey() {
        return "propwash.trick.family." + key;
    }

    /** The tricks in this group, in catalogue order. */
    public List<TrickType> tricks() {
        // Builds a new list on every call by scanning the whole repertoire.
        List<TrickType> out = new ArrayList<>();
        for (TrickType type : TrickType.REPERTOIRE) {
            if (type.family() == this) {
                out.add(type);
            }
        }
        return Collections.unmodifiableList(out);
    }
}
