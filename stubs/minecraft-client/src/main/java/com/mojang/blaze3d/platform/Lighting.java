// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package com.mojang.blaze3d.platform;

/** The light directions used for 3D drawing; the stand-in sets up nothing. */
public class Lighting implements AutoCloseable {
    public void setupFor(Entry entry) {
    }

    @Override
    public void close() {
    }

    public enum Entry {
        LEVEL,
        ITEMS_FLAT,
        ITEMS_3D,
        ENTITY_IN_UI,
        PLAYER_SKIN
    }
}
