// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathTypeCache: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

import it.unimi.dsi.fastutil.HashCommon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

/** A direct-mapped cache of path types by block position; a changed block is invalidated. */
public class PathTypeCache {
    private static final int SIZE = 4096;
    private static final int MASK = SIZE - 1;

    private final long[] positions = new long[SIZE];
    private final PathType[] types = new PathType[SIZE];

    public PathType getOrCompute(BlockGetter level, BlockPos pos) {
        long packed = pos.asLong();
        int slot = index(packed);
        PathType type = types[slot];
        if (type != null && positions[slot] == packed) return type;
        type = WalkNodeEvaluator.getPathTypeFromState(level, pos);
        positions[slot] = packed;
        types[slot] = type;
        return type;
    }

    public void invalidate(BlockPos pos) {
        long packed = pos.asLong();
        int slot = index(packed);
        if (positions[slot] == packed) types[slot] = null;
    }

    private static int index(long packed) {
        return (int) HashCommon.mix(packed) & MASK;
    }
}
