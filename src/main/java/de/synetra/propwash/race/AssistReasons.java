package de.synetra.propwash.race;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every assist that applies to one lap, as a bitmask of {@link LapAssist} plus the specific
 * details behind the flagged reasons.
 */
public record AssistReasons(int mask, List<AssistDetail> details) {
    /** Cap on details per record. */
    public static final int MAX_DETAILS = 16;

    public static final AssistReasons NONE = new AssistReasons(0, List.of());

    public AssistReasons {
        // Unknown bits are cleared first, so details filtered against the mask never survive on an
        // unknown bit.
        mask &= LapAssist.ALL;
        details = normalize(mask, details == null ? List.of() : details);
    }

    public static AssistReasons of(int mask) {
        // Reuses the shared empty instance when no bit is set.
        return mask == 0 ? NONE : new AssistReasons(mask, List.of());
    }

    public static AssistReasons of(int mask, List<AssistDetail> details) {
        // The constructor drops unknown bits and details outside the mask.
        return new AssistReasons(mask, details);
    }

    public static AssistReasons of(List<AssistDetail> details) {
        int mask = 0;
        for (AssistDetail detail : details) {
            // The mask is built from the details, so every detail passed in stays inside it.
            mask |= detail.reason().bit();
        }
        return new AssistReasons(mask, details);
    }

    /** Keeps only non-null details inside the mask, deduplicated by key, sorted by reason, capped. */
    private static List<AssistDetail> normalize(int mask, List<AssistDetail> details) {
        if (details.isEmpty()) {
            return List.of();
        }
        // Later details with the same key replace earlier ones.
        java.util.Map<String, AssistDetail> unique = new java.util.LinkedHashMap<>();
        // LinkedHashMap keeps a key's first position when its value is replaced, so the later
        // detail takes the earlier slot.
        for (AssistDetail detail : details) {
            if (detail != null && detail.reason().in(mask)) {
                unique.put(detail.key(), detail);
            }
        }
        List<AssistDetail> kept = new ArrayList<>(unique.values());
        // List.sort is stable, so details keep their insertion order within one reason.
        kept.sort(java.util.Comparator.comparingInt(d -> d.reason().ordinal()));
        // The cap applies after sorting, so overflow drops details of the highest-ordinal reasons;
        // their bits stay in the mask.
        return List.copyOf(kept.size() > MAX_DETAILS ? kept.subList(0, MAX_DETAILS) : kept);
    }

    public boolean none() {
        return mask == 0;
    }

    public boolean any() {
        return mask != 0;
    }

    public boolean has(LapAssist reason) {
        return reason.in(mask);
    }

    public List<LapAssist> list() {
        return LapAssist.list(mask);
    }

    /** The details behind one flagged reason, in stored order. */
    public List<AssistDetail> details(LapAssist reason) {
        List<AssistDetail> out = new ArrayList<>();
        for (AssistDetail detail : details) {
            if (detail.reason() == reason) {
                out.add(detail);
            }
        }
        return out;
    }

    /** Union of two reason sets (details concatenate; the cap drops the overflow). */
    public AssistReasons plus(AssistReasons other) {
        // Returns an existing instance unchanged when the other side is empty.
        if (other.none()) {
            return this;
        }
        if (none()) {
            return other;
        }
        List<AssistDetail> merged = new ArrayList<>(details);
        merged.addAll(other.details);
        return new AssistReasons(mask | other.mask, merged);
    }

    /** Keep only the flagged reasons inside {@code classMask} (details follow their reason). */
    public AssistReasons only(int classMask) {
        int kept = mask & classMask;
        // Nothing dropped, so this same instance is returned.
        if (kept == mask) {
            return this;
        }
        // The constructor removes details whose reason lost its bit.
        return kept == 0 ? NONE : new AssistReasons(kept, details);
    }

    public AssistReasons without(int classMask) {
        // For example, without(HOLD_MODE.bit()) keeps every reason except hold.
        return only(~classMask);
    }

    /** {@link LapAssist#OTHER} when nothing is flagged, otherwise this. */
    public AssistReasons orOther() {
        return none() ? of(LapAssist.OTHER.bit()) : this;
    }
}
