/*
 * Decides server-side whether a pilot's drone may break blocks, for two client reports: a single
 * strike (onBreak → attempt → shatter) and a batch of passive clear queries (onClear → clear →
 * clearance) that only report outcomes. Both paths check that the drone exists, is flown by the
 * sender and matches its reset epoch, then pass range, breakability, course-frame, game-mode and
 * interaction results to BreakRules.decide, with registered guards and the platform hook able to
 * turn a BREAK into PROTECTED. Per-drone budgets held in two weak maps cap strikes and clear
 * queries per 20-tick window. Denied strikes make the server resend the real block to the client.
 */
package de.synetra.propwash.interact;

import de.synetra.propwash.api.event.PropwashEvent;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.drone.net.StateValidation;
import de.synetra.propwash.interact.net.DroneBreakC2S;
import de.synetra.propwash.interact.net.DroneBreakClearC2S;
import de.synetra.propwash.interact.net.DroneBreakClearS2C;
import de.synetra.propwash.interact.net.DroneBreakDeniedS2C;
import de.synetra.propwash.network.PropwashNet;
import de.synetra.propwash.network.ServerPayloadContext;
import de.synetra.propwash.platform.Services;
import de.synetra.propwash.server.ServerRules;
import de.synetra.propwash.sim.AirframeSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Strike-to-break, server side. */
public final class DroneBreaks {

    /**
     * Fired after a strike has broken the block, with the pre-break state and the impact that
     * broke it.
     */
    public static final PropwashEvent<BreakListener> BROKEN =
            new PropwashEvent<>("drone_broke_block");
    /**
     * Fired for every strike attempt whose outcome is not BREAK, including guard or platform
     * vetoes; clear queries never fire it.
     */
    public static final PropwashEvent<DenyListener> DENIED =
            new PropwashEvent<>("drone_break_denied");
    /** Veto-only: any guard returning false protects the block. */
    public static final PropwashEvent<Guard> GUARDS =
            new PropwashEvent<>("drone_break_guard");

    /** Base drone-to-block range for passive clear reports. */
    public static final double CLEAR_RANGE = 32.0;
    /** Upper bound on the speed-compensated clear range. */
    public static final double MAX_CLEAR_RANGE = 64.0;
    /**
     * Seconds of travel added to CLEAR_RANGE by clearRange.
     */
    public static final double CLEAR_LAG_SECONDS = 0.5;
    /**
     * Clear-query positions answered per drone per 20-tick window; positions beyond this in one
     * window get no reply.
     */
    public static final int CLEARED_BLOCKS_PER_SECOND = 640;
    /**
     * Radius around the player or drone within which a strike report is acted on or answered with
     * a resync.
     */
    private static final double RESYNC_RANGE = 16.0;
    private static final Direction.Axis[] AXES = Direction.Axis.values();
    /**
     * Weak keys let a drone that is no longer referenced elsewhere drop out of the budget maps
     * without explicit removal.
     */
    private static final Map<QuadcopterEntity, Budget> BUDGETS = new WeakHashMap<>();
    private static final Map<QuadcopterEntity, Budget> CLEAR_BUDGETS = new WeakHashMap<>();

    private DroneBreaks() {}

    /**
     * Drops all strike and clear budgets, so each drone starts a fresh window on its next report.
     */
    static void reset() {
        BUDGETS.clear();
        CLEAR_BUDGETS.clear();
    }

    static void onClear(DroneBreakClearC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        ServerLevel level = player.level();
        QuadcopterEntity drone =
                level.getEntity(payload.droneId()) instanceof QuadcopterEntity found
                        && !found.isRemoved() ? found : null;
        // An empty position list returns here, before a clear budget is created for the drone.
        if (drone == null || !drone.isFlownBy(player.getUUID())
                || payload.epoch() != drone.resetEpoch()
                || payload.positions().isEmpty()) {
            return;
        }
        Budget budget = CLEAR_BUDGETS.computeIfAbsent(drone, d -> new Budget());
        // Only a prefix of the list is answered: with 700 positions at a fresh window, 640 are
        // granted and the last 60 get no entry, and a second payload in the same window gets 0 and
        // no reply.
        int granted = budget.take(level.getGameTime(), CLEARED_BLOCKS_PER_SECOND,
                payload.positions().size());
        if (granted <= 0) {
            return;
        }
        PropwashNet.sendToPlayer(player, new DroneBreakClearS2C(clear(level, player, drone,
                payload.positions().subList(0, granted))));
    }

    /**
     * Widens the base clear range by half a second of travel at the given speed,
     * capped at {@link #MAX_CLEAR_RANGE}.
     */
    public static double clearRange(double speed) {
        // NaN, infinite or negative speeds add nothing. Worked: speed 40 adds 20 blocks for a
        // range of 52, while speed 80 would give 72 and is capped at 64.
        double lagBlocks = Double.isFinite(speed)
                ? Math.max(0.0, speed) * CLEAR_LAG_SECONDS : 0.0;
        return Math.min(MAX_CLEAR_RANGE, CLEAR_RANGE + lagBlocks);
    }

    /**
     * Returns one entry per input position, in order, duplicates included.
     */
    public static List<DroneBreakClearS2C.Entry> clear(
            ServerLevel level, ServerPlayer pilot, QuadcopterEntity drone,
            List<BlockPos> positions) {
        List<DroneBreakClearS2C.Entry> entries = new ArrayList<>(positions.size());
        // Holds only the most recent PROTECTED position, so a repeat reuses the result only if no
        // other position came back PROTECTED in between.
        BlockPos guarded = null;
        for (BlockPos pos : positions) {
            BreakRules.Outcome outcome;
            // Once a position comes back PROTECTED, a later repeat of that same position reuses
            // that result without running clearance.
            if (guarded != null
                    && guarded.equals(pos)) {
                /* A protected result covers only a repeat of the same
                 * position. */
                outcome = BreakRules.Outcome.PROTECTED;
            } else {
                outcome = clearance(level, pilot, drone, pos);
                if (outcome == BreakRules.Outcome.PROTECTED) {
                    guarded = pos;
                }
            }
            entries.add(new DroneBreakClearS2C.Entry(pos, outcome));
        }
        return entries;
    }

    /**
     * Judges whether a block could be broken without breaking it: the budget and impact arguments
     * to decide are fixed at true, and the platform is asked through probeBlockBreak rather than
     * allowBlockBreak.
     */
    public static BreakRules.Outcome clearance(
            ServerLevel level, ServerPlayer pilot, QuadcopterEntity drone, BlockPos pos) {
        // An unloaded position is reported TOO_FAR without reading its state.
        if (!level.isLoaded(pos)) {
            return BreakRules.Outcome.TOO_FAR;
        }
        // Delta movement is per tick, so multiplying by 20 gives blocks per second for clearRange.
        double range = clearRange(drone.getDeltaMovement().length() * 20.0);
        boolean near = drone.distanceToSqr(Vec3.atCenterOf(pos)) <= range * range;
        BlockState state = level.getBlockState(pos);
        boolean breakable = BreakableBlocks.candidate(level, pos, state);
        boolean frame = breakable && BreakableBlocks.courseFrame(level, pos);
        BreakRules.Outcome outcome = BreakRules.decide(
                InteractRules.dronesBreakBlocks(level.getServer()), breakable, true,
                near, true, frame,
                pilot.blockActionRestricted(level, pos, pilot.gameMode()),
                level.mayInteract(pilot, pos));
        if (outcome != BreakRules.Outcome.BREAK) {
            return outcome;
        }
        BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        /* Guards and the platform probe get the final veto. */
        return guarded(level, pilot, pos)
                && Services.PLATFORM.probeBlockBreak(level, pilot, pos, state, blockEntity)
                        ? BreakRules.Outcome.BREAK : BreakRules.Outcome.PROTECTED;
    }

    /**
     * Combines all guard answers; the single-element array lets the lambda update the result.
     */
    private static boolean guarded(ServerLevel level, ServerPlayer pilot, BlockPos pos) {
        boolean[] allowed = {true};
        // The non-short-circuit &= calls every guard even after one has returned false.
        GUARDS.fire(guard -> allowed[0] &= guard.allows(level, pilot, pos));
        return allowed[0];
    }

    static void onBreak(DroneBreakC2S payload, ServerPayloadContext context) {
        ServerPlayer player = context.player();
        ServerLevel level = player.level();
        BlockPos pos = payload.pos();
        if (!level.isLoaded(pos)) {
            return;
        }
        Vec3 center = Vec3.atCenterOf(pos);
        QuadcopterEntity drone =
                level.getEntity(payload.droneId()) instanceof QuadcopterEntity found
                        && !found.isRemoved() ? found : null;
        // Nearness is judged before the ownership checks so that even a rejected report can repair
        // a nearby block on the client.
        boolean near = player.distanceToSqr(center) <= RESYNC_RANGE * RESYNC_RANGE
                || drone != null && drone.distanceToSqr(center) <= RESYNC_RANGE * RESYNC_RANGE;
        if (drone == null || !drone.isFlownBy(player.getUUID())
                || payload.epoch() != drone.resetEpoch()) {
            /* Repair a near block the client may have mispredicted. */
            if (near) {
                resync(player, level, pos);
            }
            return;
        }
        // A far block is neither broken nor resynced, so a report can never trigger block updates
        // outside RESYNC_RANGE.
        if (!near) {
            return;
        }
        BreakRules.Outcome outcome = attempt(level, player, drone, pos,
                new Vec3(payload.vx(), payload.vy(), payload.vz()),
                payload.axis(), payload.positive());
        // A denied strike first resends the real block, then tells the client why it was refused.
        if (outcome != BreakRules.Outcome.BREAK) {
            resync(player, level, pos);
            PropwashNet.sendToPlayer(player, new DroneBreakDeniedS2C(pos, outcome));
        }
    }

    /**
     * Returns the outcome and, only on BREAK, spends one unit of the drone's strike budget and
     * breaks the block.
     */
    public static BreakRules.Outcome attempt(ServerLevel level, ServerPlayer pilot,
            QuadcopterEntity drone, BlockPos pos, Vec3 claimed, int axis, boolean positive) {
        BlockState state = level.getBlockState(pos);
        long now = level.getGameTime();
        Budget budget = BUDGETS.computeIfAbsent(drone, d -> new Budget());
        boolean rule = InteractRules.dronesBreakBlocks(level.getServer());
        boolean breakable = BreakableBlocks.candidate(level, pos, state);

        /* Clamp the claimed velocity to a credible speed. */
        double claimedSpeed = claimed.length();
        double maxSpeed = StateValidation.effectiveMaxSpeed(ServerRules.maxDroneSpeed(pilot));
        // A non-finite claim is credited with speed 0; otherwise StrikeRules limits the claim
        // using the drone's recent peak and the pilot's effective maximum speed.
        double speed = Double.isFinite(claimedSpeed)
                ? StrikeRules.acceptedSpeed(claimedSpeed, DroneStrikes.recentPeak(drone, now),
                        maxSpeed) : 0.0;
        // Rescaling keeps the claimed direction but gives the vector the accepted length; a
        // near-zero or non-finite claim becomes the zero vector, avoiding division by a tiny
        // length.
        Vec3 velocity = claimedSpeed > 1.0e-6 && Double.isFinite(claimedSpeed)
                ? claimed.scale(speed / claimedSpeed) : Vec3.ZERO;

        AABB box = drone.getBoundingBox();
        // Distance between the drone's bounding box and the block's unit cube, used with the
        // accepted speed for the reach check.
        double gap = StrikeRules.gap(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                pos.getX(), pos.getY(), pos.getZ(),
                pos.getX() + 1.0, pos.getY() + 1.0, pos.getZ() + 1.0);

        // An out-of-range axis index is clamped, so -1 reads the X axis and 5 reads Z.
        Direction.Axis over = AXES[Math.max(0, Math.min(2, axis))];
        // Worked: velocity (0, -3, 0) on the Y axis with positive false gives a closing speed of
        // 3.
        double closingSpeed = (positive ? 1.0 : -1.0) * velocity.get(over);

        // Cargo is in grams, so 250 g adds 0.25 kg to the airframe mass.
        double mass = AirframeSpec.of(drone.build()).massKg + drone.cargoGrams() / 1000.0;
        // A block that is not a candidate gets an infinite threshold, and its outcome still comes
        // from decide with breakable false.
        double resistance = breakable ? BreakableBlocks.threshold(level, pos, state, over)
                : Double.POSITIVE_INFINITY;
        BreakMath.Impact impact = BreakMath.of(mass, closingSpeed, resistance, 0.9);

        boolean frame = breakable && BreakableBlocks.courseFrame(level, pos);
        // Up to 20 strike breaks per drone are allowed in each 20-tick window; use() is only
        // called on BREAK, so denied strikes cost nothing.
        BreakRules.Outcome outcome = BreakRules.decide(rule, breakable, budget.available(now, 20),
                StrikeRules.withinReach(gap, speed), impact.breaks(), frame,
                pilot.blockActionRestricted(level, pos, pilot.gameMode()),
                level.mayInteract(pilot, pos));
        if (outcome == BreakRules.Outcome.BREAK) {
            /* Guards and the platform hook get the final veto. */
            BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
            if (!guarded(level, pilot, pos)
                    || !Services.PLATFORM.allowBlockBreak(level, pilot, pos, state, blockEntity)) {
                outcome = BreakRules.Outcome.PROTECTED;
            }
        }
        if (outcome != BreakRules.Outcome.BREAK) {
            BreakRules.Outcome denied = outcome;
            DENIED.fire(listener -> listener.onDenied(drone, pilot, pos, denied));
            return outcome;
        }

        // Budget is charged before the world changes, and listeners see the original state, not
        // the cracked one.
        budget.use();
        shatter(level, pilot, drone, pos, state);
        BROKEN.fire(listener -> listener.onBroken(drone, pilot, pos, state, impact));
        return outcome;
    }

    /**
     * Breaks the block on the pilot's behalf: destroy particles, drops with an
     * empty tool unless the pilot prevents drops, and replacement by the block's
     * fluid state (air for a dry block).
     */
    private static void shatter(ServerLevel level, ServerPlayer pilot,
            QuadcopterEntity drone, BlockPos pos, BlockState state) {
        /* A block with the cracked property is switched to its cracked state first. */
        BlockState broken = state;
        if (state.hasProperty(BlockStateProperties.CRACKED)
                && !state.getValue(BlockStateProperties.CRACKED)) {
            broken = state.setValue(BlockStateProperties.CRACKED, true);
            // The block's own cracked variant is written in place, so particles, drops and the
            // block entity lookup below use it.
            level.setBlock(pos, broken, 260);
        }
        BlockEntity blockEntity = broken.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        // Particles and drops use the state passed in, which is the cracked variant when one was
        // set above.
        level.levelEvent(pilot, 2001, pos, Block.getId(broken));
        if (!pilot.preventsBlockDrops()) {
            Block.dropResources(broken, level, pos, blockEntity, pilot, ItemStack.EMPTY);
        }
        // The game event and the platform's after-break hook run only if the replacement was
        // actually written.
        if (level.setBlock(pos, level.getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL)) {
            level.gameEvent(GameEvent.BLOCK_DESTROY, pos,
                    GameEvent.Context.of(drone, broken));
            Services.PLATFORM.afterBlockBreak(level, pilot, pos, broken, blockEntity);
        }
    }

    /** Sends the block's real state and block entity data back to the player. */
    private static void resync(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The block state goes first, then the block entity's own update packet, if it provides
        // one.
        player.connection.send(new ClientboundBlockUpdatePacket(pos, state));
        BlockEntity blockEntity = state.hasBlockEntity() ? level.getBlockEntity(pos) : null;
        Packet<ClientGamePacketListener> data =
                blockEntity == null ? null : blockEntity.getUpdatePacket();
        if (data != null) {
            player.connection.send(data);
        }
    }

    /** Per-drone count of blocks handled within a 20-tick window. */
    private static final class Budget {
        /**
         * Long.MIN_VALUE marks a fresh budget; the check on it runs first, so the subtraction
         * never overflows on the first call.
         */
        private long windowStart = Long.MIN_VALUE;
        private int used;

        boolean available(long now, int perSecond) {
            // A new window opens after 20 ticks, or when game time has gone backwards.
            if (windowStart == Long.MIN_VALUE || now - windowStart >= 20 || now < windowStart) {
                windowStart = now;
                used = 0;
            }
            return used < perSecond;
        }

        void use() {
            used++;
        }

        /** Takes as much of the wanted amount as remains in the current window. */
        int take(long now, int perSecond, int wanted) {
            if (!available(now, perSecond)) {
                return 0;
            }
            // Worked: with 600 of 640 used and 100 wanted, 40 are granted and used becomes 640.
            int granted = Math.max(0, Math.min(wanted, perSecond - used));
            used += granted;
            return granted;
        }
    }

    @FunctionalInterface
    public interface BreakListener {
        void onBroken(QuadcopterEntity drone, ServerPlayer pilot, BlockPos pos,
                BlockState state, BreakMath.Impact impact);
    }

    @FunctionalInterface
    public interface DenyListener {
        void onDenied(QuadcopterEntity drone, ServerPlayer pilot, BlockPos pos,
                BreakRules.Outcome outcome);
    }

    @FunctionalInterface
    public interface Guard {
        /** {@code false} keeps the block. */
        boolean allows(ServerLevel level, ServerPlayer pilot, BlockPos pos);
    }
}
