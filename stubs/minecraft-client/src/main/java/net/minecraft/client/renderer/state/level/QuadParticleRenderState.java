// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.renderer.state.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Quads of the particles of one frame, collected as plain records. */
public class QuadParticleRenderState {
    private final List<Quad> quads = new ArrayList<>();

    public void add(Object layer, float x, float y, float z, float xRot, float yRot, float zRot, float wRot,
                    float scale, float u0, float u1, float v0, float v1, int color, int lightCoords) {
        quads.add(new Quad(layer, x, y, z, scale, u0, u1, v0, v1, color, lightCoords));
    }

    public List<Quad> quads() {
        return quads;
    }

    public void clear() {
        quads.clear();
    }

    public boolean isEmpty() {
        return quads.isEmpty();
    }

    public record Quad(Object layer, float x, float y, float z, float scale, float u0, float u1, float v0, float v1,
                       int color, int lightCoords) {
    }
}
