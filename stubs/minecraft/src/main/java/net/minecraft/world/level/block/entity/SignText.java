// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** The four lines of one sign side, with colour and glow. Immutable; edit through {@link Mutable}. */
public final class SignText {
    public static final int LINES = 4;

    private final Component[] messages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(emptyMessages(), DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, DyeColor color, boolean hasGlowingText) {
        this.messages = messages.clone();
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component[] emptyMessages() {
        Component[] lines = new Component[LINES];
        Arrays.fill(lines, Component.empty());
        return lines;
    }

    /**
     * The filtered flag is ignored and only one set of lines is kept. Minecraft keeps separate
     * filtered lines and returns those when the flag is true.
     */
    public Component getMessage(int line, boolean filtered) {
        return messages[line];
    }

    public SignText setMessage(int line, Component message) {
        Component[] copy = messages.clone();
        copy[line] = message;
        return new SignText(copy, color, hasGlowingText);
    }

    public DyeColor getColor() {
        return color;
    }

    public SignText setColor(DyeColor color) {
        return new SignText(messages, color, hasGlowingText);
    }

    public boolean hasGlowingText() {
        return hasGlowingText;
    }

    public SignText setHasGlowingText(boolean glowing) {
        return new SignText(messages, color, glowing);
    }

    public Mutable asMutable() {
        return new Mutable(messages.clone(), color, hasGlowingText);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SignText other && Arrays.equals(messages, other.messages)
                && color == other.color && hasGlowingText == other.hasGlowingText;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(messages) * 31 + color.hashCode() * 2 + (hasGlowingText ? 1 : 0);
    }

    /** An editable copy of a sign side. */
    public static final class Mutable {
        private final Component[] messages;
        private DyeColor color;
        private boolean hasGlowingText;

        Mutable(Component[] messages, DyeColor color, boolean hasGlowingText) {
            this.messages = messages;
            this.color = color;
            this.hasGlowingText = hasGlowingText;
        }

        public Mutable setLine(int line, Component message) {
            messages[line] = message;
            return this;
        }

        public Mutable setColor(DyeColor color) {
            this.color = color;
            return this;
        }

        public Mutable setHasGlowingText(boolean glowing) {
            this.hasGlowingText = glowing;
            return this;
        }

        public SignText asImmutable() {
            return new SignText(messages, color, hasGlowingText);
        }
    }
}
