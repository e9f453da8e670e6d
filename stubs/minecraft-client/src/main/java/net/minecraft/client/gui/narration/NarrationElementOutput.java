// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    default void add(NarratedElementType type, Component contents) {
        add(type, NarrationThunk.from(contents));
    }

    default void add(NarratedElementType type, String contents) {
        add(type, NarrationThunk.from(contents));
    }

    void add(NarratedElementType type, NarrationThunk<?> contents);

    NarrationElementOutput nest();

    NarrationTrigger narrationTrigger();
}
