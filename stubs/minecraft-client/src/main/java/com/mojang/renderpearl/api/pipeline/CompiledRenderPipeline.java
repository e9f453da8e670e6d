// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package com.mojang.renderpearl.api.pipeline;

/** A pipeline as the device compiled it. */
public interface CompiledRenderPipeline {
    boolean isValid();
}
