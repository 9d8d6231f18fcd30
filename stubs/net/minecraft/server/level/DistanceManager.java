// Stand-in for Minecraft's net.minecraft.server.level.DistanceManager: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.TicketStorage;

/**
 * Turns a level's tickets into chunk levels: a ticket at level L gives its chunk L and each chunk
 * d steps away (Chebyshev distance) L + d, up to MAX_LEVEL; the lowest level wins.
 */
public abstract class DistanceManager {
    protected final TicketStorage ticketStorage;
    private final SimulationChunkTracker simulationChunkTracker = new SimulationChunkTracker();
    private final LongOpenHashSet known = new LongOpenHashSet();
    private long seenVersion = -1L;

    protected DistanceManager(TicketStorage ticketStorage) {
        this.ticketStorage = ticketStorage;
    }

    protected abstract ChunkHolder getChunk(long chunk);

    protected abstract ChunkHolder updateChunkScheduling(long chunk, int level, ChunkHolder holder, int oldLevel);

    /** Recomputes chunk levels after the tickets changed; true if any chunk level moved. */
    public boolean runAllUpdates(ChunkMap chunkMap) {
        if (this.ticketStorage.version() == this.seenVersion) {
            return false;
        }
        this.seenVersion = this.ticketStorage.version();
        Long2ByteOpenHashMap levels = new Long2ByteOpenHashMap();
        levels.defaultReturnValue((byte) (ChunkLevel.MAX_LEVEL + 1));
        this.ticketStorage.forEachTicket((pos, ticket) -> {
            int level = ticket.getTicketLevel();
            int reach = ChunkLevel.MAX_LEVEL - level;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    long key = ChunkPos.pack(pos.x() + dx, pos.z() + dz);
                    int spread = level + Math.max(Math.abs(dx), Math.abs(dz));
                    if (spread < levels.get(key)) {
                        levels.put(key, (byte) spread);
                    }
                }
            }
        });
        LongOpenHashSet touched = new LongOpenHashSet(this.known);
        touched.addAll(levels.keySet());
        boolean changed = false;
        for (long chunk : touched.toLongArray()) {
            int old = this.simulationChunkTracker.getLevel(chunk);
            int now = levels.get(chunk);
            if (old != now) {
                changed = true;
                this.simulationChunkTracker.setLevel(chunk, now);
                this.updateChunkScheduling(chunk, now, this.getChunk(chunk), old);
            }
        }
        this.known.clear();
        this.known.addAll(levels.keySet());
        return changed;
    }

    public boolean inEntityTickingRange(long chunk) {
        return ChunkLevel.isEntityTicking(this.simulationChunkTracker.getLevel(chunk));
    }

    /** The entity-ticking chunks, the ones natural spawning may pick from. */
    public LongIterator getSpawnCandidateChunks() {
        LongArrayList candidates = new LongArrayList();
        for (long chunk : this.known) {
            if (this.inEntityTickingRange(chunk)) {
                candidates.add(chunk);
            }
        }
        return candidates.iterator();
    }
}
