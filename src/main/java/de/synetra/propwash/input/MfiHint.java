package de.synetra.propwash.input;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Plans the {@code SDL_JOYSTICK_MFI} hint, which selects SDL's Apple MFi joystick backend on
 * macOS. The hint has to be in place before SDL initializes, so changing it on a running client
 * may need a restart ({@link #restartNeeded}).
 *
 * <p>An externally set value always wins; otherwise the user's option decides whether the hint is
 * pinned off or reset. Values are read like SDL reads a boolean string ({@link #enabled}).
 */
public final class MfiHint {
    /**
     * The name read from the environment and set as the SDL hint.
     */
    public static final String NAME = "SDL_JOYSTICK_MFI";

    /** The value that turns the backend off. */
    public static final String OFF = "0";

    /** Where the planned hint value comes from. */
    public enum Source {
        /** Not macOS: the hint is left alone. */
        NOT_MAC,
        /** An environment value is set: it is left untouched and the option is locked. */
        ENVIRONMENT,
        /** The user's option disables the Apple framework: pin the value off. */
        OPTION_OFF,
        /** The user opted into the Apple framework: reset the hint. */
        OPTION_ON;
    }

    /** The planned hint source, with the environment value if one was set. */
    public record Plan(Source source, @Nullable String environment) {
        /** The plan pins the hint off. */
        public boolean setsOff() {
            return source == Source.OPTION_OFF;
        }

        /** The plan resets the hint. */
        public boolean resets() {
            return source == Source.OPTION_ON;
        }

        /** True while SDL uses the Apple framework under this plan. */
        public boolean appleFramework() {
            // NOT_MAC and OPTION_ON leave the hint unpinned, and an unset hint reads as on, the
            // same as enabled(null).
            return switch (source) {
                case NOT_MAC, OPTION_ON -> true;
                case ENVIRONMENT -> enabled(this.environment);
                case OPTION_OFF -> false;
            };
        }

        /** True while an external SDL_JOYSTICK_MFI value governs the process. */
        public boolean optionLocked() {
            return source == Source.ENVIRONMENT;
        }
    }

    private MfiHint() {
    }

    /** Decides the hint plan for this launch. */
    public static Plan plan(boolean macOs, @Nullable String environment, boolean controllerDriverIsApple) {
        if (!macOs) {
            return new Plan(Source.NOT_MAC, null);
        }
        // Any non-null environment value wins over the user's option and locks it, even an empty
        // one.
        if (environment != null) {
            return new Plan(Source.ENVIRONMENT, environment);
        }
        return new Plan(controllerDriverIsApple ? Source.OPTION_ON : Source.OPTION_OFF, null);
    }

    /** True when both plans drive the hint themselves and drive it differently. */
    public static boolean restartNeeded(Plan applied, Plan wanted) {
        // Only OPTION_OFF and OPTION_ON plans set the hint themselves. Anything involving NOT_MAC
        // or ENVIRONMENT never asks for a restart. For example, OPTION_OFF to OPTION_ON needs one,
        // while ENVIRONMENT to OPTION_ON does not.
        if (!(applied.setsOff() || applied.resets()) || !(wanted.setsOff() || wanted.resets())) {
            return false;
        }
        return applied.source() != wanted.source();
    }

    /** SDL_GetStringBoolean-compatible reading of an override value (unset counts as on). */
    public static boolean enabled(@Nullable String value) {
        // A null or empty value counts as on. Examples of off are "0", "0x1" and "FALSE". Examples
        // of on are "1" and "no".
        if (value == null || value.isEmpty()) {
            return true;
        }
        // Anything not starting with '0' and not "false" reads as on.
        return value.charAt(0) != '0' && !value.toLowerCase(Locale.ROOT).equals("false");
    }
}
