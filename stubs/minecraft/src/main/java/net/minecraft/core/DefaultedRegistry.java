// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

/** A registry that answers unknown ids with a default value. */
public interface DefaultedRegistry<T> extends Registry<T> {
    Identifier getDefaultKey();
}
