package de.synetra.propwash.input;

import java.util.List;
import java.util.Locale;

/**
 * Making a HID device's raw product string presentable: firmware prefixes
 * such as "OpenTX " are stripped, and for radios a trailing "Joystick" as
 * well. A name that ends up empty is shown as {@link #FIRMWARE_BADGE} for
 * firmware-driven devices, otherwise as the raw name.
 */
public final class DeviceNames {

    private DeviceNames() {
    }

    /** USB identity of EdgeTX and OpenTX radios. */
    public static final int OPENTX_VENDOR = 0x1209;
    public static final int OPENTX_PRODUCT = 0x4f54;

    /** Shown for a firmware-driven device whose name has nothing left after stripping. */
    public static final String FIRMWARE_BADGE = "EdgeTX/OpenTX";

    private static final List<String> FIRMWARE_PREFIXES =
            List.of("opentx ", "edgetx ");

    // A string that is only the firmware keyword is no better than none.
    private static final List<String> FIRMWARE_WORDS =
            List.of("opentx", "edgetx");

    private static final String JOYSTICK = "joystick";

    /**
     * Whether this device is an EdgeTX/OpenTX radio, by USB identity or by
     * its name.
     */
    public static boolean edgeTxOrOpenTx(String productName, int vendorId,
            int productId) {
        // Only the low 16 bits are compared; the -1 passed by displayName(String) never matches.
        if ((vendorId & 0xffff) == OPENTX_VENDOR
                && (productId & 0xffff) == OPENTX_PRODUCT) {
            return true;
        }
        if (productName == null) {
            return false;
        }
        // Locale.ROOT keeps case folding independent of the default locale.
        String name = productName.toLowerCase(Locale.ROOT);
        for (String word : FIRMWARE_WORDS) {
            // A substring test: any name mentioning either word counts.
            if (name.contains(word)) return true;
        }
        return false;
    }

    public static String displayName(String raw) {
        return displayName(raw, -1, -1);
    }

    public static String displayName(String raw, int vendorId, int productId) {
        if (raw == null) return "";
        String name = raw.strip();
        // Decided from the name before its prefixes are removed.
        boolean firmwareIdentity = edgeTxOrOpenTx(name, vendorId, productId);
        boolean cleared = true;
        // Repeats until no prefix is left, e.g. "OpenTX EdgeTX Foo" becomes "Foo". A name reduced
        // to a bare keyword ends empty.
        while (cleared) {
            cleared = false;
            String lower = name.toLowerCase(Locale.ROOT);
            if (FIRMWARE_WORDS.contains(lower)) {
                name = "";
                break;
            }
            for (String prefix : FIRMWARE_PREFIXES) {
                if (lower.startsWith(prefix)) {
                    name = name.substring(prefix.length()).strip();
                    cleared = true;
                    break;
                }
            }
        }
        // For radios a bare or trailing "joystick" says nothing about the model.
        if (firmwareIdentity || ProfileDefaults.looksLikeRadio(raw)) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.equals(JOYSTICK)) {
                name = "";
            } else if (lower.endsWith(" " + JOYSTICK)) {
                // E.g. "Foo Joystick" becomes "Foo".
                name = name.substring(0, name.length() - JOYSTICK.length() - 1)
                        .strip();
            }
        }
        if (!name.isEmpty()) return name;
        // raw.strip() is returned only for devices without firmware identity whose name stripped
        // to nothing.
        return firmwareIdentity ? FIRMWARE_BADGE : raw.strip();
    }
}
