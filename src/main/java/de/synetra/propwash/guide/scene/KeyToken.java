package de.synetra.propwash.guide.scene;

import java.util.Objects;

/** Eine Taste, die ein Hinweis-Cue zeigt — Taste oder Maustaste. */
public record KeyToken(Kind kind, String value) {

    public enum Kind {
        /** Belegte Taste, angegeben über den Namen ihrer Tastenbelegung. */
        MAPPING,
        /** Maustaste — links, rechts, mitte. */
        MOUSE
    }

    /**
     * Button names to use as the value of Kind.MOUSE tokens.
     */
    public static final String MOUSE_LEFT = "left";
    public static final String MOUSE_RIGHT = "right";
    public static final String MOUSE_MIDDLE = "middle";

    /**
     * Both parts are required; a MOUSE value is not checked against the MOUSE_* constants.
     */
    public KeyToken {
        Objects.requireNonNull(kind, "kind");
        Objects.requireNonNull(value, "value");
    }

    /**
     * keyMappingName is the mapping's name, as in "key.sneak", not a key code.
     */
    public static KeyToken mapping(String keyMappingName) {
        return new KeyToken(Kind.MAPPING, keyMappingName);
    }

    public static KeyToken mouse(String button) {
        return new KeyToken(Kind.MOUSE, button);
    }

    public static KeyToken sneak() {
        return mapping("key.sneak");
    }

    public static KeyToken use() {
        return mapping("key.use");
    }

    public static KeyToken attack() {
        return mapping("key.attack");
    }
}
