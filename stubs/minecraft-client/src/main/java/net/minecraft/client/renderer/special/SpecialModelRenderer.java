// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.special;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import java.util.function.Consumer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** Draws an item with code instead of a baked model; the argument is taken from the stack. */
public interface SpecialModelRenderer<T> {
    void submit(@Nullable T argument, PoseStack poseStack, SubmitNodeCollector collector, int lightCoords,
                int overlayCoords, boolean hasFoil, int outlineColor);

    default void getExtents(Consumer<Vector3fc> output) {
    }

    @Nullable T extractArgument(ItemStack stack);

    /** The codec-loaded form, baked once models are ready. */
    interface Unbaked<T> {
        @Nullable SpecialModelRenderer<T> bake(BakingContext context);

        MapCodec<? extends Unbaked<T>> type();
    }

    /** What baking gets handed. */
    record BakingContext(EntityModelSet entityModelSet) {
    }
}
