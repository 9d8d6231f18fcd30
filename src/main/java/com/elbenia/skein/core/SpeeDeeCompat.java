package com.elbenia.skein.core;

import java.lang.reflect.Constructor;

import net.minecraft.world.level.Level;

/**
 * Bridge between Skein and SpeeDeeEntity's tick cache, whose class is reached by a one-time
 * reflective constructor lookup cached in a private holder.
 */
public final class SpeeDeeCompat {

  private SpeeDeeCompat() {}

  public interface LevelAccess {
    SpeeDeeCache skein$speedeeCaches();
  }

  /**
   * Holder class: CONSTRUCTOR is resolved on first access to Factory, not when SpeeDeeCompat
   * loads. If it fails, that access throws ExceptionInInitializerError, and every later access
   * throws NoClassDefFoundError.
   */
  private static final class Factory {

    // fail loud at first use if the TickCache class or its public no-arg constructor is missing
    static final Constructor<?> CONSTRUCTOR = constructor();

    private static Constructor<?> constructor() {
      try {
        return Class.forName("com.elbenia.speedeeentity.ofem.TickCache").getConstructor();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Unsupported SpeeDeeEntity TickCache layout", e);
      }
    }
  }

  /** A new SpeeDee cache instance for a thread. */
  public static SpeeDeeCache.Entry newCache() {
    try {
      // Throws ClassCastException if the loaded TickCache does not implement SpeeDeeCache.Entry.
      return (SpeeDeeCache.Entry) Factory.CONSTRUCTOR.newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Could not create a worker's SpeeDeeEntity cache", e);
    }
  }

  /** The calling thread's cache for the level's current game tick. */
  public static Object cacheFor(Level level) {
    // The level must implement LevelAccess. The cache is keyed by game time, so it is cleared once
    // per game tick.
    return ((LevelAccess) level).skein$speedeeCaches().get(level.getGameTime());
  }
}
