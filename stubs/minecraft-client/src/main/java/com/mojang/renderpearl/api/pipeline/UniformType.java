// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.pipeline;

public enum UniformType {
    UNIFORM_BUFFER,
    TEXEL_BUFFER,
    COMBINED_IMAGE_SAMPLER
}
