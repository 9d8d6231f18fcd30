package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import java.util.List;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Parallel scans over a level's chunks, with the counters and thresholds that govern them.
 */
public final class ChunkScan {
    private ChunkScan() {
    }

    // How many parallel scans have run.
    private static final LongAdder SCANS = new LongAdder();

    /** How many parallel scans have run. */
    public static long scans() {
        return SCANS.sum();
    }

    /** The smallest number of ticking chunks worth walking in parallel. */
    public static volatile int minTickingChunks = 512;
    /** The smallest number of spawning chunks worth walking in parallel. */
    public static volatile int minSpawningChunks = 2_048;

    /** How many ticking walks have been counted. */
    public static long tickingWalks() {
        return TICKING_WALKS.sum();
    }

    private static final LongAdder TICKING_WALKS = new LongAdder();

    /** Records one ticking walk. */
    public static void countTickingWalk() {
        TICKING_WALKS.increment();
    }

    /**
     * LongAdder sums are not a joint snapshot. Read separately, compared and differed may briefly
     * disagree.
     */
    private static final LongAdder TICKING_COMPARED = new LongAdder();
    private static final LongAdder TICKING_DIFFERED = new LongAdder();
    /** Debug: compare the walks on every walk. */
    public static volatile boolean compareEveryWalk;

    /** How many comparisons have been recorded. */
    public static long tickingCompared() {
        return TICKING_COMPARED.sum();
    }

    /** How many of them disagreed. */
    public static long tickingDiffered() {
        return TICKING_DIFFERED.sum();
    }

    /** Records one comparison, noting a disagreement. */
    public static void countComparison(boolean agreed) {
        TICKING_COMPARED.increment();
        if (!agreed) {
            TICKING_DIFFERED.increment();
        }
    }

    /** Whether the configuration and the pool allow the parallel walk. */
    public static boolean eligible() {
        // A pool of one thread gives no parallelism, so the walk stays serial.
        return SkeinConfig.Live.enabled && SkeinConfig.Live.parallelChunkScan
                && Skein.pool() != null && Skein.pool().size() > 1;
    }

    /** Runs {@code body} over the indices {@code 0..size-1} in slices, counting the scan. */
    public static void run(ServerLevel level, int size, IntConsumer body) {
        // Counted before the slices run, so a scan that throws is still counted.
        SCANS.increment();
        Slices.run(level, size, body);
    }

    /** Scans that fill the given list with chunks and report whether they could. */
    public interface TickingWalk {
        boolean skein$scanBlockTickingChunks(List<LevelChunk> out);

        boolean skein$scanSpawningChunks(List<LevelChunk> out);
    }
}
