// Stand-in for Minecraft's net.minecraft.core.SectionPos: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.core;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/** A 16x16x16 section, by section coordinates. */
public record SectionPos(int x, int y, int z) {
    public static SectionPos of(BlockPos pos) {
        return new SectionPos(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public static SectionPos of(Entity entity) {
        return of(entity.blockPosition());
    }

    public static long asLong(int x, int y, int z) {
        // The same layout as BlockPos, over section coordinates.
        return BlockPos.asLong(x, y, z);
    }

    public static long asLong(BlockPos pos) {
        return asLong(pos.getX() >> 4, pos.getY() >> 4, pos.getZ() >> 4);
    }

    public long asLong() {
        return asLong(x, y, z);
    }

    public ChunkPos chunk() {
        return new ChunkPos(x, z);
    }
}
