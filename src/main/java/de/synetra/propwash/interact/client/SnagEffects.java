package de.synetra.propwash.interact.client;

import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.interact.SnagBlocks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.TerrainParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Particles and sound where an armed drone's props touch a snag block.
 * <p>
 * Client-only: the particles are {@link net.minecraft.client.particle.TerrainParticle}s of the touched
 * block and the sound is that block's hit sound. Drones farther than {@link #RANGE} from the camera
 * spawn nothing.
 */
public final class SnagEffects {

    /** Camera distance beyond which no effects are spawned. */
    public static final double RANGE = 48.0;

    /** How far the drone's box is grown when looking for snag contact. */
    public static final double REACH = 0.08;

    /** Motor output below this raises no effects. */
    public static final float MIN_MOTOR = 0.05f;

    /** Client ticks between sound bursts. */
    public static final int SOUND_TICKS = 6;

    /** One client tick, in seconds. */
    private static final double TICK = 0.05;

    // Diagnostic tallies.
    private static int particles;
    private static int sounds;

    private SnagEffects() {}

    /** Called for every drone each client tick. */
    static void onDroneTick(QuadcopterEntity drone) {
        // Only armed drones on a client level with at least 0.05 motor output.
        if (!(drone.level() instanceof ClientLevel level)
                || !drone.isArmed() || drone.motorOutput() < MIN_MOTOR) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        // Skip drones far from the camera.
        if (mc.gameRenderer.mainCamera().position().distanceToSqr(drone.position())
                > RANGE * RANGE) {
            return;
        }
        AABB box = drone.getBoundingBox().inflate(REACH);
        Contact contact = contact(level, box);
        if (contact == null) {
            return;
        }
        RandomSource random = level.getRandom();
        Vec3 motion = drone.getKnownMovement();
        // More motor output, more particles.
        int count = 1 + (int) Math.min(3.0, drone.motorOutput() * 3.0f);
        for (int i = 0; i < count; i++) {
            double x = box.minX + random.nextDouble() * box.getXsize();
            double y = box.minY + random.nextDouble() * box.getYsize();
            double z = box.minZ + random.nextDouble() * box.getZsize();
            // Mostly up, carried with the drone's own drift, spread wider with more motor output.
            double out = 0.15 + 0.25 * drone.motorOutput();
            double vx = motion.x * 0.3 + (random.nextDouble() - 0.5) * out;
            // The -0.3 offset puts y between -0.3 and +0.7 of the spread, biased upward.
            double vy = motion.y * 0.3 + (random.nextDouble() - 0.3) * out;
            double vz = motion.z * 0.3 + (random.nextDouble() - 0.5) * out;
            var particle = new TerrainParticle(level, x, y, z, vx, vy, vz,
                    contact.state(), contact.pos());
            particle.scale(0.35f + random.nextFloat() * 0.3f);
            // Lives 8 to 19 ticks.
            particle.setLifetime(8 + random.nextInt(12));
            mc.particleEngine.add(particle);
            particles++;
        }
        // Every sixth tick of the drone's own count, about 0.3 s apart.
        if (drone.tickCount % SOUND_TICKS == 0) {
            // The block's hit sound, louder and higher with motor output.
            SoundType type = contact.state().getSoundType();
            // For example, a type volume of 1.0 gives 0.25 plus up to 0.2 from output. The result
            // is capped at 0.6.
            float volume = Math.min(0.6f, (type.getVolume() + 1.0f) / 8.0f + 0.2f * drone.motorOutput());
            level.playLocalSound(drone, type.getHitSound(), SoundSource.BLOCKS, volume,
                    type.getPitch() * (0.9f + 0.4f * drone.motorOutput()));
            sounds++;
        }
    }

    /**
     * The first snag block whose shape actually intersects {@code box}, tested against the shape's
     * parts rather than the whole block cell, or null if there is none.
     */
    static @Nullable Contact contact(ClientLevel level, AABB box) {
        // Floor, not truncation, keeps negative coordinates in the right cell. Max cells are
        // inclusive.
        int x0 = (int) Math.floor(box.minX);
        int y0 = (int) Math.floor(box.minY);
        int z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.floor(box.maxX);
        int y1 = (int) Math.floor(box.maxY);
        int z1 = (int) Math.floor(box.maxZ);
        var cursor = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    cursor.set(x, y, z);
                    BlockState state = SnagBlocks.snagAt(level, cursor);
                    if (state == null) {
                        continue;
                    }
                    for (AABB part : state.getShape(level, cursor).toAabbs()) {
                        if (part.move(cursor).intersects(box)) {
                            // Copied because the cursor is reused. The first hit in x, y, z order
                            // wins.
                            return new Contact(cursor.immutable(), state);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Static tallies never reset.
     */
    public static int particles() {
        return particles;
    }

    public static int sounds() {
        return sounds;
    }

    record Contact(BlockPos pos, BlockState state) {}
}
