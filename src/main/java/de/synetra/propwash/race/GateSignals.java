package de.synetra.propwash.race;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.redstone.ExperimentalRedstoneUtils;
import net.minecraft.world.level.redstone.Orientation;

/**
 * The server-global registry of redstone signals raised by gates. Active emitters are kept per level; a
 * read-only view of them (level &rarr; emitter position &rarr; face bitmask) answers signal queries, and
 * gates that are mid-pulse are ticked here until their pulse ends.
 */
public final class GateSignals {

    /** Active emitters, keyed per level instance. */
    private static final Map<ServerLevel, GateSignalMap> ACTIVE = new IdentityHashMap<>();

    /** Gates mid-pulse, ticked each server tick. */
    private static final Set<GateEntity> PULSING = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The read view: level &rarr; emitter position &rarr; face bitmask. Rebuilt only when an emitter changes
     * and swapped as a whole, so {@link #signal} never sees a half-built view.
     */
    private static volatile Map<BlockGetter, Long2IntMap> view = Map.of();

    private GateSignals() {}

    /**
     * The effective signal strength for a redstone read of the block at {@code pos} from {@code direction}:
     * full strength (15) when an active gate emitter covers that face, otherwise {@code original} unchanged.
     */
    public static int signal(BlockGetter level, BlockPos pos, Direction direction, int original) {
        // A signal that is already full strength skips the lookup. A gate never lowers a signal.
        if (original >= 15) return original;

        // One bit per 3-D data value 0..5, the same numbering as GateSignalTarget faces.
        int bit = 1 << direction.get3DDataValue();
        // Read the volatile field once, so the checks below use a single snapshot even if publish
        // swaps it meanwhile.
        Map<BlockGetter, Long2IntMap> current = view;
        if (!current.isEmpty()) {
            // The view is an identity map keyed by ServerLevel instances. Any other BlockGetter
            // finds no entry and keeps its original signal.
            Long2IntMap masks = current.get(level);
            if (masks != null && (masks.get(pos.asLong()) & bit) != 0) return 15;
        }
        return original;
    }

    // ---- Gate lifecycle entry points (called from GateEntity) ----

    /** Pulse the gate if its signal mode fires for this pass. */
    static void passed(GateEntity gate, boolean courseGate, boolean racing) {
        if (gate.signal().fires(courseGate, gate.gateIndex() == 0, racing)) {
            gate.pulse();
        }
    }

    /**
     * Hold a gate's emitter raised. Only a real change republishes the view and wakes the neighbours.
     */
    static void hold(ServerLevel level, GateSignalTarget target) {
        GateSignalMap map = ACTIVE.computeIfAbsent(level, l -> new GateSignalMap());
        if (map.hold(emitter(target), target.face())) {
            // Publish before notifying, so neighbours that read the signal during the update
            // already see the new view.
            publish();
            notify(level, target);
        }
    }

    /** Lower a gate's emitter &mdash; a no-op for a gate that never held one. */
    static void release(ServerLevel level, GateSignalTarget target) {
        GateSignalMap map = ACTIVE.get(level);
        if (map == null) return;
        boolean lowered = map.release(emitter(target), target.face());
        // The emptied level is removed before publish, so the rebuilt view leaves it out. With no
        // level left, publish sets an empty view.
        if (map.isEmpty()) ACTIVE.remove(level); // drop an emptied map so empty maps do not pile up
        if (lowered) {
            publish();
            notify(level, target);
        }
    }

    /** Register a gate whose pulse is ticked by {@link #tick} until it ends. */
    static void track(GateEntity gate) {
        PULSING.add(gate);
    }

    /** Tick every pulsing gate; drop those whose pulse ended or that are no longer in a server level. */
    public static void tick() {
        if (PULSING.isEmpty()) return;
        // Iterate over a copy, because gates are removed from PULSING inside the loop. Removing
        // from the set while iterating it directly would throw ConcurrentModificationException.
        List<GateEntity> gates = new ArrayList<>(PULSING);
        for (GateEntity gate : gates) {
            // A gate whose level is not a ServerLevel is dropped without being ticked.
            if (!(gate.level() instanceof ServerLevel level) || !gate.signalTick(level)) {
                PULSING.remove(gate);
            }
        }
    }

    /** Number of gates currently mid-pulse. */
    public static int pulsing() {
        return PULSING.size();
    }

    /** Number of held emitters in the given level. */
    public static int active(ServerLevel level) {
        GateSignalMap map = ACTIVE.get(level);
        return map == null ? 0 : map.size();
    }

    /** Reset everything. */
    public static void clear() {
        ACTIVE.clear();
        PULSING.clear();
        view = Map.of();
    }

    // ---- Internals ----

    private static long emitter(GateSignalTarget target) {
        return BlockPos.asLong(target.emitterX(), target.emitterY(), target.emitterZ());
    }

    /**
     * Build the read view from every level's signal map and publish it in one assignment.
     */
    private static void publish() {
        if (ACTIVE.isEmpty()) {
            view = Map.of();
            return;
        }
        Map<BlockGetter, Long2IntMap> next = new IdentityHashMap<>();
        for (Map.Entry<ServerLevel, GateSignalMap> entry : ACTIVE.entrySet()) {
            // Masks are copied into a fresh map, so the published view does not share storage with
            // the signal map that hold and release keep changing.
            Long2IntOpenHashMap masks = new Long2IntOpenHashMap();
            entry.getValue().masks().forEach(masks::put);
            next.put(entry.getKey(), masks);
        }
        view = next;
    }

    /**
     * Tell the neighbours of the emitter and of the support block that the signal changed, if both are loaded.
     */
    private static void notify(ServerLevel level, GateSignalTarget target) {
        BlockPos support = GateSignals.support(target);
        BlockPos emit = GateSignals.emitterPos(target);
        // If either position is unloaded, no neighbour update is sent at all.
        if (!level.isLoaded(support) || !level.isLoaded(emit)) return;
        // front points from the emitter back toward the support. The up direction is UP for a
        // horizontal front and NORTH for a vertical one, so it is never parallel to front.
        Direction front = Direction.from3DDataValue(target.face()).getOpposite();
        Orientation orientation = ExperimentalRedstoneUtils.initialOrientation(level, front,
                front.getAxis().isHorizontal() ? Direction.UP : Direction.NORTH);
        // The source block is whatever block is at the emitter position now.
        Block gate = level.getBlockState(emit).getBlock();
        // Both cells are updated, so blocks around the emitter and around the support re-read the
        // signal.
        level.updateNeighborsAt(emit, gate, orientation);
        level.updateNeighborsAt(support, gate, orientation);
    }

    /** The support block position of a target. */
    public static BlockPos support(GateSignalTarget t) {
        return new BlockPos(t.x(), t.y(), t.z());
    }

    /** The emitter block position of a target. */
    public static BlockPos emitterPos(GateSignalTarget t) {
        return new BlockPos(t.emitterX(), t.emitterY(), t.emitterZ());
    }
}
