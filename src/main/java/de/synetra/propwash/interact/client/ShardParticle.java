package de.synetra.propwash.interact.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One shard from a struck block: a small patch of the block's own atlas texture, so a wooden block
 * sheds wood and stone sheds stone, with no new art.
 * <p>
 * Created motionless and then given its speed and head start by {@link #launch}; the particle's own
 * movement then collides it with the world like vanilla terrain particles.
 */
public final class ShardParticle extends TerrainParticle {

    /** Side of the whole block texture: a shard is a {@link #SPAN}-texel patch of it. */
    public static final int TEXELS = 16;

    /** Side of the patch lifted from the block texture, in texels. */
    public static final int SPAN = 2;

    private final float u;
    private final float v;
    private final float spin;

    ShardParticle(ClientLevel level, double x, double y, double z,
                  BlockState state, BlockPos pos, RandomSource random) {
        super(level, x, y, z, 0, 0, 0, state, pos);
        // Pick a patch lying along one edge of the block texture, either horizontally or vertically.
        int along = random.nextInt(TEXELS - SPAN + 1);
        int edge = random.nextBoolean() ? 0 : TEXELS - SPAN;
        boolean alongU = random.nextBoolean();
        // Offsets become texture fractions. For example, along 5 gives 5/16 = 0.3125, and the
        // patch spans 2/16 = 0.125.
        this.u = (alongU ? edge : along) / (float) TEXELS;
        this.v = (alongU ? along : edge) / (float) TEXELS;
        // Lift the tint by 1/0.6, capped at full brightness.
        this.rCol = Math.min(1f, this.rCol / 0.6f);
        this.gCol = Math.min(1f, this.gCol / 0.6f);
        this.bCol = Math.min(1f, this.bCol / 0.6f);
        // Random start angle over a full turn, in radians.
        this.roll = random.nextFloat() * Mth.TWO_PI;
        // Matches the old roll so the first frame does not swing in from zero.
        this.oRoll = this.roll;
        // Shards turn in the air but not once they are on the ground.
        this.spin = (random.nextFloat() - 0.5f) * 1.2f;
    }

    /** Fling the shard out of the strike before its first movement frame. */
    void launch(double vx, double vy, double vz, double ticksAhead) {
        this.setParticleSpeed(vx, vy, vz);
        double nx = this.x + vx * ticksAhead;
        double ny = this.y + vy * ticksAhead;
        double nz = this.z + vz * ticksAhead;
        this.setPos(nx, ny, nz);
        // The previous position is set one tick's motion back, so interpolation shows the shard
        // already moving on its first frame.
        this.xo = nx - vx;
        this.yo = ny - vy;
        this.zo = nz - vz;
    }

    @Override
    public void tick() {
        super.tick();
        // The old roll is saved before turning so rendering interpolates across this tick's
        // change.
        this.oRoll = this.roll;
        if (!this.onGround) {
            this.roll += this.spin;
        }
    }

    @Override
    protected float getU0() {
        // U0 takes the far edge and U1 the near one, so the patch is drawn mirrored horizontally.
        return this.sprite.getU(this.u + SPAN / (float) TEXELS);
    }

    @Override
    protected float getU1() {
        return this.sprite.getU(this.u);
    }

    @Override
    protected float getV0() {
        return this.sprite.getV(this.v);
    }

    @Override
    protected float getV1() {
        return this.sprite.getV(this.v + SPAN / (float) TEXELS);
    }
}
