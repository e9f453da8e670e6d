// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package com.mojang.blaze3d.platform;

/** The light directions used for 3D drawing; the stand-in only remembers the last set-up. */
public class Lighting implements AutoCloseable {
    private Entry current;

    public void setupFor(Entry entry) {
        this.current = entry;
    }

    public Entry current() {
        return current;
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
