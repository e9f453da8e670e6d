// Stand-in for the game (Minecraft), written from the mod's calls: inert render holder, no rendering.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A fragment of a block; the block's sprite is not looked up, the missing sprite stands in. */
public class TerrainParticle extends SingleQuadParticle {
    private final BlockPos pos;
    private final BlockState blockState;

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                           BlockState state) {
        this(level, x, y, z, xd, yd, zd, state, BlockPos.containing(x, y, z));
    }

    public TerrainParticle(ClientLevel level, double x, double y, double z, double xd, double yd, double zd,
                           BlockState state, BlockPos pos) {
        super(level, x, y, z, xd, yd, zd, MissingTextureAtlasSprite.create(TextureAtlas.LOCATION_BLOCKS));
        this.pos = pos;
        this.blockState = state;
        this.gravity = 1.0F;
        this.rCol = 0.6F;
        this.gCol = 0.6F;
        this.bCol = 0.6F;
        this.quadSize /= 2.0F;
    }

    public BlockState blockState() {
        return blockState;
    }

    public BlockPos blockPos() {
        return pos;
    }

    @Override
    protected Layer getLayer() {
        return Layer.OPAQUE;
    }

    /**
     * These always map the top-left quarter of the sprite in this stub, unlike the game, which
     * picks a random quarter-size region of the block's sprite for each particle.
     */
    @Override
    protected float getU0() {
        return sprite.getU(0.0F);
    }

    @Override
    protected float getU1() {
        return sprite.getU(0.25F);
    }

    @Override
    protected float getV0() {
        return sprite.getV(0.0F);
    }

    @Override
    protected float getV1() {
        return sprite.getV(0.25F);
    }
}
