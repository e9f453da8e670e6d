/*
 * Holds one side's version info for a join: the version and fingerprint texts are cleaned, and the
 * add-ons are reduced to at most 256 valid entries, one per id, sorted by id. addon and owner
 * search that list linearly.
 */
package de.synetra.propwash.join;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Versionsinfo einer Seite beim Beitritt: Propwash-Version, Protokoll, Fingerabdruck der eingebauten Teile
 * und die installierten Add-ons, eindeutig nach ID und sortiert.
 */
public record JoinInfo(
        String propwashVersion,
        int protocol,
        String builtinFingerprint,
        List<AddonInfo> addons
) {
    public static final int MAX_ADDONS = 256;
    public static final int MAX_VERSION = 64;
    public static final int MAX_FINGERPRINT = 128;

    public JoinInfo {
        propwashVersion = SafeText.clean(propwashVersion, MAX_VERSION);
        builtinFingerprint = SafeText.clean(builtinFingerprint, MAX_FINGERPRINT);
        Map<String, AddonInfo> unique = new LinkedHashMap<>();
        if (addons != null) {
            for (AddonInfo addon : addons) {
                // Null and invalid entries are skipped without counting toward the limit; a
                // repeated id keeps its first entry and does not grow the map.
                if (addon != null && addon.valid() && unique.size() < MAX_ADDONS) {
                    unique.putIfAbsent(addon.modId(), addon);
                }
            }
        }
        List<AddonInfo> sorted = new ArrayList<>(unique.values());
        // Sorting by id makes the list independent of the sender's order.
        sorted.sort(Comparator.comparing(AddonInfo::modId));
        addons = List.copyOf(sorted);
    }

    public Optional<AddonInfo> addon(String modId) {
        for (AddonInfo addon : addons) {
            if (addon.modId().equals(modId)) {
                return Optional.of(addon);
            }
        }
        return Optional.empty();
    }

    /** Welches Addon besitzt diesen Namensraum (bevorzugt über seine Namensräume, sonst über die ID)? */
    public Optional<AddonInfo> owner(String namespace) {
        // Listed namespaces are checked across all add-ons before any id match, so if add-on "a"
        // lists "b", owner("b") returns "a" even when an add-on "b" exists.
        for (AddonInfo addon : addons) {
            if (addon.namespaces().contains(namespace)) {
                return Optional.of(addon);
            }
        }
        for (AddonInfo addon : addons) {
            if (addon.modId().equals(namespace)) {
                return Optional.of(addon);
            }
        }
        return Optional.empty();
    }
}
