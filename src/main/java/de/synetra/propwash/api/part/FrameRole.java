/*
 * Lists the frame roles, each with a lowercase key and a flag saying whether tricks are on by
 * default. `byKey` resolves a key case-insensitively by lowercasing it and comparing it with each
 * constant in declaration order. It returns empty for null or for an unknown key instead of
 * throwing.
 */
package de.synetra.propwash.api.part;

import java.util.Locale;
import java.util.Optional;

/** Frame-Rollen mit Schlüssel und Tricks-Voreinstellung. */
public enum FrameRole {
    WHOOP("whoop", true),
    TOOTHPICK("toothpick", true),
    CINEWHOOP("cinewhoop", true),
    FREESTYLE("freestyle", true),
    RACE("race", false),
    LONG_RANGE("long_range", false),
    CINELIFTER("cinelifter", false),
    X_CLASS("x_class", false);

    private final String key;
    private final boolean tricksByDefault;

    FrameRole(String key, boolean tricksByDefault) {
        this.key = key;
        this.tricksByDefault = tricksByDefault;
    }

    public String key() {
        return key;
    }

    public boolean tricksByDefault() {
        return tricksByDefault;
    }

    public static Optional<FrameRole> byKey(String key) {
        if (key == null) {
            return Optional.empty();
        }
        // `Locale.ROOT` keeps lowercasing independent of the system locale. Example: "LONG_RANGE"
        // finds `long_range`.
        String wanted = key.toLowerCase(Locale.ROOT);
        for (FrameRole role : values()) {
            if (role.key.equals(wanted)) {
                return Optional.of(role);
            }
        }
        return Optional.empty();
    }
}
