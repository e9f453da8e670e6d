package de.synetra.propwash.drone;

import de.synetra.propwash.api.part.Mounts;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.FrameType;
import de.synetra.propwash.build.PartCompatibility;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.build.PropType;

/**
 * Pure prop fit decisions: which prop may be swapped in and which worn props are
 * worth replacing. No drone entity, no inventory. A different prop type needs a
 * set of four (swap-all).
 */
public final class PropService {

    /** No slot selected / none such. */
    public static final int NONE = -1;

    /** How an offered prop relates to the frame and the installed set. */
    public enum Fit {
        /**
         * SWAP_ONE: the offered type is already installed. NEED_FOUR: a different type with fewer
         * than four at hand. TOO_LARGE: above the frame's maximum diameter.
         */
        SWAP_ONE,
        /** a new set of four replaces the installed props */
        SWAP_ALL,
        NEED_FOUR,
        TOO_LARGE,
        /** below the frame's minimum diameter */
        TOO_SMALL,
        /** the motor does not accept the prop's mount */
        WRONG_MOUNT
    }

    private PropService() {}

    /** Whether a prop diameter fits a frame. */
    public static boolean fitsFrame(FrameType frame, PropType prop) {
        // Checks only the upper bound; the minimum diameter is checked only in the build-level
        // fit.
        return prop.diameterMm <= frame.maxPropMm;
    }

    /** As above; when the compatibility rule is not enforced every prop fits. */
    public static boolean fitsFrame(PartCompatibility rule, FrameType frame, PropType prop) {
        return !rule.enforced() || fitsFrame(frame, prop);
    }

    /**
     * The fit of a prop against the installed set. {@code available} is the number
     * of offered props at hand; a different type needs four. If the offered prop is
     * already installed, swapping a single piece works.
     */
    public static Fit fit(FrameType frame, PropType installed, PropType offered, int available) {
        return fit(PartCompatibility.ENFORCED, frame, installed, offered, available);
    }

    /** As above, frame size check lifted under {@link PartCompatibility#LIFTED}. */
    public static Fit fit(
            PartCompatibility rule, FrameType frame, PropType installed, PropType offered, int available) {
        // This overload checks neither the minimum diameter nor the mount, so TOO_LARGE is its
        // only frame failure.
        if (!fitsFrame(rule, frame, offered)) return Fit.TOO_LARGE;
        // The same type as installed needs only one piece, and available is not consulted.
        if (offered == installed) return Fit.SWAP_ONE;
        // For example 3 at hand gives NEED_FOUR, 4 or more gives SWAP_ALL.
        return available >= 4 ? Fit.SWAP_ALL : Fit.NEED_FOUR;
    }

    /**
     * The fit within a complete build. Under an enforced rule the frame's size range
     * and the motor's prop mount are checked first; the installed set rules either way.
     */
    public static Fit fit(PartCompatibility rule, DroneBuild build, PropType offered, int available) {
        // The checks run in order: too large, too small, wrong mount; the first failure is
        // returned.
        if (rule.enforced()) {
            if (!fitsFrame(build.frame(), offered)) return Fit.TOO_LARGE;
            if (offered.diameterMm < build.frame().minPropMm) return Fit.TOO_SMALL;
            if (!Mounts.propFits(
                    build.motor().definition().propMount(),
                    offered.definition().mount())) {
                return Fit.WRONG_MOUNT;
            }
        }
        // LIFTED so the size check is not repeated; the installed-type comparison applies under
        // either rule.
        return fit(PartCompatibility.LIFTED, build.frame(), build.prop(), offered, available);
    }

    /**
     * Only the two swap outcomes let a swap go ahead.
     */
    public static boolean allowed(Fit fit) {
        return fit == Fit.SWAP_ONE || fit == Fit.SWAP_ALL;
    }

    /** Whether a damaged prop would be improved by the replacement. */
    public static boolean needsReplacement(float condition, float replacement) {
        // The replacement must be strictly better; equal condition is no gain.
        return PartWear.damaged(condition) && replacement > condition;
    }

    /** The slot with the worst replaceable prop (ties go to the lower slot),
     * {@link #NONE} if there is no replacement to be gained. */
    public static int worstReplaceable(PartWear wear, float replacement) {
        int worst = NONE;
        // A drone always has exactly four prop slots here.
        for (int slot = 0; slot < 4; slot++) {
            float condition = wear.prop(slot);
            // The strict comparison keeps the lower slot when conditions tie.
            if (needsReplacement(condition, replacement)
                    && (worst == NONE || condition < wear.prop(worst))) {
                worst = slot;
            }
        }
        return worst;
    }

    /** The wear state after replacing the prop in one slot. */
    public static PartWear swapOne(PartWear wear, int slot, float replacement) {
        // Stored quantized, in the same form the wear state holds.
        return wear.withProp(slot, PartWear.quantize(replacement));
    }

    /** The wear state after swapping all props: four new ones. */
    public static PartWear swapAll(PartWear wear, float replacement) {
        float[] props = wear.props();
        for (int slot = 0; slot < 4; slot++) {
            // Every slot gets the same value, whatever its previous condition.
            props[slot] = PartWear.quantize(replacement);
        }
        return wear.withProps(props);
    }
}
