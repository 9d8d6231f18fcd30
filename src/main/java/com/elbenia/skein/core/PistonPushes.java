package com.elbenia.skein.core;

import com.elbenia.skein.Skein;
import com.elbenia.skein.SkeinConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkLevel;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * One piston extension's entity moves, collected as a batch and run in slices on the pool. Each
 * slice keeps its steps in order, and one entity's steps never span two slices.
 */
public final class PistonPushes {

    /** Pushes under this many entities stay on the caller's thread. */
    static final int MIN_BATCH = 256;

    /** Smallest slice a pool thread is handed. */
    private static final int MIN_SLICE = 64;

    private PistonPushes() {
    }

    private static final AtomicLong BATCHES = new AtomicLong();
    private static final AtomicLong MOVED = new AtomicLong();

    /** Batches flushed in parallel. */
    public static long batches() {
        return BATCHES.get();
    }

    /** Entities moved through them. */
    public static long moved() {
        return MOVED.get();
    }

    /** One extension's collected moves, with the entity each step belongs to. */
    public static final class Batch {

        final ServerLevel level;
        /** The entity each step moves, index for index with {@link #steps}. */
        final ArrayList<Entity> owners = new ArrayList<>();
        /** The collected steps, in the order they were added. */
        final ArrayList<Runnable> steps = new ArrayList<>();

        Batch(ServerLevel level) {
            this.level = level;
        }
    }

    /**
     * Whether a push is large enough, made only of plain primed TNT and falling blocks, and lies
     * inside fully loaded chunks on a server level this thread owns.
     */
    private static boolean batchable(final Level level, final List<Entity> affected) {
        // The cheap flag, size and type checks run first, so the per-entity scan below only
        // happens for pushes of at least MIN_BATCH entities.
        if (affected.size() < MIN_BATCH || !SkeinConfig.Live.enabled
                || !SkeinConfig.Live.parallelPistonPushes || !(level instanceof ServerLevel serverLevel)
                || Skein.pool() == null || TickContext.deferring()) {
            return false;
        }
        if (!TickContext.owns(level)) {
            return false;
        }
        // Every chunk around the affected entities, one chunk of margin included, must already be
        // fully loaded, so no step has to load one off the main thread.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (int i = 0; i < affected.size(); i++) {
            final Entity entity = affected.get(i);
            final Class<?> type = entity.getClass();
            // Exact class match, so any subclass is refused. One rider, vehicle or removed entity
            // keeps the whole push on the caller's thread.
            if (type != PrimedTnt.class && type != FallingBlockEntity.class
                    || entity.isPassenger() || entity.isVehicle() || entity.isRemoved()) {
                return false;
            }
            // An arithmetic shift floors, so negative coordinates land in the right chunk: block
            // -1 is chunk -1 and block 17 is chunk 1.
            final int cx = entity.getBlockX() >> 4;
            final int cz = entity.getBlockZ() >> 4;
            minX = Math.min(minX, cx);
            maxX = Math.max(maxX, cx);
            minZ = Math.min(minZ, cz);
            maxZ = Math.max(maxZ, cz);
        }
        final ChunkMap map = serverLevel.getChunkSource().chunkMap;
        final int full = ChunkLevel.byStatus(ChunkStatus.FULL);
        // The box grows by one chunk on each side: entities in chunks 3 to 5 along x check chunks
        // 2 to 6.
        for (int x = minX - 1; x <= maxX + 1; x++) {
            for (int z = minZ - 1; z <= maxZ + 1; z++) {
                final ChunkHolder holder = map.getVisibleChunkIfPresent(ChunkPos.pack(x, z));
                // A ticket level above FULL's level means the chunk is held less than fully
                // loaded.
                if (holder == null || holder.getTicketLevel() > full
                        || holder.getChunkIfPresent(ChunkStatus.FULL) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Open the batch for the extension about to run, or clear it when the push is not batchable
     * and stays on the caller's thread.
     */
    public static void begin(final Level level, final List<Entity> affected) {
        final TickContext.Local local = TickContext.local();
        // This always overwrites, so a batch an earlier extension left open is dropped, never
        // extended.
        local.pistonBatch = batchable(level, affected) ? new Batch((ServerLevel) level) : null;
    }

    /**
     * Collect the step into the open batch instead of running it. Returns false when no batch is
     * open, so the caller runs the step itself.
     */
    public static boolean collect(final Entity owner, final Runnable step) {
        final TickContext.Local local = TickContext.local();
        if (local.pistonBatch instanceof Batch batch) {
            batch.owners.add(owner);
            batch.steps.add(step);
            return true;
        }
        return false;
    }

    /**
     * Run the collected batch on the pool. Each slice keeps its steps in order, and only whole
     * entities move between slices.
     */
    public static void flush() {
        final TickContext.Local local = TickContext.local();
        if (!(local.pistonBatch instanceof Batch batch)) {
            return;
        }
        // The batch is cleared before it runs, so a later collect on this thread cannot add to it,
        // and a throw leaves nothing open.
        local.pistonBatch = null;
        final int count = batch.steps.size();
        if (count == 0) {
            return;
        }
        final var pool = Skein.pool();
        // Roughly four slices per pool thread, never smaller than the minimum.
        final int slice = Math.max(MIN_SLICE, count / Math.max(1, pool.size() * 4));
        // A range only ends where the owner changes, so one entity's steps stay on one thread.
        final List<int[]> ranges = new ArrayList<>();
        for (int from = 0; from < count; ) {
            int upto = Math.min(count, from + slice);
            // Owners are compared by identity. Only adjacent steps of one owner are joined, so a
            // range may run past the slice size.
            while (upto < count && batch.owners.get(upto) == batch.owners.get(upto - 1)) {
                upto++;
            }
            ranges.add(new int[]{from, upto});
            from = upto;
        }
        // Each range keeps its own buffer, drained in range order, which is the order the steps
        // would have fired in on one thread.
        final DeferredBuffer[] buffers = new DeferredBuffer[ranges.size()];
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new DeferredBuffer();
        }
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        pool.invokeAll(ranges.size(), range -> run(batch, ranges.get(range),
                buffers[range], failure));
        // Buffered work is applied before any failure surfaces.
        for (DeferredBuffer buffer : buffers) {
            // Buffers are drained only after invokeAll returns, and in range order.
            buffer.drain(batch.level);
        }
        // Counted even when a step failed, since the batch still ran on the pool.
        BATCHES.incrementAndGet();
        MOVED.addAndGet(count);
        final Throwable thrown = failure.get();
        if (thrown != null) {
            // Runtime exceptions are rethrown as they are. Errors and checked throwables are
            // wrapped in a crash report.
            throw thrown instanceof RuntimeException runtime ? runtime
                    : new ReportedException(CrashReport.forThrowable(
                            thrown, "Moving entities by piston (Skein)"));
        }
    }

    /**
     * Run one slice's steps on a pool thread. A refused step is swallowed; any other failure is
     * recorded, the slice carries on, and flush rethrows the first one recorded.
     */
    private static void run(final Batch batch, final int[] range, final DeferredBuffer buffer,
                            final AtomicReference<Throwable> failure) {
        final TickContext.Local local = TickContext.local();
        // Effects of the steps go into this range's own buffer, not straight into the level.
        final TickContext.State scoped = TickContext.enter(batch.level, true, buffer, true);
        try {
            for (int i = range[0]; i < range[1]; i++) {
                final Entity owner = batch.owners.get(i);
                // Set for each step, so a refusal or failure is tied to the entity being moved.
                local.ticking = owner;
                try {
                    batch.steps.get(i).run();
                } catch (final Throwable throwable) {
                    if (SkeinRefusal.in(throwable)) {
                        TickContext.resetBrackets();
                        SkeinRefusal.swallowed(owner, throwable);
                    } else {
                        // Reset whatever the aborted step left open before recording the failure.
                        TickContext.resetBrackets();
                        // Only the first failure from any thread is kept; later ones are dropped.
                        failure.compareAndSet(null, throwable);
                    }
                }
            }
        } finally {
            // Runs even if a step's handling throws, so no thread is left inside the scope or
            // marked as ticking an entity.
            local.ticking = null;
            TickContext.exit(scoped);
        }
    }
}
