// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.commands.RenderPass;
import com.mojang.renderpearl.api.device.DeviceInfo;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import java.util.HashMap;
import java.util.Map;
import org.joml.Matrix4fStack;
import org.jspecify.annotations.Nullable;

/** Global render state: a plain device, the model-view stack and the current projection. */
public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice(
            new DeviceInfo("Stand-in device", "None", "none", "none", true));
    private static final SamplerCache SAMPLERS = new SamplerCache();
    private static final Matrix4fStack MODEL_VIEW = new Matrix4fStack(16);
    private static final Map<RenderPipeline, CompiledRenderPipeline> COMPILED = new HashMap<>();
    private static @Nullable GpuBufferSlice projectionMatrix;
    private static ProjectionType projectionType = ProjectionType.PERSPECTIVE;

    private RenderSystem() {
    }

    /**
     * Always returns a device; the game's method throws until its device is initialized.
     */
    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW;
    }

    public static synchronized @Nullable CompiledRenderPipeline getCompiledPipelineNullable(RenderPipeline pipeline) {
        return COMPILED.computeIfAbsent(pipeline, DEVICE::precompilePipeline);
    }

    /**
     * Binds nothing; the game's method sets its shared uniforms, such as the projection and fog,
     * on the pass.
     */
    public static void bindDefaultUniforms(RenderPass pass) {
    }

    public static void setProjectionMatrix(GpuBufferSlice matrix, ProjectionType type) {
        projectionMatrix = matrix;
        projectionType = type;
    }

    public static @Nullable GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionMatrix;
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }
}
