// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.nbt;

/** A tag that is a single value (number or string). */
public interface PrimitiveTag extends Tag {
}
