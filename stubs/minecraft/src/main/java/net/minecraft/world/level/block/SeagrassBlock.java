// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** A plant; the stand-in uses it for grass-like vegetation. */
public class SeagrassBlock extends VegetationBlock {
    public SeagrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
