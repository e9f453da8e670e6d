// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** The key bound to an action: the client shows the key, elsewhere the translation of its name. */
public class KeybindContents implements ComponentContents {
    private static Function<String, Supplier<Component>> resolver = name -> () -> Component.translatable(name);

    private final String name;

    public KeybindContents(String name) {
        this.name = name;
    }

    /** Set by the client, which knows the keys bound to the actions. */
    public static void setResolver(Function<String, Supplier<Component>> keys) {
        resolver = keys;
    }

    public String getName() {
        return name;
    }

    private Component resolve() {
        return resolver.apply(name).get();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return resolve().visit(consumer);
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return resolve().visit(consumer, style);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof KeybindContents other && name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "keybind{" + name + "}";
    }
}
