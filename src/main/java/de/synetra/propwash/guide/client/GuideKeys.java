package de.synetra.propwash.guide.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.synetra.propwash.registry.client.ClientRegistrar;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Die Flugschul-Taste: Registrierung, aktuell gebundene Taste und ihr Zustand.
 */
public final class GuideKeys {

    public static final String NAME = "flight_school";
    public static final int DEFAULT_KEY = 16;

    private static @Nullable KeyMapping open;

    private GuideKeys() {}

    /** Registriert die Tastenbelegung einmalig. */
    static void register() {
        if (open == null) open = ClientRegistrar.keyMapping(NAME, DEFAULT_KEY);
    }

    /** Das registrierte Mapping, oder {@code null} vor {@link #register()}. */
    public static @Nullable KeyMapping mapping() {
        return open;
    }

    /**
     * Die aktuell gebundene Taste, oder {@link InputConstants#UNKNOWN}, wenn kein Mapping existiert
     * oder die gespeicherte Belegung nicht lesbar ist.
     */
    public static InputConstants.Key boundKey() {
        KeyMapping mapping = open;
        if (mapping == null) return InputConstants.UNKNOWN;
        try {
            return InputConstants.getKey(mapping.saveString());
        } catch (IllegalArgumentException e) {
            return InputConstants.UNKNOWN;
        }
    }

    /**
     * Ob die gebundene Taste gerade gedrückt ist; Maustasten werden über den MouseHandler abgefragt.
     */
    public static boolean held() {
        InputConstants.Key key = boundKey();
        if (key.equals(InputConstants.UNKNOWN)) return false;
        if (key.getType() == InputConstants.Type.MOUSE) {
            Minecraft client = Minecraft.getInstance();
            return switch (key.getValue()) {
                case 1 -> client.mouseHandler.isLeftPressed();
                case 2 -> client.mouseHandler.isMiddlePressed();
                case 3 -> client.mouseHandler.isRightPressed();
                default -> false;
            };
        }
        return InputConstants.isKeyDown(key.getValue());
    }

    /** Ob ein Tastendruck der Flugschul-Taste entspricht; nur Tastaturtasten zählen. */
    public static boolean matchesKey(int scancode) {
        InputConstants.Key key = boundKey();
        return key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == scancode;
    }

    /** Die Beschriftung der gebundenen Taste, oder ein Hinweis, dass keine gebunden ist. */
    public static Component label() {
        KeyMapping mapping = open;
        if (mapping == null || mapping.isUnbound())
            return Component.translatable("propwash.guide.key.unbound");
        return mapping.getTranslatedKeyMessage();
    }
}
