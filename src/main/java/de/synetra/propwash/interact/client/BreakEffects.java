package de.synetra.propwash.interact.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.sim.BreakReport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The cosmetic half of a block break: the shower of shards spawned from the impact side of the
 * block, and the crunch played on the drone.
 *
 * <p>The shards are custom particles, not block-break ones: they start on the struck face and fly
 * on along the drone's flight. How many depends on the particle setting and the share of speed the
 * block took; how loud depends on the speed that was lost.
 */
public final class BreakEffects {

    /** Shards for one block at full share and full detail. */
    public static final int SHARDS_PER_BLOCK = 48;

    /** How far outside the drone's hull shards may start. */
    public static final double REACH = 0.25;

    /** Range of the factor on the drone's velocity that a shard keeps along the flight direction. */
    public static final double SLOWEST = 0.55;
    /**
     * A shard keeps 0.55 to 1.45 of the drone's velocity along the flight.
     */
    public static final double FASTEST = 1.45;

    /** Range of the outward push away from the hull's centre, relative to the drone's speed. */
    public static final double BURST_MIN = 0.08;
    public static final double BURST_MAX = 0.30;

    /** Random jitter added to every shard, relative to the drone's speed. */
    public static final double SCATTER = 0.05;

    /**
     * Range of the random scale given to each shard.
     */
    public static final float SIZE_MIN = 0.25f;
    public static final float SIZE_MAX = 0.5f;

    /** Factor on the block's own break-sound pitch, giving a deeper crunch. */
    public static final float PITCH = 0.62f;

    /** The loudest crunch there is to make. {@link #volume} clamps to it. */
    public static final float MAX_VOLUME = 1.6f;

    /**
     * Relative volume of the crunch for a given speed lost, between {@link #MIN_VOLUME} and
     * {@link #MAX_VOLUME}.
     */
    public static float volume(double speedLost) {
        if (!Double.isFinite(speedLost) || speedLost <= 0) {
            return MIN_VOLUME;
        }
        // A loss of 5 gives 0.45 + 0.14 * 5 = 1.15. The cap of 1.6 is reached from a loss of about
        // 8.2 upward.
        return Mth.clamp(MIN_VOLUME + VOLUME_PER_MPS * (float) speedLost, MIN_VOLUME, MAX_VOLUME);
    }

    /**
     * The quietest crunch. Zero, negative and non-finite losses also get it.
     */
    public static final float MIN_VOLUME = 0.45f;
    public static final float VOLUME_PER_MPS = 0.14f;

    /** One game tick in seconds. */
    private static final double TICK = 0.05;

    /* Running counters of what the effects spawned and played. */
    private static int shards;
    private static int sounds;
    private static float lastVolume;

    private BreakEffects() {}

    /** Shards spawned so far. */
    public static int shards() {
        return shards;
    }

    /** Breaks that played their sound so far. */
    public static int sounds() {
        return sounds;
    }

    /** Volume of the last sound played. Zero until something has broken. */
    public static float lastVolume() {
        return lastVolume;
    }

    /**
     * Shards for one block. The particle setting caps the count and the share of speed the block
     * took scales it (floored at 0.3); a non-positive or non-finite share counts as full.
     */
    public static int count(ParticleStatus setting, double share) {
        // The enum switch has no default, so a new particle setting must be added here or this
        // will not compile.
        double ceiling = switch (setting) {
            case ALL -> 1.0;
            case DECREASED -> 0.5;
            case MINIMAL -> 0.15;
        };
        // Shares of 2/3 and above weigh fully. The 0.3 floor keeps a glancing hit visible.
        double weight = !Double.isFinite(share) || share <= 0
                ? 1.0
                : Mth.clamp(1.5 * share, 0.3, 1.0);
        // ALL at share 0.5 gives 48 * 1.0 * 0.75 = 36 shards. MINIMAL at share 0.1 gives 48 * 0.15
        // * 0.3 = 2.16, rounded to 2.
        return (int) Math.round(SHARDS_PER_BLOCK * ceiling * weight);
    }

    /**
     * The shower, for a drone at {@code vx/vy/vz} (blocks per tick) the instant a block broke on
     * the {@code positive} side of {@code axis}. {@code glass} is the block's shape in world
     * coordinates.
     */
    static void spray(ClientLevel level, QuadcopterEntity drone, BlockPos pos, BlockState state,
                      AABB glass, Direction.Axis axis, boolean positive,
                      double vx, double vy, double vz, BreakReport report) {
        // Air, moving pistons and blocks that opt out of terrain particles get no shower.
        if (state.isAir() || state.is(Blocks.MOVING_PISTON) || !state.shouldSpawnTerrainParticles()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ParticleStatus setting = mc.options.particles().get();
        int count = count(setting, report.share());
        if (count <= 0) {
            return;
        }

        // Shards start where the block shape overlaps the slightly grown hull. On any axis this
        // overlap may be empty, and then pick falls back to the whole block extent.
        AABB box = drone.getBoundingBox().inflate(REACH);
        double x0 = Math.max(glass.minX, box.minX);
        double x1 = Math.min(glass.maxX, box.maxX);
        double y0 = Math.max(glass.minY, box.minY);
        double y1 = Math.min(glass.maxY, box.maxY);
        double z0 = Math.max(glass.minZ, box.minZ);
        double z1 = Math.min(glass.maxZ, box.maxZ);
        /* Shards start on the impact side and fly on into the block, the way the glass itself went. */
        double face = positive ? glass.max(axis) : glass.min(axis);

        double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Written as !(speed > 0) so that a NaN speed also returns here.
        if (!(speed > 0) || !Double.isFinite(speed)) {
            /* No flight direction to spray along. */
            return;
        }
        RandomSource random = level.getRandom();

        /* Offset from the partial tick of the game-time clock, handed to each shard on launch. */
        double age = 2.0 - Mth.clamp(mc.getDeltaTracker().getGameTimeDeltaPartialTick(true), 0f, 1f);

        double cx = (box.minX + box.maxX) / 2.0;
        double cy = (box.minY + box.maxY) / 2.0;
        double cz = (box.minZ + box.maxZ) / 2.0;

        for (int i = 0; i < count; i++) {
            // On the struck axis every shard sits exactly on the face. The other two axes are
            // random within the overlap.
            double x = axis == Direction.Axis.X ? face : pick(random, x0, x1, glass.minX, glass.maxX);
            double y = axis == Direction.Axis.Y ? face : pick(random, y0, y1, glass.minY, glass.maxY);
            double z = axis == Direction.Axis.Z ? face : pick(random, z0, z1, glass.minZ, glass.maxZ);

            /* Outward direction away from the hull's centre, within the plane of the hit. */
            double dx = axis == Direction.Axis.X ? 0 : x - cx;
            double dy = axis == Direction.Axis.Y ? 0 : y - cy;
            double dz = axis == Direction.Axis.Z ? 0 : z - cz;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Below 1e-3 the division in burst would blow up, so a random direction is used
            // instead.
            if (dist < 1e-3) {
                /* At the centre: pick a random outward direction. */
                dx = axis == Direction.Axis.X ? 0 : random.nextDouble() - 0.5;
                dy = axis == Direction.Axis.Y ? 0 : random.nextDouble() - 0.5;
                dz = axis == Direction.Axis.Z ? 0 : random.nextDouble() - 0.5;
                // The floor covers the rare case where the random direction is itself near zero.
                dist = Math.max(1e-3, Math.sqrt(dx * dx + dy * dy + dz * dz));
            }

            // The factor is scaled by TICK, giving 0.0275 to 0.0725.
            double along = (SLOWEST + (FASTEST - SLOWEST) * random.nextDouble()) * TICK;
            // Dividing by dist makes the push independent of how far from the centre the shard
            // starts. At speed 1 and a factor of 0.2 it adds 0.01 along the unit direction.
            double burst = (BURST_MIN + (BURST_MAX - BURST_MIN) * random.nextDouble()) * speed * TICK / dist;
            double scatter = SCATTER * speed * TICK;

            ShardParticle shard = new ShardParticle(level, x, y, z, state, pos, random);
            shard.scale(SIZE_MIN + (SIZE_MAX - SIZE_MIN) * random.nextFloat());
            // Lifetimes run from 14 to 35 ticks.
            shard.setLifetime(14 + random.nextInt(22));
            // Each axis gets jitter uniform in [-scatter, scatter).
            shard.launch(vx * along + dx * burst + scatter * (random.nextDouble() * 2 - 1),
                    vy * along + dy * burst + scatter * (random.nextDouble() * 2 - 1),
                    vz * along + dz * burst + scatter * (random.nextDouble() * 2 - 1),
                    age);
            mc.particleEngine.add(shard);
            // The counters only ever grow. Nothing here resets them.
            shards++;
        }
    }

    /**
     * The crunch: the block's own break sound, played at the drone.
     */
    static void sound(ClientLevel level, QuadcopterEntity drone, BlockState state, BreakReport report) {
        SoundType type = state.getSoundType();
        float volume = volume(report.lost());
        /* A local sound, like the client-side shards; volume scales with the speed lost. */
        level.playLocalSound(drone, type.getBreakSound(), SoundSource.BLOCKS, volume, type.getPitch() * PITCH);
        // Counted after the sound is played. Every call to this method counts.
        sounds++;
        lastVolume = volume;
    }

    /**
     * A random coordinate in {@code [from, to)}, or in the fallback range when that one is empty.
     */
    private static double pick(RandomSource random, double from, double to, double fallbackFrom, double fallbackTo) {
        // An inverted or empty overlap (to <= from) falls back to the full block range.
        double a = to > from ? from : fallbackFrom;
        double b = to > from ? to : fallbackTo;
        return a + (b - a) * random.nextDouble();
    }
}
