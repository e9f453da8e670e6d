/*
 * Builds and caches the render types used for prop blur, the FPV disc, translucent ghosts and the
 * halo. Each accessor creates its type lazily while holding the class lock, then returns the same
 * instance on later calls. All types are made through create(), which adds each one to a
 * concurrent set so that drawsAfterWater can recognise them without taking the lock. The first
 * create() call also gives the two custom pipelines their Iris programs, whichever accessor runs
 * first. The blur and per-atlas types share one pipeline pair: translucent blending, alpha cutout
 * at 0.1, and a depth test that never writes depth.
 */
package de.synetra.propwash.drone.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import de.synetra.propwash.Constants;
import de.synetra.propwash.compat.iris.client.IrisCompat;
import de.synetra.propwash.mixin.drone.client.RenderTypeAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class AfterWaterRenderTypes {
    /**
     * Both the colour pass and the shadow pass of the two custom pipelines are mapped to these
     * Iris program names in create().
     */
    private static final String IRIS_PROGRAM = "ENTITIES_TRANSLUCENT";
    private static final String IRIS_SHADOW_PROGRAM = "SHADOW_ENTITIES";
    /**
     * Fragments pass when their depth compares greater than or equal to the stored value. The
     * false flag leaves the depth buffer unchanged, as the comment on the pipelines below says.
     */
    private static final DepthStencilState NO_DEPTH_WRITE =
            new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, false);

    // Durchscheinende Pipelines ohne Tiefenschreiben fuer die Prop-Unschaerfe.
    static final RenderPipeline BLUR_PIPELINE = RenderPipeline.builder()
            .withLocation(Constants.id("pipeline/prop_blur"))
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withBindGroupLayout(BindGroupLayouts.LIGHTING)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER2)
            .withVertexShader("core/entity")
            .withFragmentShader("core/entity")
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
            .withShaderDefine("PER_FACE_LIGHTING")
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(NO_DEPTH_WRITE)
            .withCull(false)
            .build();
    /**
     * The item variant uses the core/item shaders with a single combined sampler layout and no
     * per-face lighting define. It does not call withCull, so culling stays at the builder
     * default.
     */
    static final RenderPipeline BLUR_ITEM_PIPELINE = RenderPipeline.builder()
            .withLocation(Constants.id("pipeline/prop_blur_item"))
            .withBindGroupLayout(BindGroupLayouts.GLOBALS)
            .withBindGroupLayout(BindGroupLayouts.PROJECTION)
            .withBindGroupLayout(BindGroupLayouts.DYNAMIC_TRANSFORMS)
            .withBindGroupLayout(BindGroupLayouts.FOG)
            .withBindGroupLayout(BindGroupLayouts.LIGHTING)
            .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER1_SAMPLER2)
            .withVertexShader("core/item")
            .withFragmentShader("core/item")
            .withVertexBinding(0, DefaultVertexFormat.ENTITY)
            .withPrimitiveTopology(PrimitiveTopology.QUADS)
            .withShaderDefine("ALPHA_CUTOUT", 0.1f)
            .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
            .withDepthStencilState(NO_DEPTH_WRITE)
            .build();

    /**
     * Concurrent, because drawsAfterWater reads it without synchronisation while the synchronized
     * accessors add to it.
     */
    private static final Set<RenderType> AFTER_WATER = ConcurrentHashMap.newKeySet();
    /**
     * Plain HashMaps, keyed by texture identifier. They are only touched inside the synchronized
     * accessors.
     */
    private static final Map<Identifier, RenderType> BLUR_ITEMS = new HashMap<>();
    private static final Map<Identifier, RenderType> GHOSTS = new HashMap<>();
    /**
     * Null until the matching accessor first runs. After that each field holds the single shared
     * instance.
     */
    private static @Nullable RenderType blur;
    private static @Nullable RenderType fpvDisc;
    private static @Nullable RenderType halo;
    /**
     * Guards the one-time Iris assignment. It is only read and written inside create(), which is
     * only reached from synchronized methods.
     */
    private static boolean irisAssigned;

    private AfterWaterRenderTypes() { }

    /**
     * True for every type made by create(), including each per-atlas and per-texture type, and
     * false for any other render type.
     */
    public static boolean drawsAfterWater(RenderType type) {
        return AFTER_WATER.contains(type);
    }

    /**
     * Compares by identity and accepts null. It stays false for every type until halo() has built
     * the halo instance.
     */
    public static boolean isHalo(RenderType type) {
        return type != null && type == halo;
    }

    /** Prop-Unschaerfe mit weisser Textur auf der eigenen Blur-Pipeline. */
    public static synchronized RenderType blur() {
        // The first call builds and caches the type, so later calls return the same object and the
        // identity-based set lookup keeps working.
        if (blur == null) {
            blur = create("propwash_prop_blur", RenderSetup.builder(BLUR_PIPELINE)
                    .setOitPipelines(RenderPipelines.OIT_ENTITY)
                    .withTexture("Sampler0", DroneRenderResources.WHITE_TEXTURE)
                    .useLightmap()
                    .useOverlay()
                    .sortOnUpload()
                    .createRenderSetup());
        }
        return blur;
    }

    /** FPV-Scheibe: durchscheinende Entity-Pipeline mit weisser Textur. */
    public static synchronized RenderType fpvDisc() {
        if (fpvDisc == null) {
            // Uses the vanilla translucent entity pipeline rather than BLUR_PIPELINE, so the disc
            // keeps that pipeline's depth state instead of NO_DEPTH_WRITE.
            fpvDisc = create("propwash_fpv_disc", RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT)
                    .setOitPipelines(RenderPipelines.OIT_ENTITY)
                    .withTexture("Sampler0", DroneRenderResources.WHITE_TEXTURE)
                    .useLightmap()
                    .useOverlay()
                    .sortOnUpload()
                    .createRenderSetup());
        }
        return fpvDisc;
    }

    /** Unschaerfe-Modelle, je Atlas ein eigener RenderType. */
    public static synchronized RenderType blurItems(Identifier atlas) {
        // Creates one type per atlas on first request. All of them carry the same name and differ
        // only in the texture bound to Sampler0.
        return BLUR_ITEMS.computeIfAbsent(atlas, texture -> create("propwash_prop_blur_item",
                RenderSetup.builder(BLUR_ITEM_PIPELINE)
                        .setOitPipelines(RenderPipelines.OIT_ITEM)
                        .withTexture("Sampler0", texture)
                        .useLightmap()
                        .useOverlay()
                        .sortOnUpload()
                        .createRenderSetup()));
    }

    /** Durchscheinender Geist, je Textur ein eigener RenderType. */
    public static synchronized RenderType ghost(Identifier texture) {
        // Creates one ghost type per texture on first request, on the vanilla translucent entity
        // pipeline with the OIT entity variant.
        return GHOSTS.computeIfAbsent(texture, id -> create("propwash_ghost",
                RenderSetup.builder(RenderPipelines.ENTITY_TRANSLUCENT)
                        .setOitPipelines(RenderPipelines.OIT_ENTITY)
                        .withTexture("Sampler0", id)
                        .useLightmap()
                        .useOverlay()
                        .sortOnUpload()
                        .createRenderSetup()));
    }

    public static synchronized RenderType halo() {
        if (halo == null) {
            // Uses the EYES pipeline with no lightmap or overlay, so the halo ignores world
            // lighting. The cached instance is what isHalo compares against.
            halo = create("propwash_halo", RenderSetup.builder(RenderPipelines.EYES)
                    .setOitPipelines(RenderPipelines.OIT_EYES)
                    .withTexture("Sampler0", DroneRenderResources.WHITE_TEXTURE)
                    .sortOnUpload()
                    .createRenderSetup());
        }
        return halo;
    }

    private static RenderType create(String name, RenderSetup setup) {
        // Runs before the first type is created, so the pipelines already carry their Iris
        // programs when any accessor's type is used.
        if (!irisAssigned) {
            // Iris-Programme einmalig den eigenen Pipelines zuweisen.
            irisAssigned = true;
            IrisCompat.assignPipeline(BLUR_PIPELINE, IRIS_PROGRAM, IRIS_SHADOW_PROGRAM);
            IrisCompat.assignPipeline(BLUR_ITEM_PIPELINE, IRIS_PROGRAM, IRIS_SHADOW_PROGRAM);
        }
        // Goes through the accessor mixin to reach RenderType's factory.
        RenderType type = RenderTypeAccessor.propwash$create(name, setup);
        // Registering here is what makes every type from this class report true in
        // drawsAfterWater.
        AFTER_WATER.add(type);
        return type;
    }
}
