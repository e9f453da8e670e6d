/*
 * Keeps one index per Level of repeaters keyed by packed block position, each entry holding its
 * antenna point and its owner. A coarse grid of 128-block XZ cells lists the positions in each
 * cell. Block entities call put and remove, and readers use existing, contains, antenna and
 * collect. collect narrows the search by cells, then tests each exact antenna point against the
 * rectangle. Every instance method synchronizes on the index, and version rises with each change
 * so callers can detect modifications.
 */
package de.synetra.propwash.relay;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Flüchtiger Index aller geladenen Signalrepeater je Welt, mit ihren
 * Antennenpunkten und einem groben Raster für Bereichssuchen.
 */
public final class RepeaterIndex {
    /**
     * Weak keys let a Level's index be dropped once nothing else references that Level, and the
     * synchronized wrapper serializes computeIfAbsent and get across threads.
     */
    private static final Map<Level, RepeaterIndex> LEVELS = Collections.synchronizedMap(new WeakHashMap<>());

    /** Kantenlänge einer Rasterzelle als Zweierpotenz: 2<sup>7</sup> = 128 Blöcke. */
    public static final int CELL_SHIFT = 7;

    /**
     * Keys come from BlockPos.asLong.
     */
    private final Long2ObjectOpenHashMap<Entry> byPos = new Long2ObjectOpenHashMap<>();
    /**
     * Cell keys come from pack: cell X in the upper 32 bits, cell Z in the lower 32.
     */
    private final Long2ObjectOpenHashMap<LongArrayList> byCell = new Long2ObjectOpenHashMap<>();
    private int version;

    public static RepeaterIndex of(Level level) {
        return LEVELS.computeIfAbsent(level, ignored -> new RepeaterIndex());
    }

    /** Bestehender Index einer Welt; erzeugt nie (Lesepfade sollen keinen anlegen). */
    public static @Nullable RepeaterIndex existing(@Nullable Level level) {
        return level == null ? null : LEVELS.get(level);
    }

    /** Trägt einen Repeater ein oder ersetzt seinen Eintrag; {@code owner} wird für {@link #remove} vermerkt. */
    public synchronized void put(BlockPos pos, BlockState state, Object owner) {
        final long key = pos.asLong();
        final Vec3 antenna = SignalRepeaterBlock.antenna(pos, state);
        // A replaced entry keeps its single cell membership, so the cell list is appended only for
        // a new position. The cell comes from the block's X and Z, and the antenna point stays
        // inside that block.
        final Entry previous = byPos.put(key, new Entry(key, owner, antenna.x, antenna.y, antenna.z));
        if (previous == null) {
            byCell.computeIfAbsent(cell(pos.getX(), pos.getZ()), ignored -> new LongArrayList(4)).add(key);
        }
        version++;
    }

    /** Entfernt den Eintrag nur, wenn er noch zu {@code owner} gehört. */
    public synchronized void remove(BlockPos pos, Object owner) {
        final long key = pos.asLong();
        final Entry entry = byPos.get(key);
        // Owner identity is compared, so a stale block entity removing itself cannot erase the
        // entry a newer one put at the same position.
        if (entry == null || entry.owner != owner) {
            return;
        }
        byPos.remove(key);
        final long cell = cell(pos.getX(), pos.getZ());
        final var members = byCell.get(cell);
        if (members != null) {
            members.rem(key);
            if (members.isEmpty()) {
                byCell.remove(cell);
            }
        }
        version++;
    }

    public synchronized int size() {
        return byPos.size();
    }

    /** Zählt bei jedem Eintragen und Entfernen hoch. */
    public synchronized int version() {
        return version;
    }

    public synchronized boolean contains(BlockPos pos) {
        return byPos.containsKey(pos.asLong());
    }

    public synchronized @Nullable Vec3 antenna(BlockPos pos) {
        final Entry entry = byPos.get(pos.asLong());
        return entry == null ? null : new Vec3(entry.x, entry.y, entry.z);
    }

    /**
     * Meldet jeden Repeater, dessen Antennenpunkt im geschlossenen XZ-Rechteck
     * liegt, einmal an {@code sink} und liefert ihre Anzahl.
     */
    public synchronized int collect(double minX, double minZ, double maxX, double maxZ, Sink sink) {
        // Arithmetic shift floors negative values: x = -1 gives cell -1, x = 127 gives cell 0 and
        // x = 128 gives cell 1.
        final int minCellX = (int) Math.floor(minX) >> CELL_SHIFT;
        final int maxCellX = (int) Math.floor(maxX) >> CELL_SHIFT;
        final int minCellZ = (int) Math.floor(minZ) >> CELL_SHIFT;
        final int maxCellZ = (int) Math.floor(maxZ) >> CELL_SHIFT;
        int found = 0;
        if (byPos.isEmpty()) {
            return 0;
        }
        // Example: a rectangle covering 3 by 3 = 9 cells with only 2 occupied cells walks those 2
        // lists instead. The long product avoids int overflow for huge rectangles, and emit still
        // filters by exact coordinates.
        if ((long) (maxCellX - minCellX + 1) * (maxCellZ - minCellZ + 1) > byCell.size()) {
            // Mehr Zellen im Rechteck als belegte Zellen: belegte Zellen direkt durchlaufen
            for (final LongArrayList members : byCell.values()) {
                found += emit(members, minX, minZ, maxX, maxZ, sink);
            }
            return found;
        }
        for (int cx = minCellX; cx <= maxCellX; cx++) {
            for (int cz = minCellZ; cz <= maxCellZ; cz++) {
                final var members = byCell.get(pack(cx, cz));
                if (members != null) {
                    found += emit(members, minX, minZ, maxX, maxZ, sink);
                }
            }
        }
        return found;
    }

    private int emit(LongArrayList members, double minX, double minZ, double maxX, double maxZ, Sink sink) {
        int found = 0;
        for (int index = 0; index < members.size(); index++) {
            final Entry entry = byPos.get(members.getLong(index));
            // The bounds are inclusive on all four sides. The null check skips a position listed
            // in a cell without a matching entry.
            if (entry != null && !(entry.x < minX) && !(entry.x > maxX) && !(entry.z < minZ) && !(entry.z > maxZ)) {
                sink.accept(entry.pos, entry.x, entry.y, entry.z);
                found++;
            }
        }
        return found;
    }

    private static long cell(int x, int z) {
        return pack(x >> CELL_SHIFT, z >> CELL_SHIFT);
    }

    private static long pack(int cellX, int cellZ) {
        // cellZ is masked so its sign does not spread into the upper half. Without the mask, cellZ
        // = -1 would set all 64 bits and overwrite cellX.
        return ((long) cellX << 32) | (cellZ & 0xffff_ffffL);
    }

    @FunctionalInterface
    public interface Sink {
        /**
         * Receives the packed block position and the antenna point coordinates.
         */
        void accept(long pos, double x, double y, double z);
    }

    private record Entry(long pos, Object owner, double x, double y, double z) {
    }
}
