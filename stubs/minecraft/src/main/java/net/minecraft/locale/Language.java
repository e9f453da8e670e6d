// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.ClasspathPacks;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.DyeColor;

/** The translation table in use. The default one reads every assets/NAMESPACE/lang/en_us.json on the classpath. */
public abstract class Language {
    public static final String DEFAULT = "en_us";
    private static final Pattern UNSUPPORTED_FORMAT_PATTERN = Pattern.compile("%(\\d+\\$)?[\\d.]*[df]");
    private static volatile Language instance;

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                current = instance;
            }
        }
        return current;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /**
     * Unlike the game's default language, which reads only the game's own en_us.json, this one
     * starts from the built-in table below and lays every namespace's lang file on the classpath
     * over it.
     */
    private static Language loadDefault() {
        Map<String, String> table = new HashMap<>(BuiltInStrings.TABLE);
        MultiPackResourceManager resources = new MultiPackResourceManager(PackType.CLIENT_RESOURCES, ClasspathPacks.find());
        for (String namespace : resources.getNamespaces()) {
            Identifier file = Identifier.tryBuild(namespace, "lang/" + DEFAULT + ".json");
            for (Resource resource : file == null ? List.<Resource>of() : resources.getResourceStack(file)) {
                try (InputStream in = resource.open()) {
                    loadFromJson(in, table::put);
                } catch (IOException | RuntimeException e) {
                    System.err.println("Couldn't read strings from " + file + " in " + resource.sourcePackId() + ": " + e);
                }
            }
        }
        resources.close();
        Map<String, String> frozen = Map.copyOf(table);
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return frozen.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return frozen.containsKey(key);
            }

            @Override
            public boolean isDefaultRightToLeft() {
                return false;
            }

            @Override
            public FormattedCharSequence getVisualOrder(FormattedText text) {
                return sink -> text.visit((style, s) -> FormattedCharSequence.forward(s, style).accept(sink)
                        ? Optional.empty() : FormattedText.STOP_ITERATION, Style.EMPTY).isEmpty();
            }

            @Override
            public Map<String, String> getLanguageData() {
                return frozen;
            }
        };
    }

    /** Reads a flat JSON object of key to text; number formats like %d become %s. */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        JsonObject object = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            String text = UNSUPPORTED_FORMAT_PATTERN.matcher(entry.getValue().getAsString()).replaceAll("%$1s");
            output.accept(entry.getKey(), text);
        }
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public abstract FormattedCharSequence getVisualOrder(FormattedText text);

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> lines) {
        return lines.stream().map(this::getVisualOrder).toList();
    }

    public Map<String, String> getLanguageData() {
        return Map.of();
    }

    /** The game's strings that the stand-in's own components use or that the mod shows. */
    private static final class BuiltInStrings {
        /**
         * A fixed subset of the game's strings: a key found neither here nor in a classpath lang
         * file gives the key itself, where the game's own en_us.json covers every vanilla key.
         */
        static final Map<String, String> TABLE = withFamilies(Map.ofEntries(
                Map.entry("options.generic_value", "%s: %s"),
                Map.entry("options.on", "ON"),
                Map.entry("options.off", "OFF"),
                Map.entry("options.on.composed", "%s: ON"),
                Map.entry("options.off.composed", "%s: OFF"),
                Map.entry("gui.done", "Done"),
                Map.entry("gui.cancel", "Cancel"),
                Map.entry("gui.yes", "Yes"),
                Map.entry("gui.no", "No"),
                Map.entry("gui.ok", "Ok"),
                Map.entry("gui.proceed", "Proceed"),
                Map.entry("gui.continue", "Continue"),
                Map.entry("gui.back", "Back"),
                Map.entry("chat.copy", "Copy to Clipboard"),
                Map.entry("chat.link.open", "Open in Browser"),
                Map.entry("connect.failed", "Failed to connect to the server"),
                Map.entry("chat.type.admin", "[%s: %s]"),
                Map.entry("command.failed", "An unexpected error occurred trying to execute that command"),
                Map.entry("permissions.requires.player", "A player is required to run this command here"),
                Map.entry("permissions.requires.entity", "An entity is required to run this command here"),
                Map.entry("argument.entity.notfound.player", "No player was found"),
                Map.entry("argument.entity.notfound.entity", "No entity was found"),
                Map.entry("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"),
                Map.entry("argument.entity.selector.unknown", "Unknown selector type"),
                Map.entry("argument.block.id.invalid", "Unknown block type '%s'"),
                Map.entry("argument.block.property.unknown", "Block does not have property '%s'"),
                Map.entry("argument.block.property.invalid", "Block does not accept '%s' for this property"),
                Map.entry("argument.block.property.unclosed", "Expected closing ] for block state properties"),
                Map.entry("multiplayer.disconnect.server_shutdown", "Server closed"),
                Map.entry("commands.gamerule.query", "Gamerule %s is currently set to: %s"),
                Map.entry("commands.gamerule.set", "Gamerule %s is now set to: %s"),
                Map.entry("commands.gamemode.success.self", "Set own game mode to %s"),
                Map.entry("gameMode.survival", "Survival Mode"),
                Map.entry("gameMode.creative", "Creative Mode"),
                Map.entry("gameMode.adventure", "Adventure Mode"),
                Map.entry("gameMode.spectator", "Spectator Mode"),
                Map.entry("commands.data.entity.modified", "Modified entity data"),
                Map.entry("options.percent_value", "%s: %s%%"),
                Map.entry("container.inventory", "Inventory"),
                Map.entry("item.minecraft.paper", "Paper"),
                Map.entry("item.minecraft.redstone", "Redstone Dust"),
                Map.entry("item.minecraft.name_tag", "Name Tag"),
                // The game's key mappings.
                Map.entry("key.forward", "Walk Forwards"),
                Map.entry("key.left", "Strafe Left"),
                Map.entry("key.back", "Walk Backwards"),
                Map.entry("key.right", "Strafe Right"),
                Map.entry("key.jump", "Jump"),
                Map.entry("key.sneak", "Sneak"),
                Map.entry("key.sprint", "Sprint"),
                Map.entry("key.inventory", "Open/Close Inventory"),
                Map.entry("key.swapOffhand", "Swap Item With Offhand"),
                Map.entry("key.drop", "Drop Selected Item"),
                Map.entry("key.use", "Use Item/Place Block"),
                Map.entry("key.attack", "Attack/Destroy"),
                Map.entry("key.pickItem", "Pick Block"),
                Map.entry("key.chat", "Open Chat"),
                Map.entry("key.togglePerspective", "Toggle Perspective"),
                Map.entry("key.spectatorHotbar", "Spectator Hotbar"),
                // The keys the game's and the mod's mappings take by default, other than letters, digits and F keys.
                Map.entry("key.mouse.left", "Left Button"),
                Map.entry("key.mouse.right", "Right Button"),
                Map.entry("key.mouse.middle", "Middle Button"),
                Map.entry("key.keyboard.up", "Up Arrow"),
                Map.entry("key.keyboard.down", "Down Arrow"),
                Map.entry("key.keyboard.left", "Left Arrow"),
                Map.entry("key.keyboard.right", "Right Arrow"),
                Map.entry("key.keyboard.space", "Space"),
                Map.entry("key.keyboard.enter", "Enter"),
                Map.entry("key.keyboard.backspace", "Backspace"),
                Map.entry("key.keyboard.period", "."),
                Map.entry("key.keyboard.comma", ","),
                Map.entry("key.keyboard.left.shift", "Left Shift"),
                Map.entry("key.keyboard.left.control", "Left Control"),
                Map.entry("key.keyboard.left.alt", "Left Alt"),
                Map.entry("key.keyboard.keypad.enter", "Keypad Enter"),
                Map.entry("key.keyboard.keypad.add", "Keypad +")));

        /** Adds the names that come in families: letter, digit and F keys, hotbar slots, dye colors and dyes. */
        private static Map<String, String> withFamilies(Map<String, String> named) {
            Map<String, String> table = new HashMap<>(named);
            for (char c = 'a'; c <= 'z'; c++) {
                table.put("key.keyboard." + c, String.valueOf(Character.toUpperCase(c)));
            }
            for (int i = 0; i <= 9; i++) {
                table.put("key.keyboard." + i, String.valueOf(i));
                table.put("key.keyboard.keypad." + i, "Keypad " + i);
                if (i > 0) {
                    table.put("key.hotbar." + i, "Hotbar Slot " + i);
                }
            }
            for (int i = 1; i <= 12; i++) {
                table.put("key.keyboard.f" + i, "F" + i);
            }
            // Dye colors name the gate poles' colors, and the dyes a paint job costs.
            for (DyeColor color : DyeColor.values()) {
                StringBuilder name = new StringBuilder();
                for (String word : color.getName().split("_")) {
                    name.append(name.isEmpty() ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
                table.put("color.minecraft." + color.getName(), name.toString());
                table.put("item.minecraft." + color.getName() + "_dye", name + " Dye");
            }
            return Map.copyOf(table);
        }

        private BuiltInStrings() {
        }
    }
}
