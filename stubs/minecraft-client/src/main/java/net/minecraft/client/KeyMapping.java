// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named key binding with a held state and a count of clicks not yet consumed. */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new HashMap<>();
    private static final Map<InputConstants.Key, List<KeyMapping>> MAP = new HashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final Category category;
    protected InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int defaultValue, Category category) {
        this(name, InputConstants.Type.KEYBOARD, defaultValue, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int defaultValue, Category category) {
        this.name = name;
        this.key = type.getOrCreate(defaultValue);
        this.defaultKey = this.key;
        this.category = category;
        ALL.put(name, this);
        resetMapping();
    }

    public static KeyMapping get(String name) {
        return ALL.get(name);
    }

    public static List<KeyMapping> all() {
        return new ArrayList<>(ALL.values());
    }

    /** Presses the mappings bound to the key once. */
    public static void click(InputConstants.Key key) {
        List<KeyMapping> list = MAP.get(key);
        if (list != null) {
            for (KeyMapping mapping : list) {
                mapping.clickCount++;
            }
        }
    }

    public static void set(InputConstants.Key key, boolean down) {
        List<KeyMapping> list = MAP.get(key);
        if (list != null) {
            for (KeyMapping mapping : list) {
                mapping.setDown(down);
            }
        }
    }

    public static void resetMapping() {
        MAP.clear();
        for (KeyMapping mapping : ALL.values()) {
            MAP.computeIfAbsent(mapping.key, k -> new ArrayList<>()).add(mapping);
        }
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public boolean isUnbound() {
        return key.equals(InputConstants.UNKNOWN);
    }

    public boolean isDefault() {
        return key.equals(defaultKey);
    }

    public boolean same(KeyMapping other) {
        return key.equals(other.key);
    }

    public boolean matches(KeyEvent event) {
        return event.key() != 0 && key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
    }

    public Component getTranslatedKeyMessage() {
        return key.getDisplayName();
    }

    public String saveString() {
        return key.getName();
    }

    @Override
    public int compareTo(KeyMapping other) {
        // Mappings sort by their raw name alone in this stub, whereas the game orders them by
        // category first and then by translated name.
        return name.compareTo(other.name);
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }

        public Component label() {
            return Component.translatable("key.category." + id.getNamespace() + "." + id.getPath());
        }
    }
}
