package de.synetra.propwash.api;

/**
 * A version of the API as {@code major.minor[.patch]}. A version satisfies a requirement with the
 * same major version and at least its minor version; the patch does not count.
 */
public record ApiVersion(int major, int minor, int patch) {

    /** Parses {@code "1.6.0"} or {@code "1.6"}; anything else throws an IllegalArgumentException. */
    public static ApiVersion parse(String text) {
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length < 2 || parts.length > 3) {
            throw new IllegalArgumentException("Keine API-Version: " + text);
        }
        try {
            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int patch = parts.length == 3 ? Integer.parseInt(parts[2]) : 0;
            return new ApiVersion(major, minor, patch);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Keine API-Version: " + text, e);
        }
    }

    /** Whether this version offers what {@code required} asks for. */
    public boolean satisfies(ApiVersion required) {
        return major == required.major && minor >= required.minor;
    }
}
