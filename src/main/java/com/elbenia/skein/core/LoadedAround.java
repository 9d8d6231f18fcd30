package com.elbenia.skein.core;

import com.elbenia.skein.SkeinConfig;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.status.ChunkStatus;

final class LoadedAround {
    private LoadedAround() {}

    /**
     * Cached answers for one level and margin: per centre chunk, per row and per
     * single chunk. A stored byte of 1 means loaded, 2 means not, 0 means unknown.
     */
    private static final class Answers {
        ServerLevel level;
        int margin;
        long generation;
        final Long2ByteOpenHashMap byChunk = new Long2ByteOpenHashMap();
        final Long2ByteOpenHashMap rows = new Long2ByteOpenHashMap();
        final Long2ByteOpenHashMap full = new Long2ByteOpenHashMap();
    }

    private static final ThreadLocal<Answers> ANSWERS = ThreadLocal.withInitial(Answers::new);
    private static final AtomicLong GENERATION = new AtomicLong();

    /** Starts a new generation and discards this thread's cached answers. */
    static void begin(ServerLevel level) {
        reset(ANSWERS.get(), level, SkeinConfig.Live.loadedMarginChunks, GENERATION.incrementAndGet());
    }

    private static void reset(Answers answers, ServerLevel level, int margin, long generation) {
        answers.level = level;
        answers.margin = margin;
        answers.generation = generation;
        answers.byChunk.clear();
        answers.rows.clear();
        answers.full.clear();
    }

    private static final ThreadLocal<Answers[]> TICK_ANSWERS = ThreadLocal.withInitial(() -> new Answers[0]);

    /**
     * Whether every item is surrounded by fully loaded chunks out to its reach,
     * cached per (chunk, margin). Consecutive items in the same chunk with the
     * same margin are checked once.
     */
    static <T> boolean test(ServerLevel level, List<T> items, Function<T, BlockPos> position, ToIntFunction<T> reach) {
        // Sentinels that no real pair can match, since the margin is never negative, so the first
        // item is always checked.
        long lastChunk = Long.MIN_VALUE;
        int lastMargin = -1;
        for (int i = 0; i < items.size(); i++) {
            T item = items.get(i);
            BlockPos pos = position.apply(item);
            // Rounds the reach in blocks up to whole chunks: reach 0 gives 0, 16 gives 1, 17 gives
            // 2. Negative reach counts as 0. Addition binds tighter than the shift.
            int margin = Math.max(0, reach.applyAsInt(item)) + 15 >> 4;
            long chunk = ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == lastChunk && margin == lastMargin) {
                continue;
            }
            lastChunk = chunk;
            lastMargin = margin;
            // Each margin has its own cache, because a centre chunk's answer depends on how far
            // out it was checked.
            if (!loaded(level, answers(margin), pos.getX() >> 4, pos.getZ() >> 4, margin)) {
                return false;
            }
        }
        return true;
    }

    /** Re-points this thread's per-margin caches at the level being ticked and clears them. */
    static void beginTicks(ServerLevel level) {
        for (Answers answers : TICK_ANSWERS.get()) {
            if (answers != null) {
                answers.level = level;
                // Only byChunk is cleared, because the per-margin caches never fill the row or
                // single-chunk maps.
                answers.byChunk.clear();
            }
        }
    }

    private static Answers answers(int margin) {
        Answers[] all = TICK_ANSWERS.get();
        if (margin >= all.length) {
            // Grows the array to hold index margin and keeps the caches already made for smaller
            // margins.
            all = Arrays.copyOf(all, margin + 1);
            TICK_ANSWERS.set(all);
        }
        Answers answers = all[margin];
        if (answers == null) {
            answers = new Answers();
            all[margin] = answers;
        }
        return answers;
    }

    /*
     * Whether every chunk within the margin of (cx, cz) is visible, ticketed at
     * full status or better and holds a full chunk; cached against the centre chunk.
     */
    private static boolean loaded(ServerLevel level, Answers answers, int cx, int cz, int margin) {
        // Answers from another level would refer to different chunks, so they are dropped.
        if (answers.level != level) {
            answers.level = level;
            answers.byChunk.clear();
        }
        long key = ChunkPos.pack(cx, cz);
        byte known = answers.byChunk.get(key);
        // An absent key reads as 0, the map's default, which is why 0 stands for unknown.
        if (known != 0) return known == 1;
        ChunkMap map = level.getChunkSource().chunkMap;
        int full = ChunkLevel.byStatus(ChunkStatus.FULL);
        boolean ok = true;
        for (int dx = -margin; dx <= margin; dx++) {
            for (int dz = -margin; dz <= margin; dz++) {
                ChunkHolder holder = map.getVisibleChunkIfPresent(ChunkPos.pack(cx + dx, cz + dz));
                // A numerically higher ticket level is weaker, so anything above the full-status
                // level cannot count as fully loaded.
                if (holder == null || holder.getTicketLevel() > full
                        || holder.getChunkIfPresent(ChunkStatus.FULL) == null) {
                    ok = false;
                    break;
                }
            }
            if (!ok) break;
        }
        answers.byChunk.put(key, (byte) (ok ? 1 : 2));
        return ok;
    }

    static boolean test(ServerLevel level, Entity entity) {
        int margin = SkeinConfig.Live.loadedMarginChunks;
        // A margin of zero or less skips every chunk lookup and always passes.
        if (margin <= 0) return true;
        Answers answers = ANSWERS.get();
        long generation = GENERATION.get();
        // The generation is shared by all threads. A begin on any thread makes every other
        // thread's cache stale on its next call.
        if (answers.level != level || answers.margin != margin || answers.generation != generation) {
            reset(answers, level, margin, generation);
        }
        ChunkPos centre = entity.chunkPosition();
        long key = centre.pack();
        byte known = answers.byChunk.get(key);
        if (known != 0) return known == 1;
        ChunkMap map = level.getChunkSource().chunkMap;
        boolean ok = true;
        // Checks one row per z offset and stops at the first row that fails.
        for (int dz = -margin; dz <= margin && ok; dz++) ok = row(answers, map, centre.x(), centre.z() + dz, margin);
        answers.byChunk.put(key, (byte) (ok ? 1 : 2));
        return ok;
    }

    /*
     * Whether the row of chunks from x - margin to x + margin at z is fully
     * loaded; cached so neighbouring centres can reuse shared rows.
     */
    private static boolean row(Answers answers, ChunkMap map, int x, int z, int margin) {
        long key = ChunkPos.pack(x, z);
        byte known = answers.rows.get(key);
        if (known != 0) return known == 1;
        boolean ok = true;
        // Stops at the first chunk in the row that is not full.
        for (int dx = -margin; dx <= margin && ok; dx++) ok = full(answers, map, x + dx, z);
        answers.rows.put(key, (byte) (ok ? 1 : 2));
        return ok;
    }

    private static boolean full(Answers answers, ChunkMap map, int x, int z) {
        long key = ChunkPos.pack(x, z);
        byte known = answers.full.get(key);
        if (known != 0) return known == 1;
        ChunkHolder holder = map.getVisibleChunkIfPresent(key);
        boolean ok = holder != null && holder.getTicketLevel() <= ChunkLevel.byStatus(ChunkStatus.FULL)
                && holder.getChunkIfPresent(ChunkStatus.FULL) != null;
        answers.full.put(key, (byte) (ok ? 1 : 2));
        return ok;
    }
}
