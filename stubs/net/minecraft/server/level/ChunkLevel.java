// Stand-in for Minecraft's net.minecraft.server.level.ChunkLevel: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.status.ChunkStatus;

/** Ticket levels: lower is stronger. 31 ticks entities, 32 ticks blocks, 33 is loaded at FULL. */
public final class ChunkLevel {
    public static final int ENTITY_TICKING_LEVEL = 31;
    public static final int BLOCK_TICKING_LEVEL = 32;
    public static final int FULL_CHUNK_LEVEL = 33;
    public static final int MAX_LEVEL = 44;

    private ChunkLevel() {}

    public static int byStatus(ChunkStatus status) {
        return FULL_CHUNK_LEVEL + status.getIndex();
    }

    public static boolean isEntityTicking(int level) {
        return level <= ENTITY_TICKING_LEVEL;
    }

    public static boolean isBlockTicking(int level) {
        return level <= BLOCK_TICKING_LEVEL;
    }

    public static boolean isLoaded(int level) {
        return level <= FULL_CHUNK_LEVEL;
    }
}
