// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.input;

public final class InputQuirks {
    public static final boolean REPLACE_CTRL_KEY_WITH_CMD_KEY =
            System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).contains("mac");

    private InputQuirks() {
    }

    /** The translation key for a keyboard key name, or null for other inputs. */
    public static String keyboardTranslationKey(String name) {
        return name != null && name.startsWith("key.keyboard.") ? name : null;
    }
}
