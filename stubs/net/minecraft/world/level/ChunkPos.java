// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A chunk column position; packs into a long with x in the low 32 bits and z in the high 32. */
public record ChunkPos(int x, int z) {
    /** A packed position no loaded chunk has. */
    public static final long INVALID_CHUNK_POS = pack(1875066, 1875066);

    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public static long pack(BlockPos pos) {
        return pack(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public long pack() {
        return pack(this.x, this.z);
    }

    public static int getX(long packed) {
        return (int) (packed & 0xFFFFFFFFL);
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }

    public int getMinBlockX() {
        return this.x << 4;
    }

    public int getMinBlockZ() {
        return this.z << 4;
    }
}
