// Stand-in for Fabric API, written from the mod's calls: plain events, registries and in-process networking.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

/** What a level render event hands its listeners. */
public interface LevelRenderContext {
    SubmitNodeCollector submitNodeCollector();

    PoseStack poseStack();

    LevelRenderState levelState();
}
