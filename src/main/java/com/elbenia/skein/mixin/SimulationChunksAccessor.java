/*
 * Exposes the simulation chunk tracker's private per-chunk map, keyed by packed chunk position
 * with one byte per chunk.
 */
package com.elbenia.skein.mixin;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;

import net.minecraft.server.level.SimulationChunkTracker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to the tracker's per-chunk map. */
@Mixin(SimulationChunkTracker.class)
public interface SimulationChunksAccessor {
    /**
     * Returns the field itself rather than a copy, so changes made through it change the tracker.
     */
    @Accessor("chunks")
    Long2ByteMap skein$chunks();
}
