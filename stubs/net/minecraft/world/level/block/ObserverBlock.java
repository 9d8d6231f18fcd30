// Stand-in for Minecraft's net.minecraft.world.level.block.ObserverBlock: not the real class; only the members the stand-in world uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

/**
 * An observer: when a block beside it changes, it pulses -- powered for two ticks, then off --
 * unless a pulse is already pending or due this tick. Each change of its own reaches the blocks
 * beside it at once, so two observers side by side keep each other pulsing.
 */
public class ObserverBlock extends Block {
    private final BlockState powered = new BlockState(this);

    public ObserverBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        boolean on = state != this.powered;
        level.setBlock(pos, on ? this.powered : this.defaultBlockState(), 2);
        level.updateNeighborsAt(pos, this, null);
        if (on) {
            level.scheduleTick(pos, this, 2);
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            Orientation orientation, boolean movedByPiston) {
        if (level instanceof ServerLevel server && !server.getBlockTicks().hasScheduledTick(pos, this)
                && !server.getBlockTicks().willTickThisTick(pos, this)) {
            server.scheduleTick(pos, this, 2);
        }
    }
}
