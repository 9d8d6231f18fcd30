// Stand-in for Minecraft's net.minecraft.world.level.redstone.CollectingNeighborUpdater: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.redstone;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Queues neighbour updates and runs them in order. An update raised while others run joins the
 * queue instead of recursing; after maxChainedNeighborUpdates updates in one chain the rest are
 * dropped.
 */
public class CollectingNeighborUpdater {
    private final Level level;
    private final int maxChainedNeighborUpdates;
    private final ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private int count;
    private boolean running;

    public CollectingNeighborUpdater(Level level, int maxChainedNeighborUpdates) {
        this.level = level;
        this.maxChainedNeighborUpdates = maxChainedNeighborUpdates;
    }

    /** A neighbour of pos changed shape; the stand-in's blocks keep their shape, so nothing changes. */
    public void shapeUpdate(Direction direction, BlockState neighborState, BlockPos pos, BlockPos neighborPos, int flags,
            int recursionLeft) {
        this.addAndRun(() -> { });
    }

    public void neighborChanged(BlockPos pos, Block neighborBlock, Orientation orientation) {
        this.addAndRun(() -> this.level.getBlockState(pos).handleNeighborChanged(this.level, pos, neighborBlock, orientation, false));
    }

    public void neighborChanged(BlockState state, BlockPos pos, Block neighborBlock, Orientation orientation,
            boolean movedByPiston) {
        this.addAndRun(() -> state.handleNeighborChanged(this.level, pos, neighborBlock, orientation, movedByPiston));
    }

    /** Tells all six neighbours of pos that the block there changed. */
    public void updateNeighborsAtExceptFromFacing(BlockPos pos, Block block, Direction except, Orientation orientation) {
        for (Direction direction : Direction.values()) {
            if (direction != except) {
                this.neighborChanged(pos.relative(direction), block, orientation);
            }
        }
    }

    private void addAndRun(Runnable update) {
        if (this.count >= this.maxChainedNeighborUpdates) {
            return;
        }
        this.count++;
        this.pending.add(update);
        if (this.running) {
            return;
        }
        this.running = true;
        try {
            Runnable next;
            while ((next = this.pending.poll()) != null) {
                next.run();
            }
        } finally {
            this.pending.clear();
            this.count = 0;
            this.running = false;
        }
    }
}
