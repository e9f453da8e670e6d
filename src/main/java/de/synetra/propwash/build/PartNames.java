package de.synetra.propwash.build;

import java.util.Locale;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

/**
 * Sprachschlüssel und Anzeigenamen der Bauteile.
 *
 * <p>Eigene Teile nutzen Schlüssel unter {@code propwash.}, fremde Teile Schlüssel unter
 * ihrem eigenen Namensraum. Wo für fremde Teile kein Text vorliegt, fällt die Anzeige auf
 * einen lesbaren Wert aus dem Pfad zurück.
 */
public final class PartNames {
    /** Sprachschlüssel für einen fehlenden Namen. */
    public static final String MISSING_NAME = "propwash.parts.missing_name";
    /** Sprachschlüssel für ein fehlendes Teil, mit dessen Identifier als Argument. */
    public static final String MISSING_PART = "propwash.parts.missing_part";
    /** Sprachschlüssel für eine fehlende Kurzbezeichnung, mit dem Identifier als Argument. */
    public static final String MISSING_SHORT = "propwash.parts.missing_short";

    private PartNames() {
    }

    /** Ob der Identifier zum eigenen Namensraum {@code propwash} gehört. */
    public static boolean own(Identifier id) {
        // Compares the namespace exactly, so only identifiers under "propwash" count as own.
        return "propwash".equals(id.getNamespace());
    }

    /**
     * A missing part shows the missing-part key with its full identifier as argument. Any other
     * part uses its own translation key, with no fallback text.
     */
    public static MutableComponent name(PartInfo part) {
        if (part.missing()) {
            return Component.translatable(MISSING_PART, part.id().toString());
        }
        return Component.translatable(part.translationKey());
    }

    /** Sprachschlüssel der Kurzbezeichnung für ein Rahmenteil. */
    public static String frameShortKey(Identifier frame) {
        // Own frames use keys under propwash.content.frame_short. Foreign frames use their own
        // namespace, so "other:x" becomes "other.frame_short.x".
        return own(frame)
                ? "propwash.content.frame_short." + frame.getPath()
                : frame.getNamespace() + ".frame_short." + frame.getPath();
    }

    /** Kurzbezeichnung eines Rahmenteils. */
    public static MutableComponent frameShort(FrameType frame) {
        if (frame.missing()) {
            return Component.translatable(MISSING_SHORT, frame.id().toString());
        }
        var key = frameShortKey(frame.id());
        // Own frames always use their short key, even without a translation. Foreign frames use it
        // only when the current language has it.
        if (own(frame.id()) || Language.getInstance().has(key)) {
            return Component.translatable(key);
        }
        // Fremdes Addon ohne Kurzbezeichnung: der Katalogname ist dort gleichwertig.
        return Component.translatable(frame.translationKey());
    }

    /**
     * Kurzbezeichnung zu einem gespeicherten Rahmenschlüssel. Unbekannte Rahmen eigener
     * Herkunft nutzen ihren Kurzschlüssel, fremde den Platzhalter für fehlende Teile;
     * ein Schlüssel ohne lesbaren Identifier erscheint roh.
     */
    public static MutableComponent frameShortByKey(String frameKey) {
        // Known frames go through frameShort. Unknown keys are resolved to an identifier if
        // possible, and the raw key is shown as literal text only when no identifier comes out.
        return PartIndex.byKey(FrameType.class, frameKey)
                .map(PartNames::frameShort)
                .orElseGet(() -> {
                    var catalogId = PartIndex.idOfKey(frameKey);
                    if (catalogId == null) {
                        return Component.literal(frameKey);
                    }
                    return own(catalogId)
                            ? Component.translatable(frameShortKey(catalogId))
                            : Component.translatable(MISSING_SHORT, catalogId.toString());
                });
    }

    /** Sprachbezeichnung einer Motoraufnahme. */
    public static MutableComponent motorMount(MountSize.Motor mount) {
        return mount(mount.id(), "propwash.content.mount.motor.", ".mount.motor.");
    }

    /** Sprachbezeichnung einer Stackaufnahme. */
    public static MutableComponent stackMount(MountSize.Stack mount) {
        return mount(mount.id(), "propwash.content.mount.stack.", ".mount.stack.");
    }

    /** Sprachbezeichnung einer Propelleraufnahme. */
    public static MutableComponent propMount(Identifier mount) {
        // Prop mounts use the prefix propwash.parts.mount.prop., unlike the motor and stack
        // prefixes under propwash.content.
        return mount(mount, "propwash.parts.mount.prop.", ".mount.prop.");
    }

    /** Sprachbezeichnung einer Akku-Chemie. */
    public static MutableComponent chemistry(BatteryType.Chemistry chemistry) {
        var id = chemistry.id();
        // Own chemistries get no fallback text. Foreign ones fall back to the readable path.
        if (own(id)) {
            return Component.translatable("propwash.content.tooltip.chemistry." + id.getPath());
        }
        return Component.translatableWithFallback(
                id.getNamespace() + ".chemistry." + id.getPath(),
                fallback(id));
    }

    /** Basisschlüssel der Hilfetexte für ein Teil. */
    public static String helpPrefix(Identifier part) {
        return own(part)
                ? "propwash.help." + part.getPath()
                : part.getNamespace() + ".help." + part.getPath();
    }

    /**
     * Own identifiers get no fallback text. Foreign ones show the readable path when their key is
     * untranslated.
     */
    private static MutableComponent mount(Identifier id, String ownPrefix, String foreignSuffix) {
        if (own(id)) {
            return Component.translatable(ownPrefix + id.getPath());
        }
        return Component.translatableWithFallback(
                id.getNamespace() + foreignSuffix + id.getPath(),
                fallback(id));
    }

    /**
     * Locale.ROOT keeps the upper-casing independent of the default locale, so "long_arm" always
     * becomes "LONG ARM".
     */
    private static String fallback(Identifier id) {
        return id.getPath().toUpperCase(Locale.ROOT).replace('_', ' ');
    }
}
