// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

/** Takes what a pass is handed and keeps none of it; nothing is drawn. */
public class RenderPass implements AutoCloseable {
    private final String label;
    private boolean closed;

    public RenderPass(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
    }

    public void setUniform(String name, GpuBuffer buffer) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    public void draw(int vertexCount, int instanceCount, int firstVertex, int firstInstance) {
        if (closed) {
            throw new IllegalStateException("Pass already closed: " + label);
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
