// Stand-in for the game (Minecraft) client, written from the mod's calls: plain state, no rendering.
package net.minecraft.client.searchtree;

import java.util.List;

@FunctionalInterface
public interface SearchTree<T> {
    List<T> search(String text);
}
