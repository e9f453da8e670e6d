// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.blaze3d.pipeline;

import com.mojang.renderpearl.api.GpuFormat;
import org.jspecify.annotations.Nullable;

/** An off-screen colour target. */
public class TextureTarget extends RenderTarget {
    public TextureTarget(@Nullable String label, int width, int height, GpuFormat format, @Nullable GpuFormat depthFormat) {
        super(label == null ? "texture target" : label, format, depthFormat != null);
        createBuffers(width, height);
    }

    public TextureTarget(@Nullable String label, int width, int height, boolean useDepth) {
        super(label == null ? "texture target" : label, GpuFormat.RGBA8_UNORM, useDepth);
        createBuffers(width, height);
    }
}
