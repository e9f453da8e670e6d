package de.synetra.propwash.drone.tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * The drone's tag protocol: owner and pilot tags plus flight state flags.
 */
public final class DroneTagRules {

    /**
     * Both prefixes end in an underscore and differ from each other. Replacing one kind of tag
     * therefore never touches the other kind.
     */
    public static final String OWNER_PREFIX = "pw_owner_";
    public static final String PILOT_PREFIX = "pw_pilot_";

    /** The drone is flown by a live pilot. */
    public static final String FLYING = "pw_flying";

    public static final String AUTOPILOT = "pw_autopilot";

    /** Stands in for every character a selector cannot carry. */
    public static final char REPLACEMENT = '_';

    private DroneTagRules() {}

    public static String ownerTag(String player) {
        return OWNER_PREFIX + safeName(player);
    }

    public static String pilotTag(String player) {
        return PILOT_PREFIX + safeName(player);
    }

    /** The name with every selector-unsafe character replaced; null or empty yields one replacement. */
    public static String safeName(String player) {
        // An empty name still yields "_". A generated tag is therefore never the bare prefix,
        // which player() skips.
        if (player == null || player.isEmpty()) {
            return String.valueOf(REPLACEMENT);
        }
        var name = new StringBuilder(player.length());
        for (int i = 0; i < player.length(); i++) {
            char c = player.charAt(i);
            // Replacement is one character for one character. Distinct names can collide, e.g.
            // "a.b" and "a-b" both become "a_b".
            name.append(selectorSafe(c) ? c : REPLACEMENT);
        }
        return name.toString();
    }

    public static boolean selectorSafe(char c) {
        // ASCII only: accented letters and other non-ASCII characters are replaced.
        return c >= 'a' && c <= 'z'
                || c >= 'A' && c <= 'Z'
                || c >= '0' && c <= '9'
                || c == '_';
    }

    /**
     * The minimal change that leaves exactly one {@code prefix} tag carrying {@code tag}.
     *
     * @throws IllegalArgumentException when {@code tag} does not start with the prefix
     */
    public static Change replace(Collection<String> current, String prefix, String tag) {
        if (!tag.startsWith(prefix)) {
            throw new IllegalArgumentException(tag + " does not start with " + prefix);
        }
        var remove = new ArrayList<String>();
        for (var existing : current) {
            // Every other prefixed tag goes; sorted so the same tags yield the same change.
            if (existing.startsWith(prefix) && !existing.equals(tag)) {
                remove.add(existing);
            }
        }
        remove.sort(null);
        // When the tag is already present nothing is added. A drone already in the target state
        // gets an empty Change.
        return new Change(remove, current.contains(tag) ? List.of() : List.of(tag));
    }

    /** The player behind a prefixed tag, should one exist. */
    public static Optional<String> player(Collection<String> tags, String prefix) {
        // Sorting makes the pick independent of collection order when several prefixed tags exist.
        // The result is the sanitized name, not the original.
        return tags.stream()
                .filter(tag -> tag.startsWith(prefix) && tag.length() > prefix.length())
                .sorted()
                .findFirst()
                .map(tag -> tag.substring(prefix.length()));
    }

    /** Flying means piloted by a pilot who is alive. */
    public static boolean flying(boolean piloted, boolean pilotAlive) {
        return piloted && pilotAlive;
    }

    /** Autopilot means not piloted while the server flies the drone. */
    public static boolean autopilot(boolean piloted, boolean serverFlies) {
        return !piloted && serverFlies;
    }

    /** Mirror the drone's flight state into its tags: only divergences produce an edit. */
    public static Change flightState(Collection<String> current, boolean flying, boolean autopilot) {
        // Each flag contributes at most one entry, so two slots suffice.
        var remove = new ArrayList<String>(2);
        var add = new ArrayList<String>(2);
        mirror(current, FLYING, flying, remove, add);
        mirror(current, AUTOPILOT, autopilot, remove, add);
        return new Change(remove, add);
    }

    private static void mirror(Collection<String> current, String tag, boolean present,
                               List<String> remove, List<String> add) {
        boolean has = current.contains(tag);
        if (present && !has) {
            add.add(tag);
        } else if (!present && has) {
            remove.add(tag);
        }
    }

    /** A tag edit in neutral vocabulary, applied to a drone by {@link DroneTags}. */
    public record Change(List<String> remove, List<String> add) {
        public Change {
            // Copies make a Change immutable. List.copyOf throws on null elements.
            remove = List.copyOf(remove);
            add = List.copyOf(add);
        }

        public boolean isEmpty() {
            return remove.isEmpty() && add.isEmpty();
        }
    }
}
