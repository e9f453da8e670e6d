package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pre-race checklist for a racer: one row per category, each covering a set of
 * {@link LapAssist} reasons. Pure, so the category mapping is testable without a screen.
 */
public final class AssistChecklist {
    private AssistChecklist() {
    }

    public enum Status {
        /** No reason of the category is present. */
        OK,
        /** At least one reason of the category is present. */
        FLAGGED,
        /** No reason present, but the needed gear is missing to check it. */
        INFO
    }

    /**
     * One checklist category. {@link #mask} is the reasons it covers; {@link #key} is the
     * lowercase enum name.
     */
    public enum Category {
        /**
         * of() and items() walk the categories in this declaration order, so a reason in two masks
         * goes to the earlier row.
         */
        PHYSICS(LapAssist.WORLD_PHYSICS.bit() | LapAssist.ZONE_PHYSICS.bit()),
        DRONE(LapAssist.CREATIVE_DRONE.bit() | LapAssist.PARTS_MISMATCH.bit()),
        GOGGLES(LapAssist.GOGGLES_LATENCY.bit()),
        HOLD(LapAssist.HOLD_MODE.bit()),
        /**
         * OTHER shares the rescue row, which is also the fallback in of().
         */
        RESCUE(LapAssist.RESCUE.bit() | LapAssist.OTHER.bit());

        private final int mask;

        Category(int mask) {
            this.mask = mask;
        }

        public int mask() {
            return mask;
        }

        public String key() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }

        /** The first category covering the reason; falls back to rescue. */
        public static Category of(LapAssist reason) {
            for (Category category : values()) {
                if (reason.in(category.mask)) {
                    return category;
                }
            }
            // A reason covered by no mask is reported on the rescue row.
            return RESCUE;
        }
    }

    /** One category row: its status and the reasons it covers. */
    public record Item(Category category, Status status, AssistReasons reasons) {
    }

    /**
     * Status per category: FLAGGED if any covered reason is present; INFO for the drone row
     * without a drone, and for the goggles row without goggles or a drone; OK otherwise.
     */
    public static List<Item> items(AssistReasons covers, boolean hasDrone, boolean hasGoggles) {
        List<Item> out = new ArrayList<>();
        for (Category category : Category.values()) {
            // Reasons outside every mask show in no row; covered() gives the union of the masks.
            AssistReasons own = covers.only(category.mask());
            Status status;
            // Flagged wins over info: a present reason shows even when the gear to check it is
            // missing.
            if (own.any()) {
                status = Status.FLAGGED;
            } else if (category == Category.DRONE && !hasDrone
                    || category == Category.GOGGLES && (!hasGoggles || !hasDrone)) {
                // Goggles can only be checked when both goggles and a drone are present.
                status = Status.INFO;
            } else {
                status = Status.OK;
            }
            out.add(new Item(category, status, own));
        }
        return out;
    }

    /** The reason bits covered by any checklist category. */
    public static int covered() {
        int mask = 0;
        for (Category category : Category.values()) {
            mask |= category.mask();
        }
        return mask;
    }
}
