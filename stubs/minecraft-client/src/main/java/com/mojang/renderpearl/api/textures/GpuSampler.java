// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.textures;

/** A sampler description; nothing is created on a GPU. */
public class GpuSampler {

    public GpuSampler(FilterMode filter) {
    }
}
