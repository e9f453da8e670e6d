/*
 * Turns a client-supplied course name into a bounded display string. clean walks the input by code
 * point, drops disallowed points, folds whitespace runs into one interior space and counts kept
 * points against MAX. named only tests for a non-null, non-empty string.
 */
package de.synetra.propwash.race;

import org.jspecify.annotations.Nullable;

/** Cleans course names, which clients can set. */
public final class CourseNames {
    /**
     * The limit counts code points, inserted spaces included, not chars.
     */
    public static final int MAX = 32;

    private CourseNames() {
    }

    /**
     * Strips section signs and control, format, surrogate, private-use and unassigned characters,
     * collapses whitespace runs into single interior spaces and keeps at most {@code MAX} code points.
     */
    public static String clean(@Nullable String value) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        boolean space = false;
        int points = 0;
        // The loop stops once MAX points are kept, so the rest of a long input is never scanned.
        for (int i = 0; i < value.length() && points < MAX;) {
            int point = value.codePointAt(i);
            i += Character.charCount(point);
            if (point == '§'
                    || Character.isISOControl(point) && !Character.isWhitespace(point)
                    || Character.getType(point) == Character.FORMAT
                    || Character.getType(point) == Character.SURROGATE
                    || Character.getType(point) == Character.PRIVATE_USE
                    || Character.getType(point) == Character.UNASSIGNED) {
                continue;
            }
            if (Character.isWhitespace(point) || Character.isSpaceChar(point)) {
                // Whitespace before any kept point leaves space false and is dropped; a pending
                // space is written only in front of the next kept point, so trailing whitespace
                // vanishes.
                space = !out.isEmpty();
                continue;
            }
            if (space) {
                // With 31 points kept, a pending space would leave no room for the next point, so
                // the loop ends instead; the result never ends with a space.
                if (points + 1 >= MAX) {
                    break;
                }
                out.append(' ');
                points++;
                space = false;
            }
            out.appendCodePoint(point);
            points++;
        }
        return out.toString();
    }

    public static boolean named(@Nullable String value) {
        return value != null && !value.isEmpty();
    }
}
