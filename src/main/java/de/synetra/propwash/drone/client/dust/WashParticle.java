package de.synetra.propwash.drone.client.dust;

import de.synetra.propwash.drone.dust.DustModel;

import java.util.Optional;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.renderer.state.level.QuadParticleRenderState;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleLimit;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.material.FluidState;

/**
 * One puff of the propwash: a single-quad particle using the generic particle sprites.
 *
 * <ul>
 *   <li>{@link Style#DUST} — launched radially off the ground with a little upward velocity,
 *       with drag (0.88/tick) and a faint upward drift.</li>
 *   <li>{@link Style#SPRAY} — falls under gravity with less drag (0.92/tick) and is removed
 *       when it drops back below the water surface.</li>
 * </ul>
 *
 * <p>The size grows over life ({@link DustModel#growth}) while the alpha follows
 * {@link DustModel#alpha}.</p>
 */
public final class WashParticle extends SingleQuadParticle {

    /** The particle limit group shared by all wash particles. */
    public static final ParticleLimit LIMIT = new ParticleLimit(97);

    /**
     * Sprites generic_0 to generic_7 of the particle atlas.
     */
    public static final int SPRITE_COUNT = 8;

    private static final SpriteId[] SPRITES = new SpriteId[SPRITE_COUNT];

    static {
        for (int i = 0; i < SPRITE_COUNT; i++) {
            SPRITES[i] = new SpriteId(
                    TextureAtlas.LOCATION_PARTICLES, Identifier.withDefaultNamespace("generic_" + i));
        }
    }

    /**
     * Every particle returns the same limit object, so the engine counts all wash particles
     * against one group.
     */
    private static final Optional<ParticleLimit> LIMITED = Optional.of(LIMIT);

    /** Visual flavour — selects the physics in the constructor. */
    public enum Style { DUST, SPRAY }

    private final Style style;
    private final float peakAlpha;
    private final int startSprite;
    private final long spawnTick;

    private int spriteIndex;

    WashParticle(
            final ClientLevel level,
            final double x, final double y, final double z,
            final double xd, final double yd, final double zd,
            final Style style, final int rgb, final float peakAlpha,
            final float size, final int liveTicks, final int startSprite, final long spawnTick) {
        // sprite() clamps the raw index itself, since the field is not set yet.
        super(level, x, y, z, sprite(startSprite));
        this.style = style;
        this.xd = xd;
        this.yd = yd;
        this.zd = zd;
        // Never under 2 ticks, so the age/lifetime progress stays defined.
        this.lifetime = Math.max(2, liveTicks);
        this.quadSize = size;
        this.peakAlpha = peakAlpha;
        // Index 0 is never used; sprites run 1 to 7.
        this.startSprite = clampSprite(startSprite);
        this.spriteIndex = this.startSprite;
        this.spawnTick = spawnTick;

        this.hasPhysics = true;
        // A tiny box with physics on lets puffs slide along and stop at blocks.
        this.setSize(0.04F, 0.04F);
        if (style == Style.SPRAY) {
            this.gravity = 0.35F;
            this.friction = 0.92F;
        } else {
            // Negative gravity gives dust its faint rise.
            this.gravity = -0.02F;
            this.friction = 0.88F;
        }
        this.setColor(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
        // Starts invisible. extract() sets alpha from the model every frame.
        this.alpha = 0.0F;
    }

    @Override
    public void tick() {
        // The super tick ages the particle and may remove it at end of life, so the checks below
        // only see live ones.
        super.tick();
        if (this.removed) {
            return;
        }
        // A falling droplet that reached the water is removed.
        if (this.style == Style.SPRAY && this.yd < 0.0 && belowWaterSurface()) {
            this.remove();
            return;
        }
        // Step the sprite on the model's curve
        final int next = DustModel.spriteFor(this.startSprite, (double) this.age / this.lifetime, SPRITE_COUNT);
        if (next != this.spriteIndex) {
            this.spriteIndex = next;
            this.setSprite(sprite(this.spriteIndex));
        }
    }

    @Override
    public void extract(final QuadParticleRenderState particleTypeRenderState, final Camera camera, final float partialTickTime) {
        // Adding the partial tick makes fades smooth between ticks.
        this.alpha = DustModel.alpha((this.age + partialTickTime) / this.lifetime, this.peakAlpha);
        // 0.004 × 255 ≈ 1, so this is below one 8-bit alpha step.
        if (this.alpha < 0.004F) {
            return;                                        // nearly transparent: skip drawing
        }
        super.extract(particleTypeRenderState, camera, partialTickTime);
    }

    @Override
    public float getQuadSize(final float partialTickTime) {
        return this.quadSize * DustModel.growth((this.age + partialTickTime) / this.lifetime);
    }

    @Override
    protected Layer getLayer() {
        return Layer.TRANSLUCENT;
    }

    @Override
    public Optional<ParticleLimit> getParticleLimit() {
        return LIMITED;
    }

    public Style style() {
        return this.style;
    }

    public long spawnTick() {
        return this.spawnTick;
    }

    /** Whether the current sprite is not the missing texture. */
    public boolean textured() {
        // Compares the sprite's name with the missing-texture location.
        return !MissingTextureAtlasSprite.getLocation().equals(this.sprite.contents().name());
    }

    /** Whether the puff's own block is water up to the spot it sits in (droplet terminal check). */
    private boolean belowWaterSurface() {
        final BlockPos pos = BlockPos.containing(this.x, this.y, this.z);
        final FluidState fluid = this.level.getFluidState(pos);
        // True only when y lies below that block's fluid surface height.
        return fluid.is(FluidTags.WATER) && this.y < pos.getY() + fluid.getHeight(this.level, pos);
    }

    private static int clampSprite(final int index) {
        return Math.clamp(index, 1, SPRITE_COUNT - 1);
    }

    private static TextureAtlasSprite sprite(final int index) {
        return Minecraft.getInstance().getAtlasManager().get(SPRITES[clampSprite(index)]);
    }
}
