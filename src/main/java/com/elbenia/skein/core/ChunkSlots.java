package com.elbenia.skein.core;

import java.util.Arrays;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * A small direct-mapped cache of {@code (chunk position, status) -> chunk}
 * answers, valid for one owner and generation. A lookup with a different owner
 * or generation clears every slot.
 */
public final class ChunkSlots {

    /**
     * SIZE must stay a power of two, since MASK turns the hash into a slot index by bit masking.
     */
    private static final int SIZE = 64;
    private static final int MASK = SIZE - 1;

    private Object owner;
    /**
     * With a null owner and this generation, the first call with any non-null owner resets every
     * slot.
     */
    private long generation = Long.MIN_VALUE;

    /** The most recent answer, checked before the slot table. */
    private long lastPosition = ChunkPos.INVALID_CHUNK_POS;
    private ChunkStatus lastStatus;
    private ChunkAccess lastChunk;

    private final long[] positions = new long[SIZE];
    private final ChunkStatus[] statuses = new ChunkStatus[SIZE];
    private final ChunkAccess[] chunks = new ChunkAccess[SIZE];

    /**
     * The cached chunk, or {@code null} on a miss or on a different owner or
     * generation, in which case the slots are reset to the new ones.
     */
    public ChunkAccess get(Object owner, long generation, long position, ChunkStatus status) {
        if (this.owner != owner || this.generation != generation) {
            reset(owner, generation);
            return null;
        }

        // lastStatus starts null, so this check misses until an answer has been stored.
        if (position == lastPosition && status == lastStatus) {
            return lastChunk;
        }

        int slot = index(position, status);

        // A colliding put overwrites the slot, so both key parts are compared. Reset slots hold a
        // null status and never match.
        if (positions[slot] != position || statuses[slot] != status) {
            return null;
        }

        // A stored null chunk reads back the same as a miss.
        ChunkAccess chunk = chunks[slot];

        lastPosition = position;
        lastStatus = status;
        lastChunk = chunk;

        return chunk;
    }

    public void put(Object owner, long generation, long position, ChunkStatus status, ChunkAccess chunk) {
        if (this.owner != owner || this.generation != generation) {
            reset(owner, generation);
        }

        int slot = index(position, status);

        positions[slot] = position;
        statuses[slot] = status;
        chunks[slot] = chunk;

        lastPosition = position;
        lastStatus = status;
        lastChunk = chunk;
    }

    private void reset(Object owner, long generation) {
        this.owner = owner;
        this.generation = generation;
        this.lastPosition = ChunkPos.INVALID_CHUNK_POS;
        this.lastStatus = null;
        this.lastChunk = null;

        Arrays.fill(positions, ChunkPos.INVALID_CHUNK_POS);
        Arrays.fill(statuses, null);
        Arrays.fill(chunks, null);
    }

    private static int index(long position, ChunkStatus status) {
        // status must be non-null. The status index is mixed into the position before multiplying;
        // the mask keeps bits 40 to 45 of the product, giving a slot in 0..63.
        long x = position ^ (status.getIndex() * 0x2545F4914F6CDD1DL);

        x *= 0x9E3779B97F4A7C15L;

        return (int) (x >>> 40) & MASK;
    }
}
