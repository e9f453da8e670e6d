// Stand-in for the game (Minecraft), written from the mod's calls: plain behaviour, no rendering.
package net.minecraft.server;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

/** Registers the game's own blocks and items before any data is read (their classes register them when loaded). */
public final class Bootstrap {
    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    public static void bootStrap() {
        if (isBootstrapped) {
            return;
        }
        isBootstrapped = true;
        if (Blocks.AIR == null || Items.AIR == null) {
            throw new IllegalStateException("Blocks and items did not register");
        }
    }
}
