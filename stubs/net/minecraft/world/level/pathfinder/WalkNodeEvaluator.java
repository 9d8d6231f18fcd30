// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Path planning for walking mobs. */
public class WalkNodeEvaluator {
    /** Air is open; anything else blocks. */
    protected static PathType getPathTypeFromState(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.isAir() ? PathType.OPEN : PathType.BLOCKED;
    }
}
