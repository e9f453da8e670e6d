package de.synetra.propwash.drone;

import de.synetra.propwash.apiimpl.BuildAccessImpl;
import de.synetra.propwash.build.DroneBuild;
import de.synetra.propwash.build.PartWear;
import de.synetra.propwash.drone.net.HardwareWearC2S;
import de.synetra.propwash.drone.net.ImpactC2S;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.server.WorldRules;
import de.synetra.propwash.sim.AirframeSpec;
import de.synetra.propwash.sim.CrashDamage;
import de.synetra.propwash.sim.ImpactSample;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Applies client-reported {@linkplain ImpactSample impacts} and hardware wear to a drone's
 * {@linkplain PartWear part wear} on the server. Every packet from the client is treated as
 * untrusted: samples are sanitized, rate-limited and clamped here.
 *
 * <p>The pure {@link #apply} and {@link #applyHardware} do the math; the packet handlers are thin
 * wrappers around them with the server-side gates (drone flown by the sender, matching epoch,
 * rule on).
 */
public final class DroneWear {

    /** Impacts admitted per drone and budget window; the excess of a batch is dropped. */
    public static final int IMPACTS_PER_SECOND = 24;

    /** The budget window, in game ticks ({@link #IMPACTS_PER_SECOND} per window). */
    public static final int WINDOW_TICKS = 20;

    /** Multiplier on the motor heat-wear rate when computing a packet's allowance. */
    public static final float HEAT_WEAR_SLACK = 1.5F;

    /** Upper bound on the heat wear a single packet may apply to one motor. */
    public static final float MAX_HEAT_WEAR_PER_PACKET = 0.25F;

    /**
     * Weak keys, so a drone's budget is dropped once nothing else holds the drone entity.
     */
    private static final Map<QuadcopterEntity, Budget> BUDGETS = new WeakHashMap<>();

    /** Server game time of each drone's previous heat packet — the wear credit accrues since. */
    private static final Map<QuadcopterEntity, Long> HEAT_TIMES = new WeakHashMap<>();

    private DroneWear() {
    }

    /**
     * Registers the client→server impact and hardware wear packets.
     */
    static void init() {
        PropwashNet.registerC2S(ImpactC2S.TYPE, ImpactC2S.CODEC, DroneWear::onImpacts);
        PropwashNet.registerC2S(HardwareWearC2S.TYPE, HardwareWearC2S.CODEC, DroneWear::onHardware);
    }

    /** Folds a batch of {@link ImpactSample}s into {@code wear}, in order. */
    public static PartWear apply(PartWear wear, DroneBuild build, List<ImpactSample> impacts,
                                  float strength, long seed) {
        PartWear result = wear;
        long s = seed;
        for (ImpactSample raw : impacts) {
            if (raw == null) {
                continue;
            }
            // Re-validate here too: whoever calls this, the samples may come from a client.
            ImpactSample sample = raw.sanitized();
            if (!CrashDamage.harmful(build, sample)) {
                continue;
            }
            // Advances a linear congruential sequence, so each harmful sample gets its own seed
            // from the one batch seed. Harmless samples do not advance it, so the seeds depend on
            // which samples pass.
            s = s * 6364136223846793005L + 1442695040888963407L;
            // Each impact builds on the wear left by the one before, so the order of the batch
            // matters.
            result = CrashDamage.apply(result, build, sample, strength, s);
        }
        return result;
    }

    /**
     * The heat-derived wear one heat packet may apply to a motor: the class's
     * {@link AirframeSpec#motorHeatWearPerSecond} over the time since the previous packet (at
     * least one second), times {@link #HEAT_WEAR_SLACK}, capped at
     * {@link #MAX_HEAT_WEAR_PER_PACKET}.
     */
    public static float heatWearAllowance(DroneBuild build, double seconds) {
        double rate = AirframeSpec.of(build).motorHeatWearPerSecond;
        // Intervals shorter than one second count as one second. Example: rate 0.01/s over 3 s
        // gives 0.01 × 3 × 1.5 = 0.045, under the 0.25 cap.
        double allowed = rate * Math.max(1.0, seconds) * HEAT_WEAR_SLACK;
        return (float) Math.min(MAX_HEAT_WEAR_PER_PACKET, Math.max(0.0, allowed));
    }

    /**
     * Applies one report of hardware wear: an ESC burn breaks the stack if the class is
     * subject to ESC overvoltage, and the reported per-motor heat wear is taken off each motor,
     * clamped to {@code allowance}.
     */
    public static PartWear applyHardware(PartWear wear, DroneBuild build, boolean escBurned,
                                          float[] motorHeatWear, float allowance) {
        PartWear result = wear;
        // The burn flag is ignored for classes not subject to ESC overvoltage; otherwise the stack
        // goes straight to 0.
        if (escBurned && AirframeSpec.of(build).escOvervoltage) {
            result = result.withStack(0.0F);
        }
        if (motorHeatWear != null) {
            // Only the first four entries are read; extra entries are ignored, and a shorter array
            // covers fewer motors.
            for (int m = 0; m < Math.min(4, motorHeatWear.length); m++) {
                float infliction = motorHeatWear[m];
                // NaN, infinite, zero and negative entries are skipped, so a report can never
                // raise a motor's wear value.
                if (!Float.isFinite(infliction) || infliction <= 0.0F) {
                    continue;
                }
                // The allowance limits each motor separately, not the packet's total. Example:
                // allowance 0.1 and a reported 0.3 take 0.1 off that motor, floored at 0.
                float allowed = Math.min(infliction, allowance);
                result = result.withMotor(m, Math.max(0.0F, result.motor(m) - allowed));
            }
        }
        return result;
    }

    /** Is there a slot that became broken between {@code before} and {@code after}? */
    public static boolean newlyBroken(PartWear before, PartWear after) {
        // Checks slot indices 0 through 11.
        for (int i = 0; i < 12; i++) {
            if (!PartWear.broken(before.slot(i)) && PartWear.broken(after.slot(i))) {
                return true;
            }
        }
        return false;
    }

    private static void onImpacts(ImpactC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        ServerLevel level = player.level();
        // The entity id comes from the client, so anything that is not a live quadcopter is
        // ignored.
        if (!(level.getEntity(payload.entityId()) instanceof QuadcopterEntity drone) || drone.isRemoved()) {
            return;
        }
        // Server-side gates: only the pilot flying this drone, in the current epoch, and only
        // while crash damage is on.
        if (!drone.isFlownBy(player.getUUID()) || payload.epoch() != drone.resetEpoch()) {
            return;
        }
        // A strength of zero or below means crash damage is off, and the packet does nothing.
        float strength = WorldRules.crashDamageStrength(level.getServer());
        if (strength <= 0.0F || payload.impacts().isEmpty()) {
            return;
        }

        // One budget per drone, shared by every impact packet for it.
        Budget budget = BUDGETS.computeIfAbsent(drone, d -> new Budget());
        // Samples beyond the budget are dropped, not kept for a later window.
        List<ImpactSample> admitted = budget.admit(level.getGameTime(), payload.impacts());
        if (admitted.isEmpty()) {
            return;
        }

        PartWear before = drone.wear();
        // The seed comes from the server's random source, never from the packet.
        PartWear after = apply(before, drone.build(), admitted, strength, level.getRandom().nextLong());
        // Unchanged wear skips both the store and the break sound.
        if (after.equals(before)) {
            return;
        }
        drone.setWear(after);
        if (newlyBroken(before, after)) {
            level.playSound(null, drone.getX(), drone.getY(), drone.getZ(), SoundEvents.ITEM_BREAK,
                    SoundSource.NEUTRAL, 0.7F, 1.3F);
        }
    }

    private static void onHardware(HardwareWearC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        ServerLevel level = player.level();
        if (!(level.getEntity(payload.entityId()) instanceof QuadcopterEntity drone) || drone.isRemoved()) {
            return;
        }
        // The same gates as impacts: flown by the sender, current epoch, crash damage on.
        if (!drone.isFlownBy(player.getUUID()) || payload.epoch() != drone.resetEpoch()
                || !WorldRules.crashDamage(level.getServer()) || payload.empty()) {
            return;
        }
        // Heat wear accrues for the game time since this drone's previous heat packet; the
        // first packet, or one after time ran backwards, counts as one second.
        long now = level.getGameTime();
        // Stores now and returns the previous time in one step. Every packet that passes the gates
        // restarts the interval, even if it changes nothing.
        Long last = HEAT_TIMES.put(drone, now);
        // 20 game ticks per second. Example: 60 ticks since the previous packet gives 3.0 s.
        double seconds = last == null || now < last ? 1.0 : (now - last) / 20.0;
        PartWear before = drone.wear();
        PartWear after = applyHardware(before, drone.build(), payload.escBurned(),
                payload.motorHeatWear(), heatWearAllowance(drone.build(), seconds));
        if (after.equals(before)) {
            return;
        }
        drone.setWear(after);
        if (newlyBroken(before, after)) {
            level.playSound(null, drone.getX(), drone.getY(), drone.getZ(), SoundEvents.ITEM_BREAK,
                    SoundSource.NEUTRAL, 0.7F, 1.3F);
        }
        // Runs after setWear and fires only on the intact-to-broken transition, so a stack that
        // was already broken does not trigger it again.
        if (escBurnedNow(payload.escBurned(), before, after)) {
            BuildAccessImpl.escBurned(player, drone.toStack(), drone.build().battery().cells);
        }
    }

    /**
     * Did this packet's reported ESC burn break a stack that was intact before it?
     */
    public static boolean escBurnedNow(boolean reported, PartWear before, PartWear after) {
        // Needs both the report and the transition. A stack broken by impacts, with no burn
        // reported, does not count.
        return reported && !PartWear.broken(before.stack()) && PartWear.broken(after.stack());
    }

    /** Per-drone budget: at most {@link #IMPACTS_PER_SECOND} impacts per window. */
    private static final class Budget {
        /**
         * Long.MIN_VALUE marks "no window started yet".
         */
        private long windowStart = Long.MIN_VALUE;
        private int used;

        /** Admits the longest prefix of {@code impacts} the remaining budget allows. */
        List<ImpactSample> admit(long gameTime, List<ImpactSample> impacts) {
            // A new window opens on the first call, once WINDOW_TICKS have passed, or when game
            // time is earlier than the window start.
            if (windowStart == Long.MIN_VALUE || gameTime - windowStart >= WINDOW_TICKS
                    || gameTime < windowStart /* world time ran backwards: fresh window */) {
                windowStart = gameTime;
                used = 0;
            }
            // Example: with 20 used and a batch of 10, 4 are admitted and used becomes 24. Later
            // batches in the same window get none.
            int free = Math.max(0, IMPACTS_PER_SECOND - used);
            int count = Math.min(free, impacts.size());
            used += count;
            // subList is a view backed by the payload's list, not a copy.
            return impacts.subList(0, count);
        }
    }
}
