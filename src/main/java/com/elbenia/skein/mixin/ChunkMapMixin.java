/*
 * Runs the periodic, non-flushing chunk save on the Skein pool instead of in one loop. The visible
 * holders are snapshotted, the cooldown map is cleared, and the list is cut into index slices;
 * each pool task enters a tick context for this level and calls vanilla's saveChunkIfNeeded for
 * its slice with one shared timestamp. Because workers then hit the same fastutil long maps at
 * once, the wrapped get and put calls on the save cooldowns and the chunk type cache each lock the
 * map they touch. Any unmet condition sends the call back to vanilla's saveAllChunks.
 */
package com.elbenia.skein.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;
import com.elbenia.skein.core.DimensionTicker;
import com.elbenia.skein.core.HookFor;
import com.elbenia.skein.core.Hooks;
import com.elbenia.skein.core.SkeinPool;
import com.elbenia.skein.core.TickContext;

import it.unimi.dsi.fastutil.longs.Long2ByteMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;

/**
 * The periodic save writer, in parallel: the per-holder
 * {@code saveChunkIfNeeded} calls are spread across the pool, and the shared
 * long maps they and the chunk type cache touch are accessed under their own
 * monitors.
 */
@HookFor(Hooks.Feature.PARALLEL_SAVING)
@Mixin(ChunkMap.class)
public abstract class ChunkMapMixin {
  /**
   * Used only to name the dimension in the save-failure log.
   */
  @Shadow @Final ServerLevel level;
  @Shadow private volatile Long2ObjectLinkedOpenHashMap<ChunkHolder> visibleChunkMap;
  @Shadow @Final private Long2ByteMap chunkTypeCache;
  @Shadow @Final private Long2LongMap chunkSaveCooldowns;

  /**
   * Gives each pool task direct access to vanilla's per-holder save check.
   */
  @Invoker("saveChunkIfNeeded")
  abstract boolean skein$saveChunkIfNeeded(ChunkHolder holder, long timestamp);

  /**
   * Saves chunks in parallel, or falls back to {@code original}.
   */
  @WrapMethod(method = "saveAllChunks")
  private void skein$saveInParallel(boolean flush, Operation<Void> original) {
    // Only a false result runs vanilla, so a parallel pass never saves twice.
    if (!skein$trySaveInParallel(flush)) {
      original.call(flush);
    }
  }

  /**
   * Saves chunks in parallel when safe.
   */
  private boolean skein$trySaveInParallel(boolean flush) {
    // Any check that fails returns false before any state is touched, so vanilla then sees the
    // maps as it left them.
    SkeinPool pool = Skein.pool();
    // Flushing saves and saves from inside a Skein tick context run vanilla's loop.
    if (flush || pool == null || !SkeinConfig.Live.enabled || !SkeinConfig.Live.parallelSaving || TickContext.current() != null) {
      return false;
    }
    // Not while a dimension phase is running.
    if (DimensionTicker.phaseActive()) {
      return false;
    }

    // A copy, so tasks index a fixed list rather than iterating the live map.
    List<ChunkHolder> holders = new ArrayList<>(visibleChunkMap.values());
    if (holders.size() < SkeinConfig.Live.minSaveChunks) {
      return false;
    }

    // Match vanilla's pre-save cooldown clear before workers consult it.
    chunkSaveCooldowns.clear();
    long now = Util.getMillis();
    // Aims at about four slices per pool thread, at least 8 holders each; with 1000 holders and 4
    // threads the slice is 1000 / 16 = 62, giving 17 tasks, the last holding 8.
    int slice = Math.max(8, holders.size() / Math.max(1, pool.size() * 4));
    List<Runnable> tasks = new ArrayList<>();
    for (int from = 0; from < holders.size(); from += slice) {
      int to = Math.min(from + slice, holders.size());
      // Copied so the lambda captures this slice's start, not the changing loop variable.
      int start = from;
      tasks.add(() -> {
        // The context state in place before entry is handed back in finally, even when a save
        // throws.
        TickContext.State saved = TickContext.enter(level, false, null);
        try {
          for (int i = start; i < to; i++) {
            try {
              // All holders in the pass compare their cooldowns against the same now.
              skein$saveChunkIfNeeded(holders.get(i), now);
            } catch (Throwable t) {
              // Caught per chunk, so one failed save is logged and the rest of the slice is still
              // saved.
              Skein.LOGGER.error("Skein: saving a chunk failed in {}", level.dimension().identifier(), t);
            }
          }
        } finally {
          TickContext.exit(saved);
        }
      });
    }
    pool.invokeAll(tasks);
    // True tells the wrapper to skip vanilla's loop.
    return true;
  }

  // Save workers share these maps; each access is serialised on the map.
  @WrapOperation(
    method = "saveChunkIfNeeded",
    at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2LongMap;getOrDefault(JJ)J"))
  private long skein$cooldownGet(Long2LongMap map, long key, long def, Operation<Long> original) {
    // Each wrapper locks on the map instance it is given, so the cooldown map and the type cache
    // each get their own monitor.
    synchronized (map) {
      return original.call(map, key, def);
    }
  }

  @WrapOperation(
    method = "saveChunkIfNeeded",
    at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2LongMap;put(JJ)J"))
  private long skein$cooldownPut(Long2LongMap map, long key, long value, Operation<Long> original) {
    synchronized (map) {
      return original.call(map, key, value);
    }
  }

  @WrapOperation(
    method = {"markPosition", "markPositionReplaceable"},
    at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2ByteMap;put(JB)B"))
  private byte skein$typeCachePut(Long2ByteMap map, long key, byte value, Operation<Byte> original) {
    // The type cache is written while chunks are saved and read by isExistingChunkFull, both
    // possibly on workers.
    synchronized (map) {
      return original.call(map, key, value);
    }
  }

  @WrapOperation(
    method = "isExistingChunkFull",
    at = @At(value = "INVOKE", target = "Lit/unimi/dsi/fastutil/longs/Long2ByteMap;get(J)B"))
  private byte skein$typeCacheGet(Long2ByteMap map, long key, Operation<Byte> original) {
    synchronized (map) {
      return original.call(map, key);
    }
  }
}
