// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.level.block.state.BlockState;

/** Fills block model render states from block states. */
public class BlockModelResolver {
    private final ModelManager modelManager;

    public BlockModelResolver(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public ModelManager modelManager() {
        return modelManager;
    }

    public void update(BlockModelRenderState output, BlockState state, BlockDisplayContext context) {
        output.clear();
        output.set(state, context);
    }
}
