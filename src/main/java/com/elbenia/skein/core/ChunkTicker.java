package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.Profiler;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Collects the chunks of a level's random-tick pass and ticks them through a parallel pass over
 * the partition, or serially in collection order when that is not possible.
 */
public final class ChunkTicker {
    private ChunkTicker() {
    }

    private static boolean eligible(ServerLevel level) {
        // No ServerLevel check is needed here, unlike the block entity phase, because the
        // parameter is already a ServerLevel.
        return Skein.pool() != null && SkeinConfig.Live.enabled && SkeinConfig.Live.randomTicks
                && !DimensionTicker.isQuarantined(level) && SkeinCompat.allows(TickMetrics.Phase.RANDOM_TICKS)
                && Profiler.get() instanceof InactiveProfiler;
    }

    /** Whether the level's chunks are being collected for a parallel pass. */
    public static boolean collecting(ServerLevel level) {
        return ((SkeinLevel) level).skein$governor().parallel(TickMetrics.Phase.RANDOM_TICKS);
    }

    /** Opens the random-tick phase of this step. */
    public static void begin(ServerLevel level) {
        ((SkeinLevel) level).skein$governor().begin(TickMetrics.Phase.RANDOM_TICKS, eligible(level));
        ((SkeinLevel) level).skein$chunkPartition().begin(SkeinConfig.Live.grid);
    }

    /** Places chunk on the partition by its block bounds. */
    public static void collect(ServerLevel level, LevelChunk chunk) {
        ChunkPos at = chunk.getPos();
        // A chunk is placed as its full 16-block square. Chunk x = 2 spans 32.0 to 48.0.
        double minX = at.getMinBlockX();
        double minZ = at.getMinBlockZ();
        ((SkeinLevel) level).skein$chunkPartition().place(chunk, minX, minX + 16.0, minZ, minZ + 16.0);
    }

    /** Ticks the collected chunks and closes the phase. */
    public static void finish(ServerLevel level, int randomTickSpeed) {
        try {
            // The phase is closed even when a chunk tick throws.
            tickCollected(level, randomTickSpeed);
        } finally {
            ((SkeinLevel) level).skein$governor().finish(TickMetrics.Phase.RANDOM_TICKS);
        }
    }

    private static void tickCollected(ServerLevel level, int randomTickSpeed) {
        Partition<LevelChunk> partition = ((SkeinLevel) level).skein$chunkPartition();
        List<LevelChunk> all = partition.all();
        if (all.isEmpty()) {
            return;
        }
        Consumer<LevelChunk> action = c -> level.tickChunk(c, randomTickSpeed);
        // Below minRandomTickChunks, or when the parallel pass declines, the chunks run serially.
        boolean sharded = all.size() >= SkeinConfig.Live.minRandomTickChunks
                && ParallelPass.run(level, partition, action, TickMetrics.Phase.RANDOM_TICKS, "chunk");
        if (!sharded) {
            // Serial fallback, in collection order.
            for (int i = 0; i < all.size(); i++) {
                action.accept(all.get(i));
            }
        }
        // Reached only after every chunk has ticked without throwing; an empty list returns before
        // this point.
        partition.release();
    }

}
