// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.state;

/** Lightmap inputs for one frame. */
public class LightmapRenderState {
    public boolean needsUpdate;
    public float blockFactor;
    public float skyFactor;
    public float nightVisionEffectIntensity;
    public float darknessEffectScale;
    public float bossOverlayWorldDarkening;
    public float brightness;
}
