package de.synetra.propwash.trick;

import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Whether trick intelligence runs for a given drone setup.
 *
 * <p>{@link #AUTO} is the default and follows the frame; {@link #ON} and
 * {@link #OFF} override it.
 */
public enum TrickMode {
    AUTO, ON, OFF;

    /**
     * Derived from the constant name, so renaming a constant changes its translation key.
     */
    private final String key = name().toLowerCase(Locale.ROOT);

    public String translationKey() {
        return "propwash.trick.mode." + key;
    }

    /**
     * Whether intelligence runs for {@code build}.
     *
     * <p>In {@link #AUTO}, a missing build never enables anything.
     */
    public boolean enabledFor(@Nullable DroneBuild build) {
        // ON enables even when build is null; OFF ignores the build entirely.
        return switch (this) {
            case AUTO -> build != null && freestyleFrame(build.frame());
            case ON -> true;
            case OFF -> false;
        };
    }

    /**
     * Whether {@code frame} is one whose role does tricks by default.
     */
    public static boolean freestyleFrame(@Nullable FrameType frame) {
        // A null frame never counts as freestyle.
        return frame != null && frame.definition().role().tricksByDefault();
    }
}
