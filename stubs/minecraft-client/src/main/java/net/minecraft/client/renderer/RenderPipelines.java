// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

/** The game's render pipelines, as plain descriptions; registering keeps nothing. */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet POST_PROCESSING_SNIPPET = RenderPipeline.builder()
            .withVertexShader("core/screenquad")
            .withPrimitiveTopology(PrimitiveTopology.TRIANGLES)
            .buildSnippet();
    public static final RenderPipeline GUI = register(RenderPipeline.builder()
            .withLocation("pipeline/gui")
            .withVertexShader("core/gui")
            .withFragmentShader("core/gui")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build());
    public static final RenderPipeline GUI_TEXTURED = register(RenderPipeline.builder()
            .withLocation("pipeline/gui_textured")
            .withVertexShader("core/position_tex_color")
            .withFragmentShader("core/position_tex_color")
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withVertexBinding(0, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .build());
    public static final RenderPipeline ENTITY_SOLID = register(entity("pipeline/entity_solid", false));
    public static final RenderPipeline ENTITY_TRANSLUCENT = register(entity("pipeline/entity_translucent", true));
    public static final RenderPipeline EYES = register(entity("pipeline/eyes", true));
    public static final RenderPipeline OIT_ENTITY = register(entity("pipeline/oit_entity", true));
    public static final RenderPipeline OIT_EYES = register(entity("pipeline/oit_eyes", true));
    public static final RenderPipeline OIT_ITEM = register(entity("pipeline/oit_item", true));

    private RenderPipelines() {
    }

    private static RenderPipeline entity(String location, boolean translucent) {
        RenderPipeline.Builder builder = RenderPipeline.builder()
                .withLocation(location)
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS);
        if (translucent) {
            builder.withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT));
        }
        return builder.build();
    }

    /**
     * The game's register also stores each pipeline in a map keyed by its location; this stub only
     * hands the pipeline back, so nothing registered here can be looked up later.
     */
    private static RenderPipeline register(RenderPipeline pipeline) {
        return pipeline;
    }

    /** Registers a pipeline that may fail to compile without stopping the game. */
    public static RenderPipeline registerOptional(RenderPipeline pipeline) {
        return register(pipeline);
    }
}
