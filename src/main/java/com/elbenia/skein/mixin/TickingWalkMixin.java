/*
 * Implements ChunkScan.TickingWalk on ChunkMap. Each method gathers candidate chunk keys into a
 * scratch key array and returns false, leaving the walk to the caller, when there are too few.
 * Otherwise it hands the per-index resolution of keys to chunks to ChunkScan.run and appends the
 * non-null chunks to the list in key order. Both methods share the same two scratch arrays, so
 * they must not overlap on one ChunkMap.
 */
package com.elbenia.skein.mixin;

import com.elbenia.skein.core.ChunkScan;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import it.unimi.dsi.fastutil.longs.Long2ByteMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Bulk read path for ChunkMap's two ticking walks: the block-ticking and the spawning chunks are
 * resolved through ChunkScan, once their count reaches the ChunkScan floor.
 */
@HookFor(Hooks.Feature.CHUNK_SCAN)
@Mixin(ChunkMap.class)
public abstract class TickingWalkMixin implements ChunkScan.TickingWalk {

    @Shadow
    @Final
    ServerLevel level;

    @Shadow
    private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap;

    @Shadow
    @Final
    private TicketStorage ticketStorage;

    @Shadow
    public abstract DistanceManager getDistanceManager();

    @Shadow
    private boolean anyPlayerCloseEnoughForSpawningInternal(ChunkPos chunkPos) {
        throw new AssertionError("shadow");
    }

    // reused scratch arrays
    @Unique private long[] skein$keys = new long[0];
    @Unique private LevelChunk[] skein$chunks = new LevelChunk[0];

    @Override
    public boolean skein$scanBlockTickingChunks(List<LevelChunk> list) {
        // Maps each chunk key to its simulation level byte, reached through accessors on the
        // distance manager's simulation tracker.
        var levels = ((SimulationChunksAccessor) ((DistanceManagerSimulationAccessor) getDistanceManager())
                .skein$simulationChunkTracker()).skein$chunks();
        // The map size bounds the count from above, so a map that is already too small skips the
        // filtering loop.
        if (levels.size() < ChunkScan.minTickingChunks) return false;
        long[] keys = skein$keys;
        // Grows to the size plus a quarter, so 1000 entries give 1250 slots and small growth on
        // later ticks needs no new array.
        if (keys.length < levels.size()) keys = skein$keys = new long[levels.size() + (levels.size() >> 2)];
        int count = 0;
        for (var entry : Long2ByteMaps.fastIterable(levels)) {
            if (ChunkLevel.isEntityTicking(entry.getByteValue())) keys[count++] = entry.getLongKey();
        }
        // Checked again because filtering to entity-ticking levels can drop the count below the
        // floor.
        if (count < ChunkScan.minTickingChunks) return false;
        LevelChunk[] chunks = skein$chunks;
        // Sized to keys.length rather than count, so both scratch arrays stay the same length and
        // grow together.
        if (chunks.length < count) chunks = skein$chunks = new LevelChunk[keys.length];
        // Final copies are needed for lambda capture, since keys and chunks are reassigned above.
        final long[] confirmed = keys;
        final var resolved = chunks;
        // visibleChunkMap is volatile, so reading it once gives every index the same map.
        var map = visibleChunkMap;
        ChunkScan.countTickingWalk();
        ChunkScan.run(level, count,
                index -> {
                    var holder = map.get(confirmed[index]);
                    resolved[index] = holder == null ? null : holder.getTickingChunk();
                });
        for (int i = 0; i < count; i++) if (resolved[i] != null) list.add(resolved[i]);
        Arrays.fill(resolved, 0, count, null); // no strong refs held between ticks
        return true;
    }

    @Override
    public boolean skein$scanSpawningChunks(List<LevelChunk> list) {
        // The candidates come as an iterator with no size, so the key array grows as they are
        // read.
        var iterator = getDistanceManager().getSpawnCandidateChunks();
        long[] keys = skein$keys;
        int count = 0;
        while (iterator.hasNext()) {
            // Grows by half with a floor of 64: an empty array becomes 64 slots, and a full one of
            // 64 becomes 96.
            if (count == keys.length) keys = skein$keys = Arrays.copyOf(keys, Math.max(64, count + (count >> 1)));
            keys[count++] = iterator.nextLong();
        }
        // Unlike the block-ticking walk, no filtering happens before this check, so the floor
        // applies to all candidates, and the player and ticket tests run per index inside
        // skein$spawningChunk.
        if (count < ChunkScan.minSpawningChunks) return false;
        LevelChunk[] chunks = skein$chunks;
        if (chunks.length < count) chunks = skein$chunks = new LevelChunk[keys.length];
        final long[] confirmed = keys;
        final var resolved = chunks;
        var map = visibleChunkMap;
        ChunkScan.countTickingWalk();
        ChunkScan.run(level, count,
                index -> resolved[index] = skein$spawningChunk(map.get(confirmed[index])));
        for (int i = 0; i < count; i++) if (resolved[i] != null) list.add(resolved[i]);
        Arrays.fill(resolved, 0, count, null);
        return true;
    }

    /** The holder's ticking chunk, if a player is close enough to spawn there or its tickets
     *  force natural spawning. */
    @Unique
    private LevelChunk skein$spawningChunk(ChunkHolder chunkHolder) {
        // A key with no holder in the visible map yields no chunk.
        if (chunkHolder == null) return null;
        var chunk = chunkHolder.getTickingChunk();
        var pos = chunkHolder.getPos();
        if (chunk == null || (!anyPlayerCloseEnoughForSpawningInternal(pos)
                && !ticketStorage.shouldForceNaturalSpawning(pos))) {
            return null;
        }
        return chunk;
    }
}
