// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.pipeline;

/** Colour and alpha blend factors. */
public record BlendFunction(BlendFactor sourceColor, BlendFactor destColor, BlendFactor sourceAlpha, BlendFactor destAlpha) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction(
            BlendFactor.SRC_ALPHA, BlendFactor.ONE_MINUS_SRC_ALPHA, BlendFactor.ONE, BlendFactor.ONE_MINUS_SRC_ALPHA);
    public static final BlendFunction ADDITIVE = new BlendFunction(
            BlendFactor.ONE, BlendFactor.ONE, BlendFactor.ONE, BlendFactor.ONE);

    public BlendFunction(BlendFactor source, BlendFactor dest) {
        this(source, dest, source, dest);
    }
}
