package com.elbenia.skein.core;

import com.elbenia.skein.Skein;

import it.unimi.dsi.fastutil.objects.Reference2IntOpenHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

/**
 * Counts how often a block reacts to entities without writing anything, and once it has done so
 * often enough, logs a suggestion to list it as inert.
 */
public final class HazardWatch {

  private HazardWatch() {}

  /** Clean reactions after which the suggestion is logged. */
  private static final int SUGGEST_AFTER = 400;

  /** Marks a block that has written, or has already been reported. */
  private static final int REPORTED = Integer.MIN_VALUE;

  private static final Reference2IntOpenHashMap<Block> CLEAN_RUNS = new Reference2IntOpenHashMap<>();

  /**
   * One reaction of {@code block} to an entity. Clean reactions are only counted when the
   * {@code skein$countWorldWrite} hook has landed.
   */
  public static synchronized void observe(Block block, boolean wrote) {
    // Writes are recorded even without the hook. A clean reaction is ignored unless the hook
    // landed, since without it a write could go unseen.
    if (!wrote && !Hooks.landed("skein$countWorldWrite")) return;
    // A block not yet seen reads as 0.
    int run = CLEAN_RUNS.getInt(block);
    // REPORTED is sticky until reset(), so a block that wrote once is never suggested.
    if (run == REPORTED) return;
    if (wrote) {
      CLEAN_RUNS.put(block, REPORTED);
      return;
    }
    // Logs on exactly the 400th clean reaction, then marks the block so the message appears once.
    if (++run >= SUGGEST_AFTER) {
      CLEAN_RUNS.put(block, REPORTED);
      Skein.LOGGER.info(
          "Skein: {} has reacted to {} entities without writing anything."
              + " If its entityInside, stepOn and fallOn genuinely cannot write,"
              + " adding it to entities.cluster.inertBlocks stops it being parked at the barrier.",
          BuiltInRegistries.BLOCK.getKey(block),
          SUGGEST_AFTER);
      return;
    }
    CLEAN_RUNS.put(block, run);
  }

  /** Forgets every count. */
  public static synchronized void reset() {
    CLEAN_RUNS.clear();
  }
}
