package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import it.unimi.dsi.fastutil.objects.AbstractObjectCollection;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Predicate;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.DistanceManager;
import net.minecraft.server.level.ServerEntity;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;

/**
 * Builds the parallel entity tracker's per-entity send lists.
 *
 * <p>A {@link ServerEntity} only queues its packets inside {@code sendChanges}.
 * Here the tracked entities are judged on the pool: an entity that can be
 * brought up to date there runs {@code sendChanges} with its packets captured
 * instead of delivered, and the main thread later replays each captured list
 * through {@link Walk#sendCollected}. Entities that need the serial path are
 * kept as live visits without collected packets.</p>
 */
public final class TrackingPass {
  /**
   * Holds only static state and helpers; never instantiated.
   */
  private TrackingPass() { }

  /** Entity count threshold for the parallel walk. */
  public static volatile int minEntities = 512;

  /**
   * When present, an entity it matches is never collected on the pool; it is
   * left to the live path instead.
   */
  public static volatile Predicate<Entity> keepLive;

  /**
   * Counters read through the accessors below; sum() is not an atomic snapshot while other threads
   * still add.
   */
  private static final LongAdder WALKS = new LongAdder();
  private static final LongAdder SENT_ON_POOL = new LongAdder();
  private static final LongAdder UNSENT = new LongAdder();

  // Per-entity verdicts of a walk: nothing to do, visit on the main thread, or
  // visit and replay the packets collected on the pool.
  private static final byte SKIP = 0;
  private static final byte LIVE = 1;
  private static final byte SEND = 2;

  /** Walks executed on the pool. */
  public static long walks() { return WALKS.sum(); }

  /** Entities whose packets were collected on the pool. */
  public static long sentOnPool() { return SENT_ON_POOL.sum(); }

  /** Collected packet lists that were never replayed before {@code finish}. */
  public static long unsent() { return UNSENT.sum(); }

  /** The list the current thread's tracked {@code sendChanges} collects into, or null. */
  public static List<Object> collector() { return TickContext.local().trackedPackets; }

  /**
   * True when the tracker may be walked on the pool: the feature is on and
   * there is a pool of more than one thread.
   */
  public static boolean eligible() {
    // A null pool, or a pool of size 1, makes this false even with both settings on.
    return SkeinConfig.Live.enabled
      && SkeinConfig.Live.threadedEntityTracking
      && Skein.pool() != null && Skein.pool().size() > 1;
  }

  /** Access to a tracked entity's state. */
  public interface Tracked {
    /** The live entity behind this tracked entry. */
    Entity skein$entity();

    /**
     * The tracker whose sendChanges is captured in look() and whose identity sendCollected
     * compares.
     */
    ServerEntity skein$serverEntity();

    /**
     * Section at the last update; look() returns LIVE whenever the entity's current section
     * differs.
     */
    SectionPos skein$lastSectionPos();

    /** Put one collected packet on the wire immediately. */
    void skein$sendNow(Object packet);
  }

  /** Access to a {@code ServerEntity}'s last synced passenger list. */
  public interface Paired {
    /** The passenger list as of the last {@code sendChanges}. */
    List<Entity> skein$lastPassengers();
  }

  /**
   * The per-tick collection of tracked entities, walked in parallel. Scratch
   * buffers only grow.
   */
  public static final class Walk extends AbstractObjectCollection<Object> {
    /**
     * tracked, states and packets are parallel arrays indexed by slot, always grown together to
     * the same length.
     */
    private Object[] tracked = new Object[0];
    private byte[] states = new byte[0];
    // Null for an entity without collected packets, otherwise its captured packets.
    private Object[][] packets = new Object[0][];

    // Compacted view of the entries that need a visit, filled by prepare() and
    // read by the iterator and sendCollected().
    private Object[] visit = new Object[0];
    private Object[][] visitPackets = new Object[0][];
    // Valid prefix length of visit/visitPackets.
    private int visits;
    /**
     * Shared by the iterator and sendCollected; -1 means no element has been returned yet.
     */
    private int position = -1;

    /**
     * Stage up to {@code count} of the tracker's entries, judge each on the
     * pool, and compact the ones that need a visit.
     */
    public Walk prepare(ServerLevel level, DistanceManager manager, Iterable<?> snapshot, int count) {
      // Growth doubles or jumps straight to count: length 512 and count 600 gives 1024, count 1500
      // gives 1500, and the first call gives count.
      if (tracked.length < count) {
        int grown = Math.max(count, tracked.length * 2);
        tracked = new Object[grown];
        states = new byte[grown];
        packets = new Object[grown][];
        visit = new Object[grown];
        visitPackets = new Object[grown][];
      }
      // A snapshot longer than count is cut off; a shorter one leaves n below count, and only
      // slots 0..n-1 are judged.
      int n = 0;
      for (Object entity : snapshot) {
        if (n == count) break;
        tracked[n++] = entity;
      }
      // Effectively final copies for the lambda; each call writes only slot i of states and
      // packets.
      Object[] trackedRef = tracked;
      byte[] statesRef = states;
      Object[][] packetsRef = packets;
      WALKS.increment();
      ChunkScan.run(level, n, i -> statesRef[i] = look((Tracked) trackedRef[i], manager, packetsRef, i));
      int visitCount = 0;
      int sent = 0;
      // Compaction keeps snapshot order and nulls the staged slots so no entity or packet array
      // outlives the walk.
      for (int i = 0; i < n; i++) {
        if (statesRef[i] != SKIP) {
          visit[visitCount] = trackedRef[i];
          visitPackets[visitCount++] = packetsRef[i];
          if (statesRef[i] == SEND) sent++;
        }
        trackedRef[i] = null;
        packetsRef[i] = null;
      }
      // Reset so sendCollected returns false until the iterator has moved.
      visits = visitCount;
      position = -1;
      SENT_ON_POOL.add(sent);
      return this;
    }

    // Judges one entity: SKIP = nothing to send, LIVE = leave to the main
    // thread, SEND = packets were collected into packets[slot].
    private static byte look(
      Tracked trackedEntity, DistanceManager manager,
      Object[][] packets, int slot) {
      Entity entity = trackedEntity.skein$entity();
      SectionPos current = SectionPos.of(entity);
      if (!Objects.equals(trackedEntity.skein$lastSectionPos(), current)) return LIVE;
      // Outside entity-ticking range an entity is visited only when it needs a sync.
      if (!manager.inEntityTickingRange(current.chunk().pack())) return entity.needsSync ? LIVE : SKIP;
      ServerEntity tracker = trackedEntity.skein$serverEntity();
      // Read once so the null check and the test use the same predicate.
      Predicate<Entity> serial = keepLive;
      if (serial != null && serial.test(entity)) return LIVE;
      // Players, item frames and entities whose passengers changed stay on the main thread.
      if (entity instanceof ServerPlayer
        || entity instanceof ItemFrame
        || !entity.getPassengers().equals(((Paired) tracker).skein$lastPassengers())) return LIVE;
      if (entity instanceof SkeinEffects effects && effects.skein$effectsPending()) return LIVE;
      // Capture the packets sendChanges would send into this thread's buffer.
      TickContext.Local local = TickContext.local();
      // Per-thread buffer reused across entities; cleared first in case an earlier sendChanges
      // threw mid-capture.
      ArrayList<Object> buffer = local.trackedBuffer;
      buffer.clear();
      local.trackedPackets = buffer;
      try {
        tracker.sendChanges();
      } finally {
        // Cleared even when sendChanges throws, so later packets on this thread are not captured.
        local.trackedPackets = null;
      }
      // An entity that queued nothing needs no visit.
      if (buffer.isEmpty()) return SKIP;
      // Copied out so the buffer can serve the next entity judged on this thread.
      packets[slot] = buffer.toArray();
      buffer.clear();
      return SEND;
    }

    /**
     * Replay the packets collected for the entity at the iterator's position,
     * if it belongs to {@code entity}.
     */
    public boolean sendCollected(ServerEntity entity) {
      // Only meaningful during iteration, after next() returned this entry.
      int i = position;
      if (i < 0 || i >= visits) return false; // iterator not positioned on an element
      Tracked trackedEntity = (Tracked) visit[i];
      Object[] collected = visitPackets[i];
      // A list bound to a different ServerEntity than the one handed in is not replayed.
      if (collected == null || trackedEntity.skein$serverEntity() != entity) return false;
      // Spent once handed to the replay, so it is never sent twice.
      visitPackets[i] = null;
      // Sent in the order sendChanges queued them.
      for (Object packet : collected) trackedEntity.skein$sendNow(packet);
      return true;
    }

    /** Count the lists never replayed and clear the visit buffers. */
    public void finish() {
      // Only SEND entries hold a list, so LIVE entries are never counted here.
      for (int i = 0; i < visits; i++) if (visitPackets[i] != null) UNSENT.increment();
      Arrays.fill(visit, 0, visits, null);
      Arrays.fill(visitPackets, 0, visits, null);
      visits = 0;
      position = -1;
    }

    // Only the compacted entries that need a visit.
    @Override public int size() { return visits; }

    @Override
    public ObjectIterator<Object> iterator() {
      // Each new iterator rewinds the shared position, so only one iteration at a time is
      // coherent.
      position = -1;
      return new ObjectIterator<>() {
        @Override public boolean hasNext() { return position + 1 < visits; }
        @Override public Object next() {
          if (!hasNext()) throw new NoSuchElementException();
          // sendCollected re-derives the slot from `position`.
          return visit[++position];
        }
      };
    }

  }

}
