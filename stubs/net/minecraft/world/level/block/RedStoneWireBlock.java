// Stand-in for Minecraft's net.minecraft.world.level.block.RedStoneWireBlock: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Redstone dust. It carries the strongest signal next to it, one weaker; while it measures its
 * neighbours it stops signalling itself (the shared shouldSignal flag), so two wires never feed
 * each other.
 */
public class RedStoneWireBlock extends Block {
    private boolean shouldSignal = true;

    public RedStoneWireBlock(Properties properties) {
        super(properties);
    }

    /** The strongest signal the neighbours give pos, not counting wires. */
    public int getBlockSignal(Level level, BlockPos pos) {
        this.shouldSignal = false;
        int best = bestNeighborSignal(level, pos);
        this.shouldSignal = true;
        return best;
    }

    @Override
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return !this.shouldSignal ? 0 : state.getSignal(level, pos, direction);
    }

    @Override
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        if (!this.shouldSignal || !(level instanceof Level world)) {
            return 0;
        }
        return Math.max(0, this.getBlockSignal(world, pos) - 1);
    }

    @Override
    protected boolean isSignalSource(BlockState state) {
        return this.shouldSignal;
    }
}
