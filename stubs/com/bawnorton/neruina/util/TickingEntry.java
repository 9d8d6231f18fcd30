// Stand-in for Neruina's com.bawnorton.neruina.util.TickingEntry: not the real class; only the members Skein uses, with plain bodies.
package com.bawnorton.neruina.util;

import net.minecraft.core.BlockPos;

/** One ticking failure: what failed, and where. */
public class TickingEntry {
    public final Object cause;
    public final BlockPos pos;

    public TickingEntry(Object cause, BlockPos pos) {
        this.cause = cause;
        this.pos = pos;
    }
}
