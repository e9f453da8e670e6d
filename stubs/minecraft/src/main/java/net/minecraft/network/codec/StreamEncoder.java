// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.network.codec;

/** Writes a value to a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buf, T value);
}
