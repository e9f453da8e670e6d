// Stand-in for NeoForge, written from the mod's calls: real events on the served event bus, plain in-memory registries.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

/** Fired while the level is drawn so mods submit their own geometry. */
public class SubmitCustomGeometryEvent extends Event {
    private final SubmitNodeCollector submitNodeCollector;
    private final PoseStack poseStack;
    private final LevelRenderState levelRenderState;

    public SubmitCustomGeometryEvent(SubmitNodeCollector submitNodeCollector, PoseStack poseStack, LevelRenderState levelRenderState) {
        this.submitNodeCollector = submitNodeCollector;
        this.poseStack = poseStack;
        this.levelRenderState = levelRenderState;
    }

    public SubmitNodeCollector getSubmitNodeCollector() {
        return submitNodeCollector;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public LevelRenderState getLevelRenderState() {
        return levelRenderState;
    }
}
