// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

/** A named render setup that submitted geometry is grouped by. */
public class RenderType {
    private final String name;
    private final RenderSetup state;

    protected RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    public String name() {
        return name;
    }

    public RenderSetup state() {
        return state;
    }

    public RenderPipeline pipeline() {
        return state.pipeline;
    }

    public boolean sortOnUpload() {
        return state.sortOnUpload;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
