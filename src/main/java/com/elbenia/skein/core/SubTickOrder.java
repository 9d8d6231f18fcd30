package com.elbenia.skein.core;

import net.minecraft.world.level.Level;
import net.minecraft.world.ticks.LevelTicks;
import net.minecraft.world.ticks.ScheduledTick;

/**
 * Stamps a scheduled tick's sub-tick order at insertion time, so stamping and insertion stay
 * adjacent.
 */
public final class SubTickOrder {

  /** Sub-tick order of a tick that has not been stamped yet. */
  public static final long UNSTAMPED = Long.MIN_VALUE;

  private SubTickOrder() {}

  /**
   * Returns an insertion that stamps an unstamped tick with the level's next sub-tick count and then
   * schedules it into {@code container}.
   */
  public static Runnable schedule(
      LevelTicks container,
      ScheduledTick<?> tick,
      Level level
  ) {
    // Stamping happens when the runnable runs, not when schedule is called, so sub-tick counts
    // follow the order insertions execute.
    return () -> {
      ScheduledTick<?> stamped = tick;
      // Ticks that already carry an order keep it and consume no sub-tick count.
      if (tick.subTickOrder() == UNSTAMPED) {
        stamped =
            new ScheduledTick<>(
                tick.type(), tick.pos(), tick.triggerTick(), tick.priority(), level.nextSubTickCount());
      }
      container.schedule(stamped);
    };
  }
}
