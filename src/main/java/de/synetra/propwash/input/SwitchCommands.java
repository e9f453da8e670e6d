package de.synetra.propwash.input;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Normalisation and storage maintenance for switch commands ({@link SwitchCommand}),
 * kept in one place so that callers do not carry their own version.
 */
public final class SwitchCommands {

    /** maximum length of a normalised command */
    public static final int MAX_LENGTH = 256;

    public static final String PREFIX = "/";

    public enum Problem { NONE, TOO_LONG, ILLEGAL_CHARACTER }

    private SwitchCommands() {
    }

    /**
     * Normalised command as stored: whitespace runs collapsed to single spaces, trimmed and
     * prefixed with {@code /}; empty when nothing but the prefix remains.
     */
    public static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(raw.length() + 1);
        boolean pendingSpace = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isWhitespace(c)) {
                // Only a gap after some kept character can yield a space, so leading whitespace is
                // dropped. Trailing whitespace leaves the flag set but is never appended. Example:
                // "  a \t b  " becomes "a b".
                pendingSpace = out.length() > 0;
            } else {
                if (pendingSpace) {
                    out.append(' ');
                    pendingSpace = false;
                }
                out.append(c);
            }
        }
        if (out.isEmpty()) {
            return "";
        }
        String text = out.toString();
        // The prefix is added only when missing, so "/x" and "x" both become "/x".
        if (!text.startsWith(PREFIX)) {
            text = PREFIX + text;
        }
        // A lone prefix counts as empty, for example "  /  " gives "/" and then "".
        return text.length() <= PREFIX.length() ? "" : text;
    }

    /** plausibility of a normalised command; NONE means usable */
    public static Problem problem(String normalized) {
        // An empty command means no command, so it reports NONE rather than a problem.
        if (normalized == null || normalized.isEmpty()) {
            return Problem.NONE;
        }
        // The length limit applies to the normalised text including the prefix.
        if (normalized.length() > MAX_LENGTH) {
            return Problem.TOO_LONG;
        }
        for (int i = 0; i < normalized.length(); i++) {
            if (!allowedCharacter(normalized.charAt(i))) {
                return Problem.ILLEGAL_CHARACTER;
            }
        }
        return Problem.NONE;
    }

    /** {@link #normalize(String)} + {@link #problem(String)} in one */
    public static Problem check(String raw) {
        return problem(normalize(raw));
    }

    /**
     * Control characters and the Minecraft section sign are illegal; other characters are allowed.
     */
    public static boolean allowedCharacter(int c) {
        // Characters below 0x20 and 0x7F are rejected; 0xA7 is the section sign.
        return c != 0xA7 && c >= 0x20 && c != 0x7F;
    }

    /** the command without its prefix; empty for empty input */
    public static String body(String normalized) {
        return normalized == null || normalized.length() <= PREFIX.length()
                ? ""
                : normalized.substring(PREFIX.length());
    }

    /** stored shape as the editor writes it: normalised, but empty when implausible */
    public static String cleanStored(String raw) {
        String normalized = normalize(raw);
        // An implausible command is stored as empty, not truncated or stripped.
        return problem(normalized) == Problem.NONE ? normalized : "";
    }

    // --- storage maintenance ------------------------------------------------------------------

    /** independent copy — commands are mutable and must not be shared */
    public static Map<String, SwitchCommand> copy(Map<String, SwitchCommand> source) {
        Map<String, SwitchCommand> copy = new LinkedHashMap<>();
        if (source != null) {
            for (Map.Entry<String, SwitchCommand> e : source.entrySet()) {
                // Entries with a null key or value are dropped from the copy.
                if (e.getKey() != null && e.getValue() != null) {
                    copy.put(e.getKey(), e.getValue().copy());
                }
            }
        }
        return copy;
    }

    /**
     * Reduces the map to legal slots with sanitised, nonempty commands — storage order is
     * the slot order.
     */
    public static Map<String, SwitchCommand> sanitize(Map<String, SwitchCommand> source) {
        Map<String, SwitchCommand> clean = new LinkedHashMap<>();
        if (source == null) {
            return clean;
        }
        // Only keys of command slots survive, in slot order. The same command objects are
        // sanitised in place and put into the result without copying, so the source map sees the
        // changes.
        for (SwitchFunction function : SwitchFunction.commands()) {
            SwitchCommand command = source.get(DeviceProfile.key(function));
            if (command == null) {
                continue;
            }
            command.sanitize();
            if (!command.empty()) {
                clean.put(DeviceProfile.key(function), command);
            }
        }
        return clean;
    }

    /** command for a slot, otherwise an empty new object (null-safe, non-command-safe) */
    public static SwitchCommand get(Map<String, SwitchCommand> commands, SwitchFunction function) {
        // The fresh object returned for a missing or non-command slot is not in the map. Edits to
        // it are stored only through put.
        SwitchCommand command = commands == null || !function.command()
                ? null
                : commands.get(DeviceProfile.key(function));
        return command == null ? new SwitchCommand() : command;
    }

    /**
     * Sets a slot to a copy of the command, or removes it when the command is null or empty.
     */
    public static void put(Map<String, SwitchCommand> commands, SwitchFunction function, SwitchCommand command) {
        // Non-command functions are ignored without error.
        if (!function.command()) {
            return;
        }
        if (command == null || command.empty()) {
            commands.remove(DeviceProfile.key(function));
        } else {
            // A copy is stored so later edits to the caller's object do not reach the map.
            commands.put(DeviceProfile.key(function), command.copy());
        }
    }
}
