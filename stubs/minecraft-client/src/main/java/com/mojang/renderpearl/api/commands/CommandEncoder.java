// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;
import org.joml.Vector4fc;

/** Opens passes and queues copies; copies move no pixels, their callbacks run at once. */
public class CommandEncoder {
    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor) {
        return new RenderPass(label.get());
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView color, Optional<Vector4fc> clearColor,
                                       GpuTextureView depth, OptionalDouble clearDepth) {
        return new RenderPass(label.get());
    }

    public void clearColorTexture(GpuTexture texture, Vector4fc color) {
    }

    public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel) {
        callback.run();
    }

    public void copyTextureToBuffer(GpuTexture source, GpuBuffer destination, long offset, Runnable callback, int mipLevel,
                                    int x, int y, int width, int height) {
        callback.run();
    }
}
