// Stand-in for Minecraft's net.minecraft.world.ticks.LevelChunkTicks: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.ticks;

import it.unimi.dsi.fastutil.objects.ObjectOpenCustomHashSet;
import java.util.PriorityQueue;
import net.minecraft.core.BlockPos;

/** One chunk's scheduled ticks in drain order; a type is scheduled at most once per position. */
public class LevelChunkTicks<T> {
    private final PriorityQueue<ScheduledTick<T>> tickQueue = new PriorityQueue<>(ScheduledTick.DRAIN_ORDER);
    private final ObjectOpenCustomHashSet<ScheduledTick<?>> ticksPerPosition =
            new ObjectOpenCustomHashSet<>(ScheduledTick.UNIQUE_TICK_HASH);

    public synchronized void schedule(ScheduledTick<T> tick) {
        if (this.ticksPerPosition.add(tick)) {
            this.tickQueue.add(tick);
        }
    }

    public synchronized boolean hasScheduledTick(BlockPos pos, T type) {
        return this.ticksPerPosition.contains(ScheduledTick.probe(type, pos));
    }

    public synchronized ScheduledTick<T> peek() {
        return this.tickQueue.peek();
    }

    public synchronized ScheduledTick<T> poll() {
        ScheduledTick<T> tick = this.tickQueue.poll();
        if (tick != null) {
            this.ticksPerPosition.remove(tick);
        }
        return tick;
    }

    public synchronized int count() {
        return this.tickQueue.size();
    }
}
