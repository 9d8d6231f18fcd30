/*
 * Mixin invoker on ChunkMap that calls getVisibleChunkIfPresent to look up a chunk holder by long
 * position.
 */
package com.elbenia.skein.mixin;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ChunkMap.class)
public interface ChunkMapAccess {
    @Invoker("getVisibleChunkIfPresent")
    ChunkHolder skein$visibleHolder(long pos);
}
