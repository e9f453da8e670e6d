package de.synetra.propwash.content.client;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Size budgets for item displays, in blocks, per display context. Hand budgets for parts scale
 * down with the part's length.
 */
public final class ItemSizeRule {

    /** A display budget: widest view, depth, minimum size and bulk. */
    public record Limit(float view, float depth, float min, float bulk) {

        public Limit(float view, float depth, float min) {
            // An infinite bulk budget makes the bulk clause hold for any finite size.
            this(view, depth, min, Float.POSITIVE_INFINITY);
        }

        /** Fits when both the size and the bulk clause hold. */
        public boolean fits(float x, float y, float z) {
            return fitsSize(x, y, z) && fitsBulk(x, y, z);
        }

        /** The size clause alone: the wider of x and y within the view, z within the depth, and
         *  the largest dimension at least the minimum. */
        public boolean fitsSize(float x, float y, float z) {
            // The 2% slack applies to the upper budgets only; the minimum is checked exactly.
            return Math.max(x, y) <= view * TOLERANCE
                    && z <= depth * TOLERANCE
                    && Math.max(Math.max(x, y), z) >= min;
        }

        /** The bulk clause alone: the equivalent cube edge within the bulk budget. */
        public boolean fitsBulk(float x, float y, float z) {
            return bulkOf(x, y, z) <= bulk * TOLERANCE;
        }
    }

    /** Slack allowed over each budget. */
    public static final float TOLERANCE = 1.02F;

    /** The ground budget: view and depth, minimum size, and bulk. */
    public static final float GROUND_MAX = 0.5F;
    public static final float GROUND_MIN = 0.15F;
    public static final float GROUND_BULK = 0.3F;

    /**
     * Map.of rejects duplicate keys. Contexts missing here yield an empty limit.
     */
    private static final Map<String, Limit> LIMITS = Map.of(
            "gui", new Limit(1.04F, Float.POSITIVE_INFINITY, 0.5F),
            "ground", new Limit(GROUND_MAX, GROUND_MAX, GROUND_MIN, GROUND_BULK),
            "fixed", new Limit(1.5F, 1.0F, 0.3F),
            "on_shelf", new Limit(1.1F, 2.0F, 0.3F),
            "thirdperson_righthand", new Limit(1.2F, 1.2F, 0.1F),
            "thirdperson_lefthand", new Limit(1.2F, 1.2F, 0.1F),
            "firstperson_righthand", new Limit(0.9F, 0.9F, 0.1F),
            "firstperson_lefthand", new Limit(0.9F, 0.9F, 0.1F),
            "head", new Limit(1.0F, 1.3F, 0.1F)
    );
    /** The display contexts, in display order. */
    public static final List<String> CONTEXTS = List.of("gui", "ground", "fixed",
            "on_shelf", "thirdperson_righthand", "thirdperson_lefthand",
            "firstperson_righthand", "firstperson_lefthand", "head");

    private ItemSizeRule() {
    }

    /** Whether the context is a first- or third-person hand. */
    public static boolean isHand(String context) {
        // Only these two prefixes count as hands; "head" and the rest do not.
        return context.startsWith("firstperson_") || context.startsWith("thirdperson_");
    }

    /** Hand budgets scale by {@code (L / HAND_FULL_MM) ^ HAND_EXPONENT}, clamped to
     *  {@code [HAND_MIN_FACTOR, 1]}; lengths that are not positive and finite keep the full budget. */
    public static final float HAND_FULL_MM = 180;
    public static final float HAND_EXPONENT = 0.6F;
    public static final float HAND_MIN_FACTOR = 0.25F;

    public static float handFactor(float lengthMillimetres) {
        // NaN passes the first test but fails isFinite, so it also keeps the full budget.
        if (lengthMillimetres <= 0 || !Float.isFinite(lengthMillimetres)) {
            return 1F;
        }
        // 90 mm gives 0.5 ^ 0.6 ≈ 0.66. 10 mm gives ≈ 0.18, clamped to 0.25. Anything over 180 mm
        // clamps to 1.
        return Math.clamp((float) Math.pow(lengthMillimetres / HAND_FULL_MM, HAND_EXPONENT),
                HAND_MIN_FACTOR, 1F);
    }

    /**
     * A part's hand budget before length scaling: the view for first and third person, and the
     * depth.
     */
    public static final float PART_FIRST_PERSON_VIEW = 0.6F;
    public static final float PART_THIRD_PERSON_VIEW = 0.47F;
    public static final float PART_HAND_BOX = 0.95F;

    /** Hand contexts take the tighter of the general limit and the length-scaled part budget;
     *  other contexts take the general limit. */
    public static Optional<Limit> partLimit(String context, float lengthMillimetres) {
        Limit view = LIMITS.get(context);
        // Unknown contexts give empty; non-hand contexts get the general limit unchanged.
        if (view == null || !isHand(context)) {
            return Optional.ofNullable(view);
        }
        float factor = handFactor(lengthMillimetres);
        float capTile = context.startsWith("firstperson_")
                ? PART_FIRST_PERSON_VIEW : PART_THIRD_PERSON_VIEW;
        // First person at 90 mm gives view min(0.9, 0.6 × 0.66 ≈ 0.40) and depth min(0.9, 0.95 ×
        // 0.66 ≈ 0.63). The three-argument constructor leaves bulk unbounded.
        return Optional.of(new Limit(Math.min(view.view(), capTile * factor),
                Math.min(view.depth(), PART_HAND_BOX * factor), view.min()));
    }

    /** Equivalent cube edge: the cube root of the bounding box's volume. */
    public static float bulkOf(float x, float y, float z) {
        // The product is taken in double to keep float precision. A negative volume is clamped to
        // 0.
        return (float) Math.cbrt(Math.max(0, (double) x * y * z));
    }

    public static Optional<Limit> limit(String context) {
        return Optional.ofNullable(LIMITS.get(context));
    }

}
