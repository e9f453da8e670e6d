// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.core;

/** Something with double coordinates. */
public interface Position {
    double x();

    double y();

    double z();
}
