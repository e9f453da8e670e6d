package de.synetra.propwash.video.record;

import java.util.Locale;

/** Which encoder backend new recordings use. */
public enum EncoderChoice {

    /** Pick the backend automatically. */
    AUTO,

    /** Force the built-in encoder. */
    BUILTIN;

    public String key() {
        // Derived from the constant name, so renaming a constant changes its key and its
        // translation key.
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "propwash.video.record.encoder." + key();
    }
}
