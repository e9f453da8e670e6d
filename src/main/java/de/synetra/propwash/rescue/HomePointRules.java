/*
 * Validates home point coordinates and turns an edit into either the record to store or the reason
 * it is refused. check tests in a fixed order: finite coordinates, then dimension, then height
 * band, then world border, so an input failing several tests reports the first one. edit resolves
 * the edited point and keeps the current record when the place is unchanged. Otherwise it checks
 * the point and stamps it as a command edit. lowest and highest widen the world's height range by
 * HEIGHT_SLACK on each side.
 */
package de.synetra.propwash.rescue;

import org.jspecify.annotations.Nullable;

public final class HomePointRules {
    // How far a home point may lie below the world's bottom or above its top.
    public static final double HEIGHT_SLACK = 64;

    private HomePointRules() {}

    /**
     * Returns null when the point is acceptable. The height band is inclusive: with minY -64 and
     * maxY 320, any y from -128 to 384 passes, while 384.5 gives HEIGHT.
     */
    public static @Nullable Problem check(
            double x,
            double y,
            double z,
            String dimension,
            String droneDimension,
            int minY,
            int maxY,
            boolean insideBorder
    ) {
        // This test must come first, because a NaN y would pass both height comparisons below;
        // every comparison with NaN is false.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return Problem.INVALID;
        }
        if (!dimension.equals(droneDimension)) {
            return Problem.DIMENSION;
        }
        if (y < lowest(minY) || y > highest(maxY)) {
            return Problem.HEIGHT;
        }
        if (!insideBorder) {
            return Problem.BORDER;
        }
        return null;
    }

    // An edit that names the current place keeps the current record unchanged.
    public static Edit edit(@Nullable HomePoint current, HomePoint edited, String droneDimension,
            int minY, int maxY, boolean insideBorder, long now) {
        // The edit is resolved against the drone's dimension and the current time before anything
        // else, so the place comparison and the checks both see the resolved point.
        HomePoint target = edited.resolved(droneDimension, now);
        if (current != null && current.samePlace(target)) {
            // The existing record is returned itself with no problem, so its stamp and source stay
            // as they were.
            return new Edit(current, null);
        }

        // Same dimension as the current point but not the drone's: move it into the drone's dimension
        if (current != null && target.dimension().equals(current.dimension())
                && !target.dimension().equals(droneDimension)) {
            // After this rewrite the DIMENSION check cannot fail for such an edit. An edit naming
            // a dimension that differs from both the current point and the drone still fails.
            target = new HomePoint(target.x(), target.y(), target.z(), droneDimension,
                    target.gameTime(), target.source());
        }

        Problem problem = check(target.x(), target.y(), target.z(), target.dimension(),
                droneDimension, minY, maxY, insideBorder);
        if (problem != null) {
            return new Edit(null, problem);
        }
        // Any accepted point is passed to stamped with now and Source.COMMAND, whatever source the
        // edit carried.
        return new Edit(target.stamped(now, HomePoint.Source.COMMAND), null);
    }

    /**
     * edit fills home with a null problem on success, or problem with a null home on refusal.
     */
    public record Edit(@Nullable HomePoint home, @Nullable Problem problem) {
    }

    public static double lowest(int minY) {
        return minY - HEIGHT_SLACK;
    }

    public static double highest(int maxY) {
        return maxY + HEIGHT_SLACK;
    }

    public enum Problem {
        INVALID,
        DIMENSION,
        HEIGHT,
        BORDER
    }
}
