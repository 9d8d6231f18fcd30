// Stand-in for Minecraft's net.minecraft.server.level.SimulationChunkTracker: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

/** The ticket level of every chunk within reach of a ticket; absent chunks are past MAX_LEVEL. */
public class SimulationChunkTracker {
    private final Long2ByteMap chunks = new Long2ByteOpenHashMap();

    public SimulationChunkTracker() {
        this.chunks.defaultReturnValue((byte) (ChunkLevel.MAX_LEVEL + 1));
    }

    public int getLevel(long chunk) {
        return this.chunks.get(chunk);
    }

    public void setLevel(long chunk, int level) {
        if (level > ChunkLevel.MAX_LEVEL) {
            this.chunks.remove(chunk);
        } else {
            this.chunks.put(chunk, (byte) level);
        }
    }
}
