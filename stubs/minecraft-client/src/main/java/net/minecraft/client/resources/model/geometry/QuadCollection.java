// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.resources.model.geometry;

import java.util.List;

/** The baked quads of one model layer. */
public final class QuadCollection {
    public static final QuadCollection EMPTY = new QuadCollection(List.of());
    private final List<BakedQuad> all;

    public QuadCollection(List<BakedQuad> all) {
        this.all = List.copyOf(all);
    }

    public List<BakedQuad> all() {
        return all;
    }

    public boolean isEmpty() {
        return all.isEmpty();
    }
}
