package com.elbenia.skein.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * What each tick actually cost, and how much of the pool it found work for.
 *
 * <p>The number to watch is {@link #speedup()}: summed nanoseconds of level tick work divided by
 * the wall-clock time recorded for the tick.
 */
public final class TickMetrics {

    private TickMetrics() {
    }

    /** A measured part of a level tick. */
    public enum Phase {
        SCHEDULED_TICKS("scheduled ticks"),
        RANDOM_TICKS("random ticks"),
        SPAWNING("spawning"),
        ENTITIES("entities"),
        BLOCK_ENTITIES("block entities");

        private final String label;

        Phase(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /** What one phase cost, summed over every level that ran it this tick. */
    public static final class Stats {
        private final AtomicLong work = new AtomicLong();
        private final AtomicLong wall = new AtomicLong();
        private final AtomicLong passes = new AtomicLong();
        private final AtomicLong cells = new AtomicLong();
        private final AtomicLong parallel = new AtomicLong();
        private final AtomicLong serial = new AtomicLong();
        private final AtomicLong deferred = new AtomicLong();

        private void reset() {
            work.set(0);
            wall.set(0);
            passes.set(0);
            cells.set(0);
            parallel.set(0);
            serial.set(0);
            deferred.set(0);
        }

        /** Work nanoseconds per wall nanosecond, or 0 when no wall time was recorded. */
        public double overlap() {
            long wallNanos = wall.get();
            return wallNanos <= 0 ? 0.0 : (double) work.get() / wallNanos;
        }

        public double workMillis() {
            return work.get() / 1_000_000.0;
        }

        public double wallMillis() {
            return wall.get() / 1_000_000.0;
        }

        public long passes() {
            return passes.get();
        }

        public long cells() {
            return cells.get();
        }

        public long parallel() {
            return parallel.get();
        }

        public long serial() {
            return serial.get();
        }

        public long deferred() {
            return deferred.get();
        }

        /** Whether the phase ran at all this tick. */
        public boolean ran() {
            return wall.get() > 0;
        }
    }

    /**
     * Indexed by ordinal and sized by values(), so adding or reordering phases needs no change
     * here.
     */
    private static final Stats[] PHASES = new Stats[Phase.values().length];

    static {
        for (int i = 0; i < PHASES.length; i++) {
            PHASES[i] = new Stats();
        }
    }

    private static final AtomicLong lastWorkNanos = new AtomicLong();
    private static volatile long lastWallNanos;

    private static final AtomicLong chunkHits = new AtomicLong();
    private static final AtomicLong chunkMisses = new AtomicLong();
    private static final AtomicLong chunkLockNanos = new AtomicLong();

    /** [last, ema] per dimension, one update per level per tick. */
    private static final Map<ResourceKey<Level>, long[]> perLevelNanos = new ConcurrentHashMap<>();

    private static final AtomicLong failures = new AtomicLong();

    private static final AtomicLong clusterLevels = new AtomicLong();
    private static final AtomicLong clusterTasks = new AtomicLong();
    private static final AtomicLong clusterEntities = new AtomicLong();

    public static Stats of(Phase phase) {
        return PHASES[phase.ordinal()];
    }

    public static void beginTick() {
        // Only the per-tick figures are reset. Wall time, per-dimension averages and the failure
        // count carry across ticks.
        lastWorkNanos.set(0);
        clusterLevels.set(0);
        clusterTasks.set(0);
        clusterEntities.set(0);
        chunkHits.set(0);
        chunkMisses.set(0);
        chunkLockNanos.set(0);
        for (Stats stats : PHASES) {
            stats.reset();
        }
    }

    /** One batch of locally counted chunk-map traffic. */
    public static void recordChunkAccess(long hits, long misses, long lockNanos) {
        // Zero counts are skipped so that idle batches do not write to the shared atomics.
        if (hits != 0) {
            chunkHits.addAndGet(hits);
        }
        if (misses != 0) {
            chunkMisses.addAndGet(misses);
        }
        if (lockNanos != 0) {
            chunkLockNanos.addAndGet(lockNanos);
        }
    }

    /** Chunk-map lookups that hit, across every level this tick. */
    public static long chunkHits() {
        return chunkHits.get();
    }

    /** Chunk-map lookups that missed, across every level this tick. */
    public static long chunkMisses() {
        return chunkMisses.get();
    }

    /** Milliseconds of chunk-map lock time recorded this tick. */
    public static double chunkLockMillis() {
        return chunkLockNanos.get() / 1_000_000.0;
    }

    public static void recordLevel(ResourceKey<Level> dimension, long nanos) {
        lastWorkNanos.addAndGet(nanos);
        // One slot per dimension, created on first record and then locked for every read and
        // write.
        long[] slot = perLevelNanos.computeIfAbsent(dimension, k -> new long[2]);
        synchronized (slot) {
            slot[0] = nanos;
            // Clamped so that one outlier tick counts at most four times the current average.
            slot[1] = slot[1] == 0 ? nanos : (slot[1] * 7 + Math.min(nanos, slot[1] * 4)) / 8;
        }
    }

    public static void recordWall(long nanos) {
        lastWallNanos = nanos;
    }

    /** Work time for one phase, summed over every level that ran it. */
    public static void recordPhaseWork(Phase phase, long nanos) {
        // Summed over all levels and threads. With phases running in parallel, this can exceed the
        // phase's wall time.
        of(phase).work.addAndGet(nanos);
    }

    /** Wall time for one phase. */
    public static void recordPhaseWall(Phase phase, long nanos) {
        // Added up per call, so a phase recorded more than once in a tick reports the sum of those
        // walls.
        of(phase).wall.addAndGet(nanos);
    }

    /** One phase's counts from one level this tick. */
    public static void recordPhase(Phase phase, int passes, int cells, int parallel, int serial, int deferred) {
        Stats stats = of(phase);
        stats.passes.addAndGet(passes);
        stats.cells.addAndGet(cells);
        stats.parallel.addAndGet(parallel);
        stats.serial.addAndGet(serial);
        stats.deferred.addAndGet(deferred);
    }

    public static void recordCluster(int levels, int tasks, int entities) {
        clusterLevels.addAndGet(levels);
        clusterTasks.addAndGet(tasks);
        clusterEntities.addAndGet(entities);
    }

    /** Levels recorded as clustered this tick. */
    public static long clusterLevels() {
        return clusterLevels.get();
    }

    /** Cluster tasks recorded this tick. */
    public static long clusterTasks() {
        return clusterTasks.get();
    }

    /** Entities recorded as ticked inside clusters this tick. */
    public static long clusterEntities() {
        return clusterEntities.get();
    }

    public static void recordFailure() {
        failures.incrementAndGet();
    }

    /** Parallel speedup in the last tick, or 0 when no wall time was recorded. */
    public static double speedup() {
        long wall = lastWallNanos;
        // Example: three levels whose work sums to 60 ms inside a 20 ms tick give a speedup of
        // 3.0.
        return wall <= 0 ? 0.0 : (double) lastWorkNanos.get() / wall;
    }

    public static long workNanos() {
        return lastWorkNanos.get();
    }

    public static long wallNanos() {
        return lastWallNanos;
    }

    public static long failureCount() {
        return failures.get();
    }

    /** The dimension's average tick length, or 0 if it has not ticked. */
    public static double averageMillis(ResourceKey<Level> dimension) {
        long[] slot = perLevelNanos.get(dimension);
        if (slot == null) {
            return 0.0;
        }
        synchronized (slot) {
            return slot[1] / 1e6;
        }
    }

    public static void reset() {
        // Clears the figures that beginTick leaves alone: per-dimension averages, failures and the
        // last wall time.
        perLevelNanos.clear();
        failures.set(0);
        clusterLevels.set(0);
        clusterTasks.set(0);
        clusterEntities.set(0);
        lastWallNanos = 0;
        lastWorkNanos.set(0);
        for (Stats stats : PHASES) {
            stats.reset();
        }
    }
}
