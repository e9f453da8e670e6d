// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Narration content, turned into text on demand. */
public record NarrationThunk<T>(T contents, java.util.function.Function<T, String> render) {
    public static NarrationThunk<Component> from(Component component) {
        return new NarrationThunk<>(component, Component::getString);
    }

    public static NarrationThunk<String> from(String text) {
        return new NarrationThunk<>(text, s -> s);
    }

    public String text() {
        return render.apply(contents);
    }
}
