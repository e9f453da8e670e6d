package de.synetra.propwash.server.rules;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Beschreibung einer serverseitigen Spielregel: Name, Art, Standardwert,
 * Wertebereich, Gruppe und Darstellung.
 *
 * <p>{@link #zeroSpecial()} gibt an, ob der Wert 0 eine eigene Bedeutung hat
 * und in Worten angezeigt wird.</p>
 */
public record RuleSpec(
        String name,
        Kind kind,
        int defaultValue,
        int min,
        int max,
        Group group,
        Display display,
        int step,
        boolean zeroSpecial
) {

    public static final String NAMESPACE = "propwash";

    /**
     * Only lower-case letters, digits and underscores; the name becomes part of the id and the
     * translation keys.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_]+");

    public RuleSpec {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(group, "group");
        Objects.requireNonNull(display, "display");
        if (!NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("Ungültiger Regelname: " + name);
        }
        // Switches must be exactly 0 to 1 with TOGGLE, so serialize and parse can map them to
        // false and true.
        if (kind == Kind.BOOL && (min != 0 || max != 1 || display != Display.TOGGLE)) {
            throw new IllegalArgumentException(name + ": Schalter brauchen 0/1 und TOGGLE");
        }
        // This also guarantees min <= max, which clamp relies on.
        if (min > max || defaultValue < min || defaultValue > max) {
            throw new IllegalArgumentException(name + ": Standard " + defaultValue + " außerhalb "
                    + min + "–" + max);
        }
        if (step < 1) {
            throw new IllegalArgumentException(name + ": Schrittweite " + step);
        }
        // Zero can only have a special meaning where it is the lowest allowed value.
        if (zeroSpecial && min != 0) {
            throw new IllegalArgumentException(name + ": Sonderwert 0 braucht Minimum 0");
        }
    }

    public static RuleSpec bool(String name, boolean defaultValue, Group group) {
        return new RuleSpec(name, Kind.BOOL, defaultValue ? 1 : 0, 0, 1, group, Display.TOGGLE, 1, false);
    }

    /** Ein Prozentregler; {@code zeroSpecial} sagt, ob 0 eine eigene Bedeutung hat. */
    public static RuleSpec percent(String name, int defaultValue, int min, int max, int step,
                                   boolean zeroSpecial, Group group) {
        return new RuleSpec(name, Kind.INT, defaultValue, min, max, group, Display.PERCENT,
                step, zeroSpecial);
    }

    /** Ein Stufenwert von 0 bis {@code max}, in Worten angezeigt. */
    public static RuleSpec levels(String name, int defaultValue, int max, Group group) {
        return new RuleSpec(name, Kind.INT, defaultValue, 0, max, group, Display.LEVELS, 1, false);
    }

    /** Eine freie Zahl. */
    public static RuleSpec number(String name, int defaultValue, int min, int max,
                                  boolean zeroSpecial, Group group) {
        return new RuleSpec(name, Kind.INT, defaultValue, min, max, group, Display.NUMBER, 1, zeroSpecial);
    }

    public String id() {
        return NAMESPACE + ":" + name;
    }

    public String translationKey() {
        return "gamerule." + NAMESPACE + "." + name;
    }

    public String descriptionKey() {
        return translationKey() + ".description";
    }

    public String valueKey(int value) {
        return translationKey() + ".value." + value;
    }

    public boolean defaultOn() {
        return defaultValue != 0;
    }

    /** Klemmt in den Wertebereich. */
    public int clamp(int value) {
        // For 0 to 200, -5 becomes 0 and 250 becomes 200. Step is not applied here.
        return Math.max(min, Math.min(max, value));
    }

    public boolean valid(int value) {
        return value >= min && value <= max;
    }

    /** Wird der Wert in Worten angezeigt? Stufen immer, sonst nur ein besonderer Wert 0. */
    public boolean labelled(int value) {
        // Levels always get a text; other displays only at 0, and only when zeroSpecial.
        return display == Display.LEVELS || (zeroSpecial && value == 0);
    }

    /** Wie der Wert als Gamerule-Text lebt. */
    public String serialize(int value) {
        // Any nonzero value is written as true for switches; numbers are written in decimal.
        return kind == Kind.BOOL ? Boolean.toString(value != 0) : Integer.toString(value);
    }

    /** Liest den Gamerule-Text; ungültige Werte werfen eine Ausnahme. */
    public int parse(String text) {
        if (text == null) {
            throw new IllegalArgumentException(name + ": kein Wert");
        }
        // Surrounding whitespace is accepted, but switch text is case-sensitive, so "True" fails.
        String trimmed = text.trim();
        if (kind == Kind.BOOL) {
            if ("true".equals(trimmed)) return 1;
            if ("false".equals(trimmed)) return 0;
            throw new IllegalArgumentException(name + ": kein Schalterwert: " + text);
        }
        final int value;
        try {
            value = Integer.parseInt(trimmed);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + ": keine Zahl: " + text, e);
        }
        // Out-of-range numbers are rejected rather than clamped, unlike with(). Step is not
        // checked.
        if (!valid(value)) {
            throw new IllegalArgumentException(name + ": " + value + " außerhalb " + min + "–" + max);
        }
        return value;
    }

    public enum Kind {
        BOOL,
        INT
    }

    /** Wie der Wert sichtbar wird: Schalter, Prozent, Stufen in Worten, nackte Zahl. */
    public enum Display {
        TOGGLE,
        PERCENT,
        /** Jede Stufe bekommt ihren Text über {@code .value.<n>}. */
        LEVELS,
        NUMBER
    }

    public enum Group {
        PHYSICS,
        WEATHER,
        BATTERY,
        CRASH,
        VIDEO,
        GAMEPLAY;

        public String key() {
            return "propwash.server.world_rules.group." + name().toLowerCase(Locale.ROOT);
        }
    }
}
