// Stand-in for NeoForge's net.neoforged.neoforge.common.util.BlockSnapshot: not the real class; only the members Skein uses, with plain bodies.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A block as it was before a captured change: where, what, and with which update flags. */
public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    private final int flags;

    public BlockSnapshot(Level level, BlockPos pos, BlockState state, int flags) {
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.flags = flags;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public int getFlags() {
        return flags;
    }
}
