// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.world.level.block.Block;

/** Records the tint sources given for blocks. */
public final class BlockColorRegistry {
    private static final Map<Block, List<BlockTintSource>> TINTS = new LinkedHashMap<>();

    private BlockColorRegistry() {
    }

    public static synchronized void register(List<BlockTintSource> layers, Block... blocks) {
        for (Block block : blocks) TINTS.put(block, List.copyOf(layers));
    }
}
