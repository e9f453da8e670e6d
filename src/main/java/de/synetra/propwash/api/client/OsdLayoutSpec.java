/*
 * Carries an OSD layout as JSON text with its format version; the constructor rejects null json,
 * versions below CURRENT_VERSION, and oversized json.
 */
package de.synetra.propwash.api.client;

import java.util.Objects;

/**
 * Die JSON-Beschreibung der OSD-Vorlage mit ihrer Formatversion.
 */
public record OsdLayoutSpec(int version, String json) {

    public static final int CURRENT_VERSION = 1;

    public static final int MAX_JSON_LENGTH = 8 * 1024;

    public OsdLayoutSpec {
        Objects.requireNonNull(json, "json");
        if (version < CURRENT_VERSION) {
            throw new IllegalArgumentException("OSD-Layout-Version muss mindestens " + CURRENT_VERSION + " sein: "
                    + version);
        }
        // The limit is 8 * 1024 = 8192 chars; exactly 8192 still passes.
        if (json.length() > MAX_JSON_LENGTH) {
            throw new IllegalArgumentException("OSD-Layout zu groß: " + json.length() + " Zeichen");
        }
    }
}
