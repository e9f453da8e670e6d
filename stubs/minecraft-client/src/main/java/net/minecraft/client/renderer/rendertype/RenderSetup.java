// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.rendertype;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

/** What a render type draws with: pipeline, textures and a few switches. */
public final class RenderSetup {
    public final RenderPipeline pipeline;
    public final @Nullable RenderPipeline oitPipelines;
    public final Map<String, Identifier> textures;
    public final boolean useLightmap;
    public final boolean useOverlay;
    public final boolean sortOnUpload;
    public final boolean affectsCrumbling;

    private RenderSetup(RenderSetupBuilder b) {
        this.pipeline = b.pipeline;
        this.oitPipelines = b.oitPipelines;
        this.textures = Map.copyOf(b.textures);
        this.useLightmap = b.useLightmap;
        this.useOverlay = b.useOverlay;
        this.sortOnUpload = b.sortOnUpload;
        this.affectsCrumbling = b.affectsCrumbling;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private @Nullable RenderPipeline oitPipelines;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private boolean useLightmap;
        private boolean useOverlay;
        private boolean sortOnUpload;
        private boolean affectsCrumbling;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder setOitPipelines(RenderPipeline oitPipelines) {
            this.oitPipelines = oitPipelines;
            return this;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            this.useLightmap = true;
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            this.useOverlay = true;
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            this.sortOnUpload = true;
            return this;
        }

        public RenderSetupBuilder affectsCrumbling() {
            this.affectsCrumbling = true;
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(this);
        }
    }
}
