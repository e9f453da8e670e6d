/*
 * Names the two video link kinds, analog and digital, each with a lowercase key that byKey matches
 * case-insensitively.
 */
package de.synetra.propwash.api.part;

import java.util.Locale;
import java.util.Optional;

/**
 * Art der Videoübertragung.
 */
public enum VideoLink {

    ANALOG("analog"),
    DIGITAL("digital");

    private final String key;

    VideoLink(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * The input is lowercased with Locale.ROOT before comparison; null or an unknown key returns
     * an empty Optional.
     */
    public static Optional<VideoLink> byKey(String key) {
        if (key == null) return Optional.empty();
        String wanted = key.toLowerCase(Locale.ROOT);
        for (VideoLink link : values()) {
            if (link.key.equals(wanted)) return Optional.of(link);
        }
        return Optional.empty();
    }
}
