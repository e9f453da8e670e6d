package de.synetra.propwash.input.client;

import com.mojang.blaze3d.platform.InputConstants;

import de.synetra.propwash.Constants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.input.InputQuirks;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;

import org.jspecify.annotations.Nullable;

/**
 * How key names render: keys with a symbol in this module's key font use it, single-symbol names
 * get a spelled-out translation where the language has one, and everything else keeps the game's
 * own name.
 */
public final class KeyNames {
    private static final String KEYBOARD = "key.keyboard.";
    private static final String OPTION = ".option";
    /** Prefix of this module's key name translations. */
    private static final String NAMES = "propwash.input.keyname.";

    /** The font holding the key symbols. */
    public static final FontDescription KEY_FONT = new FontDescription.Resource(Constants.id("keys"));

    private KeyNames() {}

    /** The label for a key mapping's current key. */
    public static Component of(KeyMapping key) {
        return named(key.getTranslatedKeyMessage(), key.saveString());
    }

    /** The label for a raw input key. */
    public static Component of(InputConstants.Key key) {
        return named(key.getDisplayName(), key.getName());
    }

    private static Component named(Component shown, @Nullable String saved) {
        // Only keyboard option translation keys get a symbol key. Mouse buttons and other keys
        // yield null here.
        String own = saved == null ? null : withSymbol(InputQuirks.keyboardTranslationKey(saved));
        // The key font applies only when the language actually has the symbol translation.
        if (own != null && Language.getInstance().has(own)) {
            return Component.translatable(own).withStyle(style -> style.withFont(KEY_FONT));
        }
        // The spelled-out name renders in the normal font.
        String name = spelledOut(shown.getString(), saved);
        if (name != null && Language.getInstance().has(name)) {
            return Component.translatable(name);
        }
        // Without either translation, the game's own name is kept.
        return shown;
    }

    /** This module's symbol translation key for a keyboard option translation key, or null. */
    static @Nullable String withSymbol(@Nullable String translationKey) {
        if (translationKey != null && translationKey.startsWith(KEYBOARD) && translationKey.endsWith(OPTION)) {
            // For example, "key.keyboard.left.option" becomes
            // "propwash.input.keyname.left.option".
            return NAMES + translationKey.substring(KEYBOARD.length());
        }
        return null;
    }

    /**
     * This module's spelled-out translation key for a keyboard key whose shown name is a single
     * symbol other than a letter or digit, or null.
     */
    static @Nullable String spelledOut(String shown, @Nullable String saved) {
        // Counted in code points, so a symbol outside the basic plane still counts as one. Letters
        // and digits keep the game's name.
        if (shown.codePointCount(0, shown.length()) == 1 && !Character.isLetterOrDigit(shown.codePointAt(0))) {
            // For example, a saved "key.keyboard.comma" becomes "propwash.input.keyname.comma".
            // Non-keyboard keys give null.
            return saved == null || !saved.startsWith(KEYBOARD) ? null : NAMES + saved.substring(KEYBOARD.length());
        }
        return null;
    }
}
