// Stand-in for Minecraft's net.minecraft.world.level.block.CommandBlock: not the real class; only the members the stand-in world uses, with plain bodies.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A command block. The stand-in runs no command; a repeating one ticks again every tick. */
public class CommandBlock extends Block {
    private final boolean repeating;

    public CommandBlock(Properties properties, boolean repeating) {
        super(properties);
        this.repeating = repeating;
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (this.repeating) {
            level.scheduleTick(pos, this, 1);
        }
    }
}
