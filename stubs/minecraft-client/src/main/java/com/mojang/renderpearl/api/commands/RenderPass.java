// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.LinkedHashMap;
import java.util.Map;

/** Records what a pass is handed; nothing is drawn. */
public class RenderPass implements AutoCloseable {
    private final String label;
    private CompiledRenderPipeline pipeline;
    private final Map<String, Object> uniforms = new LinkedHashMap<>();
    private int draws;
    private boolean closed;

    public RenderPass(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public CompiledRenderPipeline pipeline() {
        return pipeline;
    }

    public void setUniform(String name, GpuBuffer buffer) {
        uniforms.put(name, buffer);
    }

    public void setUniform(String name, GpuBufferSlice slice) {
        uniforms.put(name, slice);
    }

    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        uniforms.put(name, texture);
    }

    public Map<String, Object> uniforms() {
        return uniforms;
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        if (closed) {
            throw new IllegalStateException("Pass already closed: " + label);
        }
        draws++;
    }

    public int draws() {
        return draws;
    }

    @Override
    public void close() {
        closed = true;
    }
}
