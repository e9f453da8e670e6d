// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api;

/** Texture formats; only the block size is modelled. */
public enum GpuFormat {
    RGBA8_UNORM(4),
    RGBA16_FLOAT(8),
    R8_UNORM(1),
    DEPTH32_FLOAT(4);

    private final int blockSize;

    GpuFormat(int blockSize) {
        this.blockSize = blockSize;
    }

    public int blockSize() {
        return blockSize;
    }
}
