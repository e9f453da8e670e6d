package de.synetra.propwash.interact;

import de.synetra.propwash.api.event.PropwashEvent;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.net.StateValidation;
import de.synetra.propwash.interact.net.DroneBellC2S;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.server.ServerRules;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The server's authority over drones ringing bells: checks a client's claim against {@link BellRules}, rings the bell, and fires {@link #RUNG}.
 */
public final class DroneBells {

    private DroneBells() {}

    /**
     * Fired after a drone rang a bell and the bell accepted the hit.
     */
    public static final PropwashEvent<BellListener> RUNG = new PropwashEvent<>("drone_bell_rung");

    @FunctionalInterface
    public interface BellListener {
        void onRung(QuadcopterEntity drone, ServerPlayer player, BlockPos pos);
    }

    /**
     * Each drone's ring history. Weak so removed drones are not retained.
     */
    private static final Map<QuadcopterEntity, Tracker> TRACKERS = new WeakHashMap<>();

    /**
     * This drops every drone's cooldowns and budget window at once.
     */
    static void reset() {
        TRACKERS.clear();
    }

    static void onBell(DroneBellC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        ServerLevel level = player.level();
        // Only an id that resolves to a live drone in the player's own level is honoured.
        if (!(level.getEntity(payload.droneId()) instanceof QuadcopterEntity drone) || drone.isRemoved()) return;
        // Only the player flying this drone, in its current reset epoch, may ring with it.
        if (!drone.isFlownBy(player.getUUID()) || payload.epoch() != drone.resetEpoch()) return;
        ring(level, player, drone, payload.pos(), payload);
    }

    /**
     * Checks and rings one bell the drone reports touching. Only a loaded bell block is honoured.
     */
    static BellRules.Decision ring(ServerLevel level, ServerPlayer player, QuadcopterEntity drone, BlockPos pos, DroneBellC2S payload) {
        // Loading is checked before the block is read, so a claim never makes the server load a
        // chunk.
        if (!level.isLoaded(pos)) return BellRules.Decision.OUT_OF_REACH;
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BellBlock bell)) return BellRules.Decision.OUT_OF_REACH;
        // A protected bell returns before a tracker is created.
        if (!level.mayInteract(player, pos)) return BellRules.Decision.PROTECTED;
        long now = level.getGameTime();
        Tracker tracker = TRACKERS.computeIfAbsent(drone, d -> new Tracker());

        double maxSpeed = StateValidation.effectiveMaxSpeed(ServerRules.maxDroneSpeed(player));
        // The reach check uses this server-bounded speed, built from the claim, the drone's recent
        // peak and the player's speed limit.
        double accepted = StrikeRules.acceptedSpeed(payload.speed(), DroneStrikes.recentPeak(drone, now), maxSpeed);

        AABB a = drone.getBoundingBox();
        // The gap is measured to the bell's full unit cube, not to its shape.
        double gap = StrikeRules.gap(a.minX, a.minY, a.minZ, a.maxX, a.maxY, a.maxZ,
            pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1.0, pos.getY() + 1.0, pos.getZ() + 1.0);
        // Both tracker calls run before decide. The budget window therefore rolls over even for a
        // claim that turns out too slow, but only mark spends it.
        BellRules.Decision decision = BellRules.decide(
            payload.speed(), tracker.cooledDown(pos, now), tracker.withinBudget(now), gap, accepted);
        if (decision != BellRules.Decision.RING) return decision;
        // The ring is marked before onHit, so a hit the bell does not accept still counts against
        // cooldown and budget.
        tracker.mark(pos, now);

        // Clamp the claimed hit point onto the bell block, with a little slack sideways but none vertically.
        double s = BellRules.HIT_SLACK;
        // X and Z may stray 0.25 beyond the block, while Y is held exactly within it.
        Vec3 location = new Vec3(
            BellRules.clampInto(payload.hitX(), pos.getX() - s, pos.getX() + 1.0 + s),
            BellRules.clampInto(payload.hitY(), pos.getY(), pos.getY() + 1.0),
            BellRules.clampInto(payload.hitZ(), pos.getZ() - s, pos.getZ() + 1.0 + s));
        boolean proper = bell.onHit(level, state, new BlockHitResult(
            location, payload.face(), pos, false), player, true);
        // An immutable copy is handed out so listeners can keep the position.
        if (proper) RUNG.fire(listener -> listener.onRung(drone, player, pos.immutable()));
        return decision;
    }

    /**
     * A drone's ring history: when each bell was last rung, and the whole-drone budget for the current one-second window.
     */
    private static final class Tracker {
        /** Tick each bell was last rung at, by packed block position. */
        private final Map<Long, Long> lastRing = new HashMap<>();

        /** The budget window's start and how many rings it has spent. */
        private long windowStart = Long.MIN_VALUE;

        private int used;

        boolean cooledDown(BlockPos pos, long now) {
            return BellRules.cooledDown(lastRing.getOrDefault(pos.asLong(), Long.MIN_VALUE), now);
        }

        boolean withinBudget(long now) {
            // Windows last 20 ticks and start at the first check after the previous one expires,
            // not on fixed boundaries. A backwards clock starts a new window.
            if (windowStart == Long.MIN_VALUE || now - windowStart >= 20 || now < windowStart) {
                windowStart = now;
                used = 0;
            }
            return used < BellRules.RINGS_PER_SECOND;
        }

        void mark(BlockPos pos, long now) {
            used++;
            // Cooldowns are keyed by packed position, so one drone tracks each bell separately.
            lastRing.put(pos.asLong(), now);
            // Stale cooldowns are swept only once the map grows past a few dozen bells.
            if (lastRing.size() > 32) lastRing.values().removeIf(tick -> now - tick > BellRules.COOLDOWN_TICKS);
        }
    }

}
