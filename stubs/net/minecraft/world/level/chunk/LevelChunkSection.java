// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: not the real class; only the members Skein uses, with plain bodies.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16x16 block store; unset cells are air. Counts the randomly ticking states it holds. */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonEmpty;
    private int tickingBlocks;

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = this.states[index(x, y, z)];
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Stores the state and returns the one it replaced. */
    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int at = index(x, y, z);
        BlockState old = this.states[at];
        if (old != null) {
            this.nonEmpty--;
            if (old.isRandomlyTicking()) this.tickingBlocks--;
        }
        this.states[at] = state;
        if (state != null) {
            this.nonEmpty++;
            if (state.isRandomlyTicking()) this.tickingBlocks++;
        }
        return old != null ? old : Blocks.AIR.defaultBlockState();
    }

    public boolean hasOnlyAir() {
        return this.nonEmpty == 0;
    }

    public boolean isRandomlyTicking() {
        return this.tickingBlocks > 0;
    }
}
