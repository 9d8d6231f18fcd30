/*
 * Lets code outside ChunkMap run its forEachBlockTickingChunk, handing every block-ticking
 * LevelChunk to a consumer the caller supplies.
 */
package com.elbenia.skein.mixin;

import java.util.function.Consumer;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes {@code ChunkMap#forEachBlockTickingChunk}.
 */
@Mixin(ChunkMap.class)
public interface ChunkMapInvoker {
  /**
   * Mixin generates the body; the string must match the target method's name.
   */
  @Invoker("forEachBlockTickingChunk")
  void skein$forEachBlockTickingChunk(Consumer<LevelChunk> chunkConsumer);
}
