// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;
import org.joml.Quaternionf;

/** A particle drawn as one camera-facing textured quad. */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize;
    protected TextureAtlasSprite sprite;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, TextureAtlasSprite sprite) {
        super(level, x, y, z);
        this.sprite = sprite;
        this.quadSize = 0.1F * (level.getRandom().nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                                 TextureAtlasSprite sprite) {
        super(level, x, y, z, xd, yd, zd);
        this.sprite = sprite;
        this.quadSize = 0.1F * (level.getRandom().nextFloat() * 0.5F + 0.5F) * 2.0F;
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    public float getQuadSize(float partialTickTime) {
        return quadSize;
    }

    protected void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    protected float getU0() {
        return sprite.getU0();
    }

    protected float getU1() {
        return sprite.getU1();
    }

    protected float getV0() {
        return sprite.getV0();
    }

    protected float getV1() {
        return sprite.getV1();
    }

    protected abstract Layer getLayer();

    /**
     * The light is always full brightness in this stub, unlike the game, which reads the light
     * level at the particle's position from the level.
     */
    protected int getLightCoords(float partialTickTime) {
        return 0xF000F0;
    }

    /** Adds this particle's quad to the frame's particle state. */
    public void extract(QuadParticleRenderState state, Camera camera, float partialTickTime) {
        Quaternionf rotation = new Quaternionf(camera.rotation());
        if (roll != 0.0F) {
            rotation.rotateZ(Mth.lerp(partialTickTime, oRoll, roll));
        }
        float px = (float) (Mth.lerp(partialTickTime, xo, x) - camera.position().x);
        float py = (float) (Mth.lerp(partialTickTime, yo, y) - camera.position().y);
        float pz = (float) (Mth.lerp(partialTickTime, zo, z) - camera.position().z);
        state.add(getLayer(), px, py, pz, rotation.x, rotation.y, rotation.z, rotation.w,
                getQuadSize(partialTickTime), getU0(), getU1(), getV0(), getV1(),
                argb(alpha, rCol, gCol, bCol), getLightCoords(partialTickTime));
    }

    private static int argb(float a, float r, float g, float b) {
        return Math.round(a * 255.0F) << 24 | Math.round(r * 255.0F) << 16 | Math.round(g * 255.0F) << 8
                | Math.round(b * 255.0F);
    }

    /** How the quad is blended. */
    public enum Layer {
        OPAQUE,
        TRANSLUCENT
    }
}
