// Stand-in for Minecraft's net.minecraft.server.level.ChunkHolder: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

import java.util.BitSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Holds one chunk position: its ticket level, its chunk once loaded, and the changes to send. */
public class ChunkHolder {
    private final ChunkPos pos;
    private volatile int ticketLevel;
    private volatile LevelChunk chunk;
    /** The chunk while it is being loaded, before it is published. */
    public volatile LevelChunk currentlyLoading;
    private boolean hasChangedSections;
    private final BitSet skyChangedLightSectionFilter = new BitSet();
    private final BitSet blockChangedLightSectionFilter = new BitSet();
    private long broadcasts;

    public ChunkHolder(ChunkPos pos, int ticketLevel) {
        this.pos = pos;
        this.ticketLevel = ticketLevel;
    }

    public ChunkPos getPos() {
        return this.pos;
    }

    public int getTicketLevel() {
        return this.ticketLevel;
    }

    public void setTicketLevel(int ticketLevel) {
        this.ticketLevel = ticketLevel;
    }

    /** The chunk if it has reached the status, else null. */
    public ChunkAccess getChunkIfPresent(ChunkStatus status) {
        return status == ChunkStatus.FULL ? this.chunk : null;
    }

    /** The chunk whatever the ticket level, or null before it is loaded. */
    public ChunkAccess getLatestChunk() {
        return this.chunk;
    }

    public LevelChunk getFullChunk() {
        return ChunkLevel.isLoaded(this.ticketLevel) ? this.chunk : null;
    }

    /** The chunk when its level lets it tick blocks, else null. */
    public LevelChunk getTickingChunk() {
        return ChunkLevel.isBlockTicking(this.ticketLevel) ? this.chunk : null;
    }

    public void setChunk(LevelChunk chunk) {
        this.chunk = chunk;
    }

    /** Records a block change to send on the next broadcast. */
    public synchronized void blockChanged(BlockPos pos) {
        this.hasChangedSections = true;
    }

    /** Sends the recorded changes (here: counts them) and clears them. */
    public synchronized void broadcastChanges(LevelChunk chunk) {
        if (!this.hasChangedSections && this.skyChangedLightSectionFilter.isEmpty()
                && this.blockChangedLightSectionFilter.isEmpty()) {
            return;
        }
        this.broadcasts++;
        this.hasChangedSections = false;
        this.skyChangedLightSectionFilter.clear();
        this.blockChangedLightSectionFilter.clear();
    }

    /** How many times changes were broadcast from this holder. */
    public synchronized long broadcasts() {
        return this.broadcasts;
    }
}
