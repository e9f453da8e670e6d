// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** Keys by SDL scancode (keyboard) or SDL button number (mouse: 1 left, 2 middle, 3 right). */
public final class InputConstants {
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    private static final Map<Integer, String> KEYBOARD_NAMES = new HashMap<>();
    private static final Set<Integer> DOWN = new HashSet<>();
    public static final Key UNKNOWN;

    static {
        for (int i = 0; i < 26; i++) {
            KEYBOARD_NAMES.put(4 + i, String.valueOf((char) ('a' + i)));
        }
        for (int i = 0; i < 9; i++) {
            KEYBOARD_NAMES.put(30 + i, String.valueOf(i + 1));
            KEYBOARD_NAMES.put(89 + i, "keypad." + (i + 1));
        }
        KEYBOARD_NAMES.put(39, "0");
        KEYBOARD_NAMES.put(98, "keypad.0");
        for (int i = 0; i < 12; i++) {
            KEYBOARD_NAMES.put(58 + i, "f" + (i + 1));
        }
        String[] named = {
            "40", "enter", "41", "escape", "42", "backspace", "43", "tab", "44", "space", "45", "minus",
            "46", "equal", "47", "left.bracket", "48", "right.bracket", "49", "backslash", "51", "semicolon",
            "52", "apostrophe", "53", "grave.accent", "54", "comma", "55", "period", "56", "slash",
            "57", "caps.lock", "70", "print.screen", "71", "scroll.lock", "72", "pause", "73", "insert",
            "74", "home", "75", "page.up", "76", "delete", "77", "end", "78", "page.down", "79", "right",
            "80", "left", "81", "down", "82", "up", "83", "num.lock", "84", "keypad.divide",
            "85", "keypad.multiply", "86", "keypad.subtract", "87", "keypad.add", "88", "keypad.enter",
            "99", "keypad.decimal", "224", "left.control", "225", "left.shift", "226", "left.alt",
            "227", "left.win", "228", "right.control", "229", "right.shift", "230", "right.alt", "231", "right.win"
        };
        for (int i = 0; i < named.length; i += 2) {
            KEYBOARD_NAMES.put(Integer.parseInt(named[i]), named[i + 1]);
        }
        UNKNOWN = Type.KEYBOARD.getOrCreate(0);
    }

    private InputConstants() {
    }

    public static Key getKey(String name) {
        Key known = BY_NAME.get(name);
        if (known != null) {
            return known;
        }
        for (Map.Entry<Integer, String> e : KEYBOARD_NAMES.entrySet()) {
            if (name.equals("key.keyboard." + e.getValue())) {
                return Type.KEYBOARD.getOrCreate(e.getKey());
            }
        }
        if (name.startsWith("key.mouse.")) {
            String rest = name.substring("key.mouse.".length());
            switch (rest) {
                case "left": return Type.MOUSE.getOrCreate(1);
                case "middle": return Type.MOUSE.getOrCreate(2);
                case "right": return Type.MOUSE.getOrCreate(3);
                default:
                    try {
                        return Type.MOUSE.getOrCreate(Integer.parseInt(rest));
                    } catch (NumberFormatException ignored) {
                        return UNKNOWN;
                    }
            }
        }
        if (name.startsWith("key.keyboard.scancode.")) {
            try {
                return Type.KEYBOARD.getOrCreate(Integer.parseInt(name.substring("key.keyboard.scancode.".length())));
            } catch (NumberFormatException ignored) {
                return UNKNOWN;
            }
        }
        return UNKNOWN;
    }

    public static Key getKey(KeyEvent event) {
        return Type.KEYBOARD.getOrCreate(event.key());
    }

    /**
     * This stub reports only keys fed through setKeyDown, so every key reads as up until that is
     * called. The game asks the window system for the key's state instead.
     */
    public static boolean isKeyDown(int key) {
        synchronized (DOWN) {
            return DOWN.contains(key);
        }
    }

    /** Records a keyboard key as held or released (fed by the keyboard handler). */
    public static void setKeyDown(int key, boolean down) {
        synchronized (DOWN) {
            if (down) {
                DOWN.add(key);
            } else {
                DOWN.remove(key);
            }
        }
    }

    public enum Type {
        KEYBOARD("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public synchronized Key getOrCreate(int value) {
            Key known = keys.get(value);
            if (known != null) {
                return known;
            }
            String name;
            if (this == MOUSE) {
                name = switch (value) {
                    case 1 -> "key.mouse.left";
                    case 2 -> "key.mouse.middle";
                    case 3 -> "key.mouse.right";
                    default -> "key.mouse." + value;
                };
            } else if (value == 0) {
                name = "key.keyboard.unknown";
            } else {
                String n = KEYBOARD_NAMES.get(value);
                name = n != null ? prefix + "." + n : prefix + ".scancode." + value;
            }
            // Looking at KEYBOARD_NAMES may initialise InputConstants, which adds UNKNOWN here.
            known = keys.get(value);
            if (known != null) {
                return known;
            }
            Key key = new Key(name, this, value);
            keys.put(value, key);
            BY_NAME.putIfAbsent(name, key);
            return key;
        }
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        public Component getDisplayName() {
            return Component.translatable(name);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() {
            return type.hashCode() * 31 + value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
