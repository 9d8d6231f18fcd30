// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Hands out a level's chunks. */
public abstract class ChunkSource implements AutoCloseable {
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    public abstract LevelChunk getChunkNow(int x, int z);

    public boolean hasChunk(int x, int z) {
        return this.getChunkNow(x, z) != null;
    }

    @Override
    public void close() {
    }
}
