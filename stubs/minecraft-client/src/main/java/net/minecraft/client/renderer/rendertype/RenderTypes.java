// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/** Factories for the common render types, one instance per texture. */
public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();

    private RenderTypes() {
    }

    private static RenderType cached(String name, RenderPipeline pipeline, Identifier texture, boolean lit, boolean sorted) {
        return CACHE.computeIfAbsent(name + "|" + texture, key -> {
            RenderSetup.RenderSetupBuilder builder = RenderSetup.builder(pipeline).withTexture("Sampler0", texture);
            if (lit) {
                builder.useLightmap().useOverlay();
            }
            if (sorted) {
                builder.sortOnUpload();
            }
            return RenderType.create(name, builder.createRenderSetup());
        });
    }

    public static RenderType entitySolid(Identifier texture) {
        return cached("entity_solid", RenderPipelines.ENTITY_SOLID, texture, true, false);
    }

    public static RenderType entityCutout(Identifier texture) {
        // Cutout here shares the solid pipeline, so it differs from entity_solid only by name and
        // cache key; the game gives cutout its own pipeline.
        return cached("entity_cutout", RenderPipelines.ENTITY_SOLID, texture, true, false);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return cached("entity_translucent", RenderPipelines.ENTITY_TRANSLUCENT, texture, true, true);
    }

    public static RenderType eyes(Identifier texture) {
        return cached("eyes", RenderPipelines.EYES, texture, false, true);
    }
}
