// Stand-in for Minecraft's net.minecraft.world.ticks.LevelTicks: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.ticks;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** A level's scheduled ticks of one kind (blocks or fluids), kept per loaded chunk. */
public class LevelTicks<T> {
    private final Long2ObjectMap<LevelChunkTicks<T>> allContainers = new Long2ObjectOpenHashMap<>();
    private final Queue<ScheduledTick<T>> toRunThisTick = new ArrayDeque<>();
    private final List<ScheduledTick<T>> alreadyRunThisTick = new ArrayList<>();

    public void addContainer(ChunkPos pos, LevelChunkTicks<T> container) {
        this.allContainers.put(pos.pack(), container);
    }

    public void removeContainer(ChunkPos pos) {
        this.allContainers.remove(pos.pack());
    }

    /** Schedules into the chunk's container; a tick for an unloaded chunk is dropped. */
    public void schedule(ScheduledTick<T> tick) {
        LevelChunkTicks<T> container = this.allContainers.get(ChunkPos.pack(tick.pos()));
        if (container != null) {
            container.schedule(tick);
        }
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        LevelChunkTicks<T> container = this.allContainers.get(ChunkPos.pack(pos));
        return container != null && container.hasScheduledTick(pos, type);
    }

    /** Runs up to maxTicks ticks that are due at gameTime, in drain order. */
    public void tick(long gameTime, int maxTicks, BiConsumer<BlockPos, T> ticker) {
        this.sortContainersToTick(gameTime, maxTicks);
        this.runCollectedTicks(ticker);
        this.alreadyRunThisTick.clear();
    }

    /** Moves the due ticks of all containers into toRunThisTick, earliest first. */
    private void sortContainersToTick(long gameTime, int maxTicks) {
        PriorityQueue<LevelChunkTicks<T>> due =
                new PriorityQueue<>((a, b) -> ScheduledTick.DRAIN_ORDER.compare(a.peek(), b.peek()));
        for (long key : this.allContainers.keySet().toLongArray()) {
            LevelChunkTicks<T> container = this.allContainers.get(key);
            ScheduledTick<T> head = container == null ? null : container.peek();
            if (head != null && head.triggerTick() <= gameTime) {
                due.add(container);
            }
        }
        while (!due.isEmpty() && this.toRunThisTick.size() < maxTicks) {
            LevelChunkTicks<T> container = due.poll();
            this.toRunThisTick.add(container.poll());
            ScheduledTick<T> next = container.peek();
            if (next != null && next.triggerTick() <= gameTime) {
                due.add(container);
            }
        }
    }

    private void runCollectedTicks(BiConsumer<BlockPos, T> ticker) {
        while (!this.toRunThisTick.isEmpty()) {
            ScheduledTick<T> tick = this.toRunThisTick.poll();
            this.alreadyRunThisTick.add(tick);
            ticker.accept(tick.pos(), tick.type());
        }
    }

    /** True if a tick of this type at this position is still waiting to run this tick. */
    public boolean willTickThisTick(BlockPos pos, T type) {
        for (ScheduledTick<T> tick : this.toRunThisTick) {
            if (tick.type() == type && tick.pos().equals(pos)) {
                return true;
            }
        }
        return false;
    }
}
