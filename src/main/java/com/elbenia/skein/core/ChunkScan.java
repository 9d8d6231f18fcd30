package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.IntConsumer;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkAccess;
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

    /** The smallest number of chunk holders worth scanning in parallel in tickChunks. */
    public static volatile int minHolders = 512;
    /** The smallest number of visible holders worth scanning in parallel before processUnloads. */
    public static volatile int minSaveHolders = 512;

    // How many parallel save scans have run.
    private static final LongAdder SAVE_SCANS = new LongAdder();

    /** How many parallel save scans have run. */
    public static long saveScans() {
        return SAVE_SCANS.sum();
    }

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

    /** Runs {@code body} over the indices {@code 0..size-1} in slices, counting a save scan. */
    public static void runSaveScan(ServerLevel level, int size, IntConsumer body) {
        SAVE_SCANS.increment();
        Slices.run(level, size, body);
    }

    /**
     * Whether processUnloads may save anything of this holder: its chunk is unsaved and off its
     * save cooldown, or a POI section of its column is dirty. Runs on workers and only reads.
     */
    public static boolean maySave(ChunkHolder holder, long now, Long2LongMap cooldowns, Dirt poi) {
        ChunkPos pos = holder.getPos();
        LongLinkedOpenHashSet dirty = poi.skein$dirty();
        if (!dirty.isEmpty()) {
            LevelHeightAccessor height = poi.skein$heightAccessor();
            for (int y = height.getMinSectionY(); y <= height.getMaxSectionY(); y++) {
                if (dirty.contains(SectionPos.asLong(pos.x(), y, pos.z()))) return true;
            }
        }
        ChunkAccess chunk = holder.getLatestChunk();
        return chunk != null && chunk.isUnsaved() && now >= cooldowns.get(pos.pack());
    }

    /**
     * The entries (ChunkAndHolder records, seen as {@link Entry}) whose holder has changed sections
     * or light to broadcast, in their order.
     */
    public static <E> List<E> changed(ServerLevel level, List<E> entries) {
        int n = entries.size();
        boolean[] keep = new boolean[n];
        run(level, n, i -> {
            Changes changes = (Changes) ((Entry) entries.get(i)).skein$holder();
            keep[i] = changes.skein$hasChangedSections()
                    || !changes.skein$skyChangedLightSectionFilter().isEmpty()
                    || !changes.skein$blockChangedLightSectionFilter().isEmpty();
        });
        List<E> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keep[i]) out.add(entries.get(i));
        }
        return out;
    }

    /** A ticking chunk and its holder, as tickChunks lists them. */
    public interface Entry {
        ChunkHolder skein$holder();

        LevelChunk skein$chunk();
    }

    /** A holder's changed-section state. */
    public interface Changes {
        boolean skein$hasChangedSections();

        BitSet skein$skyChangedLightSectionFilter();

        BitSet skein$blockChangedLightSectionFilter();
    }

    /** A snapshot of the chunk map's visible holders. */
    public interface Visible {
        ChunkHolder[] skein$visibleHolders();

        int skein$visibleCount();

        Object skein$visibleSource();

        void skein$forgetVisible();
    }

    /** A section storage's dirty sections and its height range. */
    public interface Dirt {
        LongLinkedOpenHashSet skein$dirty();

        LevelHeightAccessor skein$heightAccessor();
    }

    /** Scans that fill the given list with chunks and report whether they could. */
    public interface TickingWalk {
        boolean skein$scanBlockTickingChunks(List<LevelChunk> out);

        boolean skein$scanSpawningChunks(List<LevelChunk> out);
    }
}
