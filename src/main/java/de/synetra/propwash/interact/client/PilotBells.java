package de.synetra.propwash.interact.client;

import de.synetra.propwash.core.client.ClientBus;
import de.synetra.propwash.drone.QuadcopterEntity;
import de.synetra.propwash.interact.BellRules;
import de.synetra.propwash.interact.net.DroneBellC2S;
import de.synetra.propwash.network.client.ClientNet;
import de.synetra.propwash.sim.DroneSim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3d;

/**
 * The piloted drone detecting that it flew into a bell: after a move that collided, each axis that
 * fell short of the requested motion is probed for bell blocks, and the hits are queued and sent to
 * the server once per frame.
 */
public final class PilotBells {

    public static final PilotBells INSTANCE = new PilotBells();

    /** Tolerance for "the drone moved as far as it asked" on one axis. */
    private static final double HIT_EPSILON = 1.0e-7;

    /**
     * Most hits queued between two sends; when full, later hits are dropped and the oldest survive.
     */
    private static final int MAX_PENDING = 4;

    /**
     * A reused scratch vector, filled with the sim velocity in beforeMove.
     */
    private final Vector3d velocity = new Vector3d();
    private final List<Hit> pending = new ArrayList<>();

    /**
     * Per-block dedup: the game tick each block position was last hit, checked against the bell
     * cooldown. Cleared on reset.
     */
    private final Map<Long, Long> lastHit = new HashMap<>();

    private Vec3 requested = Vec3.ZERO;
    private double fromX;
    private double fromY;
    private double fromZ;
    /**
     * Set by beforeMove and cleared by afterMove, so each captured move is judged at most once.
     */
    private boolean armed;
    private int sent;

    private PilotBells() {}

    public void reset() {
        pending.clear();
        lastHit.clear();
        armed = false;
    }

    /** Capture everything {@link #afterMove} needs to judge the move; call right before it runs. */
    public void beforeMove(QuadcopterEntity drone, DroneSim sim, Vec3 delta) {
        sim.getVelocity(velocity);
        requested = delta;
        fromX = drone.getX();
        fromY = drone.getY();
        fromZ = drone.getZ();
        armed = true;
    }

    /**
     * Judge the move just made: every requested axis that did not move as far as asked, at a closing
     * speed of at least 1, is probed for bells on the side the drone pushed into. Queues hits, sends
     * nothing.
     */
    public void afterMove(QuadcopterEntity drone) {
        if (!armed) {
            return;
        }
        // Disarmed before any early return, so a stale capture is never judged again.
        armed = false;
        if (!(drone.horizontalCollision || drone.verticalCollision)) {
            return; // no collision, nothing to ring
        }
        Level level = drone.level();
        AABB box = drone.getBoundingBox();
        // The move actually delivered, compared per axis with the one requested.
        double movedX = drone.getX() - fromX;
        double movedY = drone.getY() - fromY;
        double movedZ = drone.getZ() - fromZ;
        double[] moved = {movedX, movedY, movedZ};
        double[] asked = {requested.x, requested.y, requested.z};
        double[] inward = {velocity.x, velocity.y, velocity.z};
        for (Direction.Axis axis : Direction.Axis.values()) {
            int a = axis.ordinal();
            // An axis the drone did not try to move on cannot have been blocked.
            if (asked[a] == 0) {
                continue;
            }
            if (Math.abs(moved[a] - asked[a]) <= HIT_EPSILON) {
                continue; // this axis moved as far as asked
            }
            boolean positive = asked[a] > 0;
            // The velocity component toward the pushed side. For example, asking -0.3 on Y with
            // velocity.y -2 gives base 2, which clears the threshold of 1.
            double base = positive ? inward[a] : -inward[a];
            if (base < 1.0) {
                continue; // too slow to ring
            }
            probe(level, drone, box, axis, positive, base);
        }
    }

    /**
     * Bell blocks within a thin slab just outside the drone's face on the side it moved into. A bell
     * counts as hit when one of its collision boxes meets the slab, and is queued unless it was hit
     * too recently.
     */
    private void probe(Level level, QuadcopterEntity drone, AABB box, Direction.Axis axis, boolean positive, double base) {
        // Thickness of the probe slab beyond the hull face.
        double gap = 0.05;
        AABB slab = switch (axis) {
            case X -> positive
                    ? new AABB(box.maxX, box.minY, box.minZ, box.maxX + gap, box.maxY, box.maxZ)
                    : new AABB(box.minX - gap, box.minY, box.minZ, box.minX, box.maxY, box.maxZ);
            case Y -> positive
                    ? new AABB(box.minX, box.maxY, box.minZ, box.maxX, box.maxY + gap, box.maxZ)
                    : new AABB(box.minX, box.minY - gap, box.minZ, box.maxX, box.minY, box.maxZ);
            case Z -> positive
                    ? new AABB(box.minX, box.minY, box.maxZ, box.maxX, box.maxY, box.maxZ + gap)
                    : new AABB(box.minX, box.minY, box.minZ - gap, box.maxX, box.maxY, box.minZ);
        };
        // The bell face that was struck points back at the drone. Moving toward +X strikes the
        // bell's negative-X face.
        Direction face = Direction.fromAxisAndDirection(axis,
                positive ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE);
        long now = level.getGameTime();
        // betweenClosed hands out one mutable position that it keeps changing, which is why the
        // queued hit stores pos.immutable().
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(slab.minX, slab.minY, slab.minZ),
                BlockPos.containing(slab.maxX, slab.maxY, slab.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (!(state.getBlock() instanceof BellBlock)) {
                continue;
            }
            // Only an actual shape part that meets the slab is a hit.
            VoxelShape shape = state.getCollisionShape(level, pos, CollisionContext.of(drone));
            AABB part = null;
            for (AABB local : shape.toAabbs()) {
                AABB world = local.move(pos);
                if (world.intersects(slab)) {
                    part = world;
                    break;
                }
            }
            if (part == null) {
                continue;
            }
            long key = pos.asLong();
            Long last = lastHit.get(key);
            // A block never hit before passes Long.MIN_VALUE as its last tick.
            if (!BellRules.cooledDown(last == null ? Long.MIN_VALUE : last, now)) {
                continue;
            }
            // The tick is recorded even when the queue is full and the hit itself is dropped.
            lastHit.put(key, now);
            /* The hit point: the drone's centre clamped onto the struck part, pinned to the part's
               face on the crossed axis. */
            Vec3 centre = box.getCenter();
            // On the crossed axis the hit point sits on the near face of the part. Moving
            // positive, that is its min side.
            double hitX = axis == Direction.Axis.X ? (positive ? part.minX : part.maxX)
                    : BellRules.clampInto(centre.x, part.minX, part.maxX);
            double hitY = axis == Direction.Axis.Y ? (positive ? part.minY : part.maxY)
                    : BellRules.clampInto(centre.y, part.minY, part.maxY);
            double hitZ = axis == Direction.Axis.Z ? (positive ? part.minZ : part.maxZ)
                    : BellRules.clampInto(centre.z, part.minZ, part.maxZ);
            // When the queue is full, later hits are dropped and the earlier ones are kept.
            if (pending.size() < MAX_PENDING) {
                pending.add(new Hit(pos.immutable(), face, hitX, hitY, hitZ, base));
            }
        }
        // Once there are more than 32 entries, those older than 5 ticks are pruned. This bounds
        // the map between resets.
        if (lastHit.size() > 32) {
            lastHit.values().removeIf(tick -> now - tick > 5);
        }
    }

    /**
     * Sends the hits queued since the last frame, one {@link DroneBellC2S} per hit, stamped with the
     * drone and epoch. Outside a session nothing is sent; the queue is cleared either way.
     */
    public void afterFrame(QuadcopterEntity drone, int epoch) {
        if (pending.isEmpty()) {
            return;
        }
        // Outside a session the queue is still cleared below, so hits are never sent late.
        if (ClientBus.inSession()) {
            for (Hit hit : pending) {
                if (ClientNet.sendToServer(new DroneBellC2S(
                        drone.getId(), epoch, hit.pos(), hit.face(), (float) hit.x(), (float) hit.y(), (float) hit.z(), (float) hit.speed()))) {
                    // Counts only the sends that sendToServer reported as successful.
                    sent++;
                }
            }
        }
        pending.clear();
    }

    public int sent() {
        return sent;
    }

    private record Hit(BlockPos pos, Direction face, double x, double y, double z, double speed) {}
}
