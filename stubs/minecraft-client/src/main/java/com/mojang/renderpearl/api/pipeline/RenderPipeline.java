// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** A render pipeline; its builder takes shaders and fixed-function state, and the stand-in keeps its location. */
public final class RenderPipeline {
    private final Identifier location;

    private RenderPipeline(Builder b) {
        this.location = b.location;
    }

    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.apply(snippet.values());
        }
        return builder;
    }

    public Identifier getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    /** A partial pipeline other pipelines start from. */
    public record Snippet(Builder values) {
    }

    public static final class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final Map<Integer, VertexFormat> vertexBindings = new LinkedHashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private final Map<String, Object> shaderDefines = new LinkedHashMap<>();
        private ColorTargetState colorTargetState = ColorTargetState.DEFAULT;
        private DepthStencilState depthStencilState;
        private boolean cull = true;

        private Builder() {
        }

        private void apply(Builder other) {
            if (other.location != null) location = other.location;
            if (other.vertexShader != null) vertexShader = other.vertexShader;
            if (other.fragmentShader != null) fragmentShader = other.fragmentShader;
            bindGroupLayouts.addAll(other.bindGroupLayouts);
            vertexBindings.putAll(other.vertexBindings);
            primitiveTopology = other.primitiveTopology;
            shaderDefines.putAll(other.shaderDefines);
            colorTargetState = other.colorTargetState;
            if (other.depthStencilState != null) depthStencilState = other.depthStencilState;
            cull = other.cull;
        }

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withLocation(String location) {
            return withLocation(Identifier.withDefaultNamespace(location));
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withVertexShader(String shader) {
            return withVertexShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return withFragmentShader(Identifier.withDefaultNamespace(shader));
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexBindings.put(slot, format);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withShaderDefine(String name) {
            shaderDefines.put(name, Boolean.TRUE);
            return this;
        }

        public Builder withShaderDefine(String name, int value) {
            shaderDefines.put(name, value);
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            shaderDefines.put(name, value);
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            this.colorTargetState = state;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public Builder withCull(boolean cull) {
            this.cull = cull;
            return this;
        }

        public Snippet buildSnippet() {
            Builder copy = new Builder();
            copy.apply(this);
            return new Snippet(copy);
        }

        public RenderPipeline build() {
            if (location == null) {
                throw new IllegalStateException("Missing location");
            }
            return new RenderPipeline(this);
        }
    }
}
