package de.synetra.propwash.zone;

import java.util.Collection;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Everything that makes a zone unusable.
 *
 * <p>Values are stable keys instead of prose. Size limits apply to the box, so
 * they cover a cylinder as well.</p>
 */
public final class ZoneCheck {
    public static final String NAME_EMPTY = "name_empty";
    public static final String NAME_TAKEN = "name_taken";
    public static final String TOO_SMALL = "too_small";
    public static final String TOO_LARGE = "too_large";
    public static final String OUTSIDE = "outside";
    public static final String TOO_MANY = "too_many";
    public static final String UNKNOWN = "unknown";
    public static final String DENIED = "denied";

    private ZoneCheck() {
    }

    /** The reason this zone can not be saved, or null if it can. */
    public static @Nullable String problem(Zone zone) {
        // Checks run in a fixed order, and only the first problem found is reported.
        if (zone.name().isEmpty()) {
            return NAME_EMPTY;
        }
        ZoneBox box = zone.box();
        // Non-finite values are caught first, because NaN fails every size and bound comparison
        // below and would pass them.
        if (!box.finite() || zone.dimension().length() > 128) {
            return OUTSIDE;
        }
        if (box.sizeX() < 1 || box.sizeY() < 1 || box.sizeZ() < 1) {
            return TOO_SMALL;
        }
        if (box.sizeX() > 1024 || box.sizeY() > 1024 || box.sizeZ() > 1024) {
            return TOO_LARGE;
        }
        // Horizontal coordinates are held to ±3E07 and Y to ±4096.
        if (Math.abs(box.minX()) > 3E07 || Math.abs(box.maxX()) > 3E07
            || Math.abs(box.minZ()) > 3E07 || Math.abs(box.maxZ()) > 3E07
            || box.minY() < -4096 || box.maxY() > 4096) {
            return OUTSIDE;
        }
        return null;
    }

    /** As above, against the zones that already exist. */
    public static @Nullable String problem(Zone zone, Collection<Zone> existing) {
        String own = problem(zone);
        if (own != null) {
            return own;
        }
        // A new zone needs no match; an existing id must be found among the existing zones.
        boolean known = zone.id() == Zone.NEW;
        int others = 0;
        for (Zone other : existing) {
            // The zone's own stored version is skipped for the name check, so keeping its name is
            // not a clash.
            if (other.id() == zone.id()) {
                known = true;
            } else {
                others++;
                if (sameName(other.name(), zone.name())) {
                    return NAME_TAKEN;
                }
            }
        }
        if (!known) {
            return UNKNOWN;
        }
        // The count limit applies only when adding; editing an existing zone always passes it.
        if (zone.id() == Zone.NEW && others >= 128) {
            return TOO_MANY;
        }
        return null;
    }

    public static boolean sameName(String a, String b) {
        // Case is ignored, using the root locale so results don't depend on the system language.
        return a.toLowerCase(Locale.ROOT).equals(b.toLowerCase(Locale.ROOT));
    }
}
