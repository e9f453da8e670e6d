// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.util;

/** Whether the client predicted a change (so the server need not echo it) or only the server made it. */
public enum Prediction {
    SERVER_ONLY,
    CLIENT_PREDICTED
}
