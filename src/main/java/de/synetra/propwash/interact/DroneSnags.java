package de.synetra.propwash.interact;

import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.drone.DroneWear;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.interact.net.SnagWearC2S;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.sim.DroneSim;
import de.synetra.propwash.sim.SimEnvironment;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Propeller wear from snagging on blocks. Client reports are only applied
 * when a snag block is near the drone and within a time-based allowance;
 * the server-side flight loop accumulates and applies its own wear.
 */
public final class DroneSnags {
    /** Reach around the drone's box in which a snag block must be. */
    public static final double NEAR = 2.0;

    /** Per drone: only the time since the last report grants wear (see {@link SnagMath}). */
    private static final Map<QuadcopterEntity, Long> TIMES = new WeakHashMap<>();

    private DroneSnags() {}

    /**
     * Forgets every drone's report time, so the next report from each is treated as a first one.
     */
    static void reset() {
        TIMES.clear();
    }

    static void onWear(SnagWearC2S p, ServerPayloadContext ctx) {
        ServerPlayer player = ctx.player();
        ServerLevel level = player.level();
        // Reports are dropped for a missing or removed drone, from anyone but its pilot, from an
        // earlier reset epoch, or with no wear.
        if (!(level.getEntity(p.droneId()) instanceof QuadcopterEntity drone) || drone.isRemoved()) return;
        if (!drone.isFlownBy(player.getUUID())) return;
        if (p.epoch() != drone.resetEpoch() || p.empty()) return;
        float strength = WorldRules.crashDamageStrength(level.getServer());
        // With crash damage turned off, a report applies nothing and does not restart the clock.
        if (strength <= 0f) return;
        // Only accept wear when a snag block is actually near the drone.
        if (!SnagBlocks.anyNear(level, drone.getBoundingBox().inflate(NEAR))) return;

        long now = level.getGameTime();
        // Each report restarts the clock, so the allowance covers only the time since the previous
        // report: 30 ticks later gives 1.5 seconds.
        Long last = TIMES.put(drone, now);
        // The first report, or one after the clock went back, is granted one second.
        double seconds = last == null || now < last ? 1.0 : (now - last) / 20.0;
        apply(level, drone, p.propWear(), SnagMath.wearAllowance(seconds), strength);
    }

    /**
     * Applies snag wear to the drone and plays a break sound when a part
     * newly breaks.
     */
    static PartWear apply(ServerLevel level, QuadcopterEntity drone, float[] propWear,
            float allowance, float strength) {
        PartWear before = drone.wear();
        PartWear after = SnagWear.apply(before, propWear, allowance, strength);
        // Unchanged wear skips both the write and the sound.
        if (after.equals(before)) return before;
        drone.setWear(after);
        if (DroneWear.newlyBroken(before, after)) {
            level.playSound(null, drone.getX(), drone.getY(), drone.getZ(),
                    SoundEvents.ITEM_BREAK, SoundSource.NEUTRAL, 0.7f, 1.3f);
        }
        return after;
    }

    /** Per-flight snag sensing and wear accumulation. */
    public static final class Flight {
        private final SnagSampler sampler = new SnagSampler();
        private final SnagBlocks blocks = new SnagBlocks();
        private final SnagWear wear = new SnagWear();
        private double seconds;

        /** One physics step: feed sampler, accumulate wear seconds. */
        public void fill(ServerLevel level, DroneSim sim, SimEnvironment env, double dt) {
            // blocks is pointed at the level only for this sample and set back to null afterwards.
            sampler.sample(sim, blocks.at(level), env.snag);
            wear.add(sampler, sim.telemetry(), sim.params().omegaMax, dt);
            seconds += dt;
            blocks.at(null);
        }

        /**
         * Drains the accumulated per-prop wear and applies it, once at least
         * a second of flight has been collected.
         */
        public void applyWear(ServerLevel level, QuadcopterEntity drone, DroneSim sim) {
            // Below one second nothing is drained and the time keeps adding up.
            if (seconds < 1.0) return;
            double s = seconds;
            // The collected time is consumed before the checks below. Wear drained while crash
            // damage is off is lost rather than carried over.
            seconds = 0;
            if (!wear.any()) return;
            float[] damage = wear.drain();
            float strength = WorldRules.crashDamageStrength(level.getServer());
            if (strength <= 0f) return;
            var before = drone.wear();
            var after = DroneSnags.apply(level, drone, damage, SnagMath.wearAllowance(s), strength);
            // The simulation is updated only when the entity's wear actually changed.
            if (!after.equals(before)) sim.setWear(after);
        }
    }
}
