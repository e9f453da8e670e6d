// Stand-in for the game (Minecraft), written from the mod's calls: plain level, block and world data, no terrain generator.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;

/** Ticks scheduled for a later game time, run in time order. */
public class LevelTicks<T> implements LevelTickAccess<T> {
    private final PriorityQueue<ScheduledTick<T>> queue = new PriorityQueue<>(
            (a, b) -> a.triggerTick() != b.triggerTick() ? Long.compare(a.triggerTick(), b.triggerTick())
                    : Long.compare(a.subTickOrder(), b.subTickOrder()));
    private long subTick;

    public void schedule(BlockPos pos, T type, long triggerTick) {
        if (!hasScheduledTick(pos, type)) {
            queue.add(new ScheduledTick<>(type, pos, triggerTick, subTick++));
        }
    }

    @Override
    public void schedule(ScheduledTick<T> tick) {
        queue.add(tick);
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (ScheduledTick<T> tick : queue) {
            if (tick.type() == type && tick.pos().equals(pos)) return true;
        }
        return false;
    }

    @Override
    public int count() {
        return queue.size();
    }

    /** Runs every tick due at or before the game time. */
    public void tick(long gameTime, BiConsumer<BlockPos, T> runner) {
        List<ScheduledTick<T>> due = new ArrayList<>();
        while (!queue.isEmpty() && queue.peek().triggerTick() <= gameTime) {
            due.add(queue.poll());
        }
        for (ScheduledTick<T> tick : due) runner.accept(tick.pos(), tick.type());
    }
}
