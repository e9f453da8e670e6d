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

    /** The few game strings the stand-in's own components use. */
    private static final class BuiltInStrings {
        static final Map<String, String> TABLE = Map.ofEntries(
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
                Map.entry("argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"),
                Map.entry("argument.entity.selector.unknown", "Unknown selector type"),
                Map.entry("argument.block.id.invalid", "Unknown block type '%s'"),
                Map.entry("argument.block.property.unknown", "Block does not have property '%s'"),
                Map.entry("argument.block.property.invalid", "Block does not accept '%s' for this property"),
                Map.entry("argument.block.property.unclosed", "Expected closing ] for block state properties"),
                Map.entry("multiplayer.disconnect.server_shutdown", "Server closed"));

        private BuiltInStrings() {
        }
    }
}
