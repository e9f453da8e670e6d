// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a piece of text uses. */
public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font loaded from a font definition file. */
    record Resource(Identifier id) implements FontDescription {
    }
}
