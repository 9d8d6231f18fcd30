package com.elbenia.skein.core;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;

/**
 * Per-thread caches keyed by game tick: each thread's cache is cleared the first time it is read in
 * a new tick, or after {@link #invalidate()} has been called.
 *
 * Every reader must go through {@link #get(long)}, so all of a thread's uses see the same cache state.
 */
public final class SpeeDeeCache {

  /** A plain cache, cleared whenever its tick or revision changes. */
  public interface Entry {

    void skein$clear(long gameTick);
  }

  /** A cache with block-derived state that is additionally ended when the revision changes. */
  public interface Epoch {

    void skein$endBlockEpoch();
  }

  private static final class Slot {

    final Entry cache;
    /**
     * Together with the revision, this guarantees that the first get always clears, even for a
     * tick of Long.MIN_VALUE.
     */
    long tick = Long.MIN_VALUE;
    /** Revision seen at the last clear; {@link Long#MIN_VALUE} forces the first clear. */
    long revision = Long.MIN_VALUE;

    Slot(Entry cache) {
      this.cache = cache;
    }
  }

  private final ConcurrentHashMap<Thread, Slot> slots = new ConcurrentHashMap<>();

  /**
   * Revision counter behind {@link #invalidate()}. Bumping it makes every thread clear its cache on
   * its next access.
   */
  private final AtomicLong revision = new AtomicLong();

  private final Supplier<Entry> factory;

  /** Collision-relevant entities, built once per (tick, epoch). */
  private volatile Colliders colliders;

  /** Builder state for {@link #colliders}; only used while holding this object's monitor. */
  private Entry colliderBuilder;

  /**
   * The factory is called once per thread that reads, plus once for the collider builder.
   */
  public SpeeDeeCache(Supplier<Entry> factory) {
    this.factory = factory;
  }

  /** The calling thread's cache for {@code tick}, cleared and ready for use. */
  public Entry get(long tick) {
    Thread thread = Thread.currentThread();
    // Only the calling thread ever inserts its own key, so this non-atomic get-then-put cannot
    // race with another insert.
    Slot slot = slots.get(thread);
    if (slot == null) {
      slot = new Slot(factory.get());
      slots.put(thread, slot);
    }
    // Read once, so the comparison and the stored revision agree even if invalidate runs
    // meanwhile.
    long rev = revision.get();
    if (slot.tick != tick || slot.revision != rev) {
      slot.cache.skein$clear(tick);
      // A tick change alone keeps the block epoch. Only an invalidate ends it.
      if (slot.revision != rev && slot.cache instanceof Epoch epoch) {
        epoch.skein$endBlockEpoch();
      }
      slot.tick = tick;
      slot.revision = rev;
    }
    return slot.cache;
  }

  /**
   * Makes every thread clear its cache on its next access.
   *
   * Threads are not notified; each clears its own cache the next time it reads it.
   */
  public void invalidate() {
    revision.incrementAndGet();
  }

  private record Colliders(long tick, long epoch, List<Entity> list) {}

  /**
   * The shared collision-candidate list: built once per (tick, epoch) and handed to every caller
   * until either changes. Double-checked so concurrent callers share one build; the returned list
   * is read-only. {@code null} means the build refused.
   */
  public List<Entity> colliders(
      long tick, long epoch, Function<Object, List<Entity>> build) {
    // Lock-free fast path: a single volatile read of an immutable record.
    Colliders snapshot = colliders;
    // A cached refusal also returns null here, so a refused build is not retried until the tick or
    // epoch changes.
    if (snapshot != null && snapshot.tick == tick && snapshot.epoch == epoch) {
      return snapshot.list;
    }
    synchronized (this) {
      snapshot = colliders;
      if (snapshot != null && snapshot.tick == tick && snapshot.epoch == epoch) {
        return snapshot.list;
      }
      // Created at most once and reused by every build, always under this monitor.
      if (colliderBuilder == null) {
        colliderBuilder = factory.get();
      }
      List<Entity> built = build.apply(colliderBuilder);
      // Copied so the shared list is immutable; a refused build is cached as null.
      List<Entity> list = built == null ? null : List.copyOf(built);
      colliders = new Colliders(tick, epoch, list);
      return list;
    }
  }
}
