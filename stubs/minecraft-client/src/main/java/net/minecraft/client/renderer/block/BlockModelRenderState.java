// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.model.BlockDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

/** The resolved model of one block state; submitting draws nothing. */
public class BlockModelRenderState {
    private @Nullable BlockState blockState;
    private @Nullable BlockDisplayContext displayContext;

    public void clear() {
        blockState = null;
        displayContext = null;
    }

    public boolean isEmpty() {
        return blockState == null;
    }

    void set(BlockState state, BlockDisplayContext context) {
        this.blockState = state;
        this.displayContext = context;
    }

    public @Nullable BlockState blockState() {
        return blockState;
    }

    public @Nullable BlockDisplayContext displayContext() {
        return displayContext;
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int lightCoords, int overlayCoords,
                       int outlineColor) {
    }
}
