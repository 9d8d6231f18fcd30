/*
 * Wraps the whole setChunkUnsaved body in a lock on the eager-save set, so threads marking chunks
 * unsaved run it one at a time. Other code that touches the set is excluded only if it also locks
 * the set.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.world.level.ChunkPos;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Serialises {@code setChunkUnsaved} on the eager-save set, so concurrent
 * callers never modify it at the same time.
 */
@HookFor(Hooks.Feature.IN_LEVEL)
@Mixin(ChunkMap.class)
public abstract class ChunkMapUnsavedMixin {
  @Shadow @Final private LongSet chunksToEagerlySave;

  @WrapMethod(method = "setChunkUnsaved")
  private void skein$serialiseUnsaved(ChunkPos pos, Operation<Void> original) {
    // Locks the set object itself, the same monitor any other synchronized access to it would use.
    synchronized (chunksToEagerlySave) {
      original.call(pos);
    }
  }
}
