package de.synetra.propwash.input;

import java.util.List;
import java.util.function.IntPredicate;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

/**
 * Chooses the device to open when several are present.
 *
 * <p>A recorded GUID always wins; otherwise the most recently used device is
 * preferred, and among equal usage the actual radio, then a generic gamepad,
 * then anything else. Among equal ranks the first enumerated device wins.
 * Pure, so it is testable without controllers.
 */
public final class DeviceChooser {

    public record Candidate(String guid, String name, boolean gamepad, boolean radio) {

        /** A candidate whose radio-ness is derived from its name. */
        public Candidate(String guid, String name, boolean gamepad) {
            // radio comes from ProfileDefaults.looksLikeRadio on the name.
            this(guid, name, gamepad, ProfileDefaults.looksLikeRadio(name));
        }
    }

    private DeviceChooser() {
    }

    /** Index of the device to open, or -1 when there is none. */
    public static int pick(List<Candidate> devices, @Nullable String preferredGuid) {
        return pick(devices, preferredGuid, null, i -> false);
    }

    /** @return -1 when there is no device to open */
    public static int pick(List<Candidate> devices, @Nullable String preferredGuid,
            @Nullable String sessionGuid, IntPredicate blocked) {
        return pick(devices, preferredGuid, sessionGuid, blocked, guid -> -1);
    }

    /**
     * A blocked candidate is skipped, never chosen.
     *
     * <p>Among the remaining candidates {@code usage} decides first; the
     * score only breaks ties.
     *
     * @param sessionGuid the device opened before in this session; when given,
     *        only that device is chosen, or none if it is absent or blocked.
     * @param usage recency of use per GUID (higher is more recent), or any
     *        negative value when that is unknown.
     */
    public static int pick(List<Candidate> devices, @Nullable String preferredGuid,
            @Nullable String sessionGuid, IntPredicate blocked,
            ToIntFunction<String> usage) {
        // When InputConfig.withoutDevice accepts the preferred GUID, no device is opened at all.
        if (devices.isEmpty() || InputConfig.withoutDevice(preferredGuid)) return -1;
        int preferred = indexOf(devices, preferredGuid, blocked);
        // A blocked preferred device falls through to the session and usage rules.
        if (preferred >= 0) return preferred;
        // With a session GUID there is no fallback scan: the result is that device or -1.
        if (sessionGuid != null && !sessionGuid.isEmpty()) {
            return indexOf(devices, sessionGuid, blocked);
        }
        int best = -1;
        // Usage is at least -1 below, so the first unblocked device always takes the lead.
        int bestUsage = Integer.MIN_VALUE;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < devices.size(); i++) {
            if (blocked.test(i)) continue;
            // Every negative usage counts as unknown and ranks equally.
            int used = Math.max(-1, usage.applyAsInt(devices.get(i).guid()));
            int score = score(devices.get(i));
            // Strict comparisons keep the earliest device among full ties.
            if (used > bestUsage || (used == bestUsage && score > bestScore)) {
                bestUsage = used;
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    public static int score(Candidate device) {
        // A device that is both radio and gamepad ranks as radio.
        if (device.radio()) return 3;
        return device.gamepad() ? 2 : 1;
    }

    private static int indexOf(List<Candidate> devices, @Nullable String guid, IntPredicate blocked) {
        if (guid == null || guid.isEmpty()) return -1;
        for (int i = 0; i < devices.size(); i++) {
            // With duplicate GUIDs the first unblocked match wins.
            if (guid.equals(devices.get(i).guid()) && !blocked.test(i)) return i;
        }
        return -1;
    }
}
