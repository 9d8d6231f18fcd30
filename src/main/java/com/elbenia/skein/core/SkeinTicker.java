package com.elbenia.skein.core;

import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Exposed on block entity tickers Skein wraps, giving direct access to the block entity a ticker
 * belongs to.
 */
public interface SkeinTicker {

    /**
     * The block entity this ticker was created for, reachable without going back through the
     * level.
     */
    BlockEntity skein$blockEntity();
}
